package snr.keikopos.feature.laporan.pajak

/** Omzet satu bulan; `label` diisi "yyyy-MM" bila periodenya lintas tahun. */
data class OmzetBulan(
    val bulan: Int,
    val jumlahNota: Int,
    val nilai: Double,
    val returJual: Double,
    val label: String,
) {
    val neto get() = nilai - returJual
}
