/*
 * PPh 23 withheld from one production partner payment under an SPK.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPph23(
    val tanggal: String,
    val spk: String,
    val lawan: String,
    val bruto: Double,
    val tarifPersen: Double,
    val pph: Double,
)
