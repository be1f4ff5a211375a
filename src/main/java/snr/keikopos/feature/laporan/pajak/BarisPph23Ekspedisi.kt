package snr.keikopos.feature.laporan.pajak

data class BarisPph23Ekspedisi(
    val tanggal: String,
    val expedisi: String,
    val nota: String,
    val bruto: Double,
    val tarifPersen: Double,
    val pph: Double,
) {
    /** Yang dibayarkan ke expedisi: bruto dikurangi PPh 23 yang dipotong. */
    val neto get() = bruto - pph
}
