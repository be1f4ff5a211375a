/*
 * Holds the four chart-of-accounts levels in memory, both as plain lists and as flows. Each flow
 * is built with flowOf, so a collector receives the constructor list once and the flow then
 * completes. Nothing is ever emitted after that, so a collector does not see later changes.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.GroupAkunEntity
import snr.keikopos.db.entities.HeaderAkunEntity
import snr.keikopos.db.entities.KategoriAkunEntity

/** Bagan akun: akun → header → group → kategori. */
class CoARepository(
    val akun: List<AkunEntity> = emptyList(),
    val kategori: List<KategoriAkunEntity> = emptyList(),
    val group: List<GroupAkunEntity> = emptyList(),
    val header: List<HeaderAkunEntity> = emptyList(),
) {
    val allAkun: Flow<List<AkunEntity>> = flowOf(akun)
    val allCategories: Flow<List<KategoriAkunEntity>> = flowOf(kategori)
    val allGroups: Flow<List<GroupAkunEntity>> = flowOf(group)
    val allHeaders: Flow<List<HeaderAkunEntity>> = flowOf(header)
}
