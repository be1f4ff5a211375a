/*
 * Quantity of one material used under one SPK, optionally dated.
 */
package snr.keikopos.db.entities

data class BahanTerpakaiEntity(
    val noSpk: String,
    val kodeBahan: String,
    val qty: Double,
    val tanggal: String?,
    val isDeleted: Int = 0,
)
