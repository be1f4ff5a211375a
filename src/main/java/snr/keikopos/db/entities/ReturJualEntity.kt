package snr.keikopos.db.entities

/** Retur penjualan; `nominal` sudah termasuk PPN. */
data class ReturJualEntity(
    val noTrx: String,
    val tanggal: String?,
    val customer: String?,
    val nominal: Double?,
    val ppnAmount: Double? = null,
)
