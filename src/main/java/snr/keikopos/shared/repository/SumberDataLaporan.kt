/*
 * Selects sales heads, purchase heads and expedition payments by plain string comparison of their
 * date text against an inclusive range. Rows without a date are never returned.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.entities.BayarExpedisiEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualHeadEntity

/** Tanggal teks di dalam `awal..akhir` (akhir biasanya diakhiri " 23:59:59"); tanpa tanggal berarti di luar. */
internal fun String?.dalamPeriode(awal: String, akhir: String): Boolean = this != null && this in awal..akhir

class SumberDataLaporan(
    private val jual: List<JualHeadEntity> = emptyList(),
    private val beli: List<BeliHeadEntity> = emptyList(),
    private val bayarExpedisi: List<BayarExpedisiEntity> = emptyList(),
) {
    /**
     * Sales dates carry a time. With a bare yyyy-MM-dd end, a note stamped later on the last day
     * sorts after the end and is dropped; an end that finishes with 23:59:59 keeps it.
     */
    fun jualHeads(awal: String, akhir: String) = jual.filter { it.tanggal.dalamPeriode(awal, akhir) }

    fun beliHeads(awal: String, akhir: String) = beli.filter { it.tanggal.dalamPeriode(awal, akhir) }

    fun bayarExpedisiPeriode(awal: String, akhir: String) = bayarExpedisi.filter { it.tanggal.dalamPeriode(awal, akhir) }
}
