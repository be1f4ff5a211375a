/*
 * Sales summary for one customer: number of notes, DPP and PPN.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisPembeli(
    val kode: String,
    val nama: String,
    val npwp: String,
    val jumlahNota: Int,
    val dpp: Double,
    val ppn: Double,
)
