/*
 * Bundles per-month pairs, a total and two flags; masaTahunan defaults to true.
 */
package snr.keikopos.feature.laporan.pajak

data class PphFinal(
    val perBulan: List<Pair<OmzetBulan, Double>>,
    val total: Double,
    val lewatBatas: Boolean,
    val masaTahunan: Boolean = true
)
