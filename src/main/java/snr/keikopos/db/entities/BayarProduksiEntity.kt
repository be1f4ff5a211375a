package snr.keikopos.db.entities

/** Pembayaran ke rekanan produksi (titip jahit, sablon, …), dengan PPh 23 yang dipotong. */
data class BayarProduksiEntity(
    val noSpk: String,
    val tanggal: String?,
    val jenis: String,
    val kodeAkunBayar: String?,
    val jumlah: Double,
    val pphRate: Double = 0.0,
    val pph23: Double = 0.0,
)
