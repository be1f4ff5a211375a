/*
 * Selects sales returns, purchase returns and opname lines by their date text, using the same
 * inclusive string range as the sales sources.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.entities.OpnameEntity
import snr.keikopos.db.entities.ReturBeliEntity
import snr.keikopos.db.entities.ReturJualEntity

class SumberDataMutasiStok(
    private val returJual: List<ReturJualEntity> = emptyList(),
    private val returBeli: List<ReturBeliEntity> = emptyList(),
    private val opname: List<OpnameEntity> = emptyList(),
) {
    /**
     * A row whose tanggal is null falls outside every period.
     */
    fun returJualPeriode(awal: String, akhir: String) = returJual.filter { it.tanggal.dalamPeriode(awal, akhir) }

    fun returBeliPeriode(awal: String, akhir: String) = returBeli.filter { it.tanggal.dalamPeriode(awal, akhir) }

    fun opnamePeriode(awal: String, akhir: String) = opname.filter { it.tanggal.dalamPeriode(awal, akhir) }
}
