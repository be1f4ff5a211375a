/*
 * Profit-and-loss item lists for revenue, HPP and expenses; each total is recomputed whenever it
 * is read.
 */
package snr.keikopos.shared.repository

/** Nilai satu pos laporan pada periode berjalan. */
data class NilaiLaporan(val current: Double)

data class LabaRugiItem(val kodeAkun: String, val namaAkun: String, val nominal: Double)

data class LabaRugiData(
    val pendapatanItems: List<LabaRugiItem>,
    val hppItems: List<LabaRugiItem>,
    val biayaItems: List<LabaRugiItem>,
) {
    val pendapatan get() = NilaiLaporan(pendapatanItems.sumOf { it.nominal })
    val hpp get() = NilaiLaporan(hppItems.sumOf { it.nominal })
    val biayaOperasional get() = NilaiLaporan(biayaItems.sumOf { it.nominal })
    /**
     * For example, 5,200,000 − 3,000,000 = 2,200,000.
     */
    val labaKotor get() = NilaiLaporan(pendapatan.current - hpp.current)
    /**
     * For example, 2,200,000 − 1,400,000 = 800,000 in the sample book.
     */
    val labaBersih get() = NilaiLaporan(labaKotor.current - biayaOperasional.current)
}
