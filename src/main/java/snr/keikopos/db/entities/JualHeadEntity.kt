package snr.keikopos.db.entities

/** Kepala nota penjualan. */
data class JualHeadEntity(
    val noTrx: String,
    val tanggal: String?,
    val customer: String?,
    val namaCustomer: String?,
    val total: Double,
    val charge: Double? = null,
    val ppnAmount: Double? = null,
    val ppnRate: Double? = null,
    val tipePpn: String? = null,
    val dpp: Double? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val bayar: Double? = null,
    val sisa: Double? = null,
    val nonTunai: Double? = null,
)
