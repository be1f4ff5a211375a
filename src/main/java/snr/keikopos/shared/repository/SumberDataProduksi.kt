/*
 * Returns production SPKs, overhead, partner payments and used materials as full lists, with no
 * date or isDeleted filter. Any handling of periods or deletions is left to the caller.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.entities.BahanTerpakaiEntity
import snr.keikopos.db.entities.BayarProduksiEntity
import snr.keikopos.db.entities.OverheadEntity
import snr.keikopos.db.entities.SpkEntity

/** Data produksi apa adanya, termasuk yang dihapus; pemanggil yang menyaring. */
class SumberDataProduksi(
    private val spk: List<SpkEntity> = emptyList(),
    private val overhead: List<OverheadEntity> = emptyList(),
    private val bayar: List<BayarProduksiEntity> = emptyList(),
    private val bahan: List<BahanTerpakaiEntity> = emptyList(),
) {
    /**
     * SPKs with a null tanggal are returned as well.
     */
    fun spkSemua() = spk

    fun overheadSemua() = overhead

    fun bayarSemua() = bayar

    fun bahanSemua() = bahan
}
