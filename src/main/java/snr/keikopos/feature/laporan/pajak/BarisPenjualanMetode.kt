/*
 * Sales totals for one combination of payment method and bank.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPenjualanMetode(
    val metode: String,
    val bank: String,
    val jumlahNota: Int,
    val nilai: Double,
    val ppn: Double,
)
