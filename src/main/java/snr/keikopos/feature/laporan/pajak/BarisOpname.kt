/*
 * One stock opname line for the stock adjustment sheet.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisOpname(
    val tanggal: String,
    val noTrx: String,
    val barang: String,
    val lokasi: String,
    val sebelum: Double,
    val sekarang: Double,
    val selisih: Double,
    val hpp: Double,
) {
    /**
     * Adjustment value, for example −2 × 25,000 = −50,000.
     */
    val nilai get() = selisih * hpp
}
