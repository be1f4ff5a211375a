/*
 * PPN recap that derives net output PPN, net input PPN and the amount payable from the raw totals.
 */
package snr.keikopos.feature.laporan.pajak

data class RekapPpn(
    val keluaran: Double,
    val returKeluaran: Double,
    val masukan: Double,
    val returMasukan: Double,
    val saldoHutangPpn: Double,
) {
    val keluaranNeto get() = keluaran - returKeluaran
    val masukanNeto get() = masukan - returMasukan
    /**
     * For example, (583,000 − 11,000) − (440,000 − 11,000) = 143,000.
     */
    val kurangBayar get() = keluaranNeto - masukanNeto
}
