/*
 * Selects journal heads and lines held in memory by period, comparing each head's date at local
 * midnight.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.laporan.helper.toEpochMillis

/** Jurnal apa adanya, termasuk yang dihapus; periode dihitung dari tanggal kepala jurnal. */
class JurnalRepository(
    private val heads: List<JurnalHeadEntity> = emptyList(),
    private val details: List<JurnalDetailEntity> = emptyList(),
) {
    /**
     * Only the first 10 characters are parsed, so any time part is ignored and both bounds are
     * inclusive.
     */
    fun getHeadsByPeriod(dariMs: Long, sampaiMs: Long) =
        heads.filter { toEpochMillis(it.tanggal.take(10)) in dariMs..sampaiMs }

    /**
     * Lines follow their head's date. Deleted heads and deleted lines are both kept, so callers
     * must filter them.
     */
    fun getDetailPeriode(dariMs: Long, sampaiMs: Long): List<JurnalDetailEntity> {
        val id = getHeadsByPeriod(dariMs, sampaiMs).map { it.id }.toSet()
        return details.filter { it.headId in id }
    }
}
