/*
 * One expense journal line, with a label for its counter-account, for the Biaya Operasional sheet.
 */
package snr.keikopos.feature.laporan.pajak

data class BarisBiaya(
    val kodeAkun: String,
    val namaAkun: String,
    val lawan: String,
    val jumlah: Double,
    val tanggal: String,
    val noJurnal: String,
    val keterangan: String,
)
