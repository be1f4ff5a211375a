/*
 * Purchase return with its nominal value and, if recorded, its PPN amount.
 */
package snr.keikopos.db.entities

data class ReturBeliEntity(
    val noTrx: String,
    val tanggal: String?,
    val nominal: Double?,
    val ppnAmount: Double? = null,
)
