package snr.keikopos.db.entities

/** Kepala nota pembelian; `biayaPerolehan` adalah ongkir yang ikut ke harga perolehan. */
data class BeliHeadEntity(
    val noTrx: String?,
    val tanggal: String?,
    val namaSupplier: String?,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val biayaPerolehan: Double? = null,
    val sisa: Double? = null,
)
