/*
 * Shop identity and period for the Identitas sheet, with pkp held as a Boolean.
 */
package snr.keikopos.feature.laporan.pajak

data class IdentitasPajak(
    val naPer: String,
    val npwp: String,
    val alamat: String,
    val tlp: String,
    val pkp: Boolean,
    val tarifPpnPersen: Double,
    val periode: String,
    val dicetak: String,
)
