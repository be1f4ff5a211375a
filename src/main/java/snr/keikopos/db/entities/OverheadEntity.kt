/*
 * Overhead cost charged to one SPK, with an optional paying account.
 */
package snr.keikopos.db.entities

data class OverheadEntity(
    val noSpk: String,
    val nama: String,
    val kodeAkunBayar: String?,
    val biaya: Double,
    val isDeleted: Int = 0,
)
