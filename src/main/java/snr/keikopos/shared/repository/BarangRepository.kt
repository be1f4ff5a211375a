/*
 * Item master held in memory and returned as given by getVBarangList.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.entities.BarangEntity

class BarangRepository(private val barang: List<BarangEntity> = emptyList()) {
    fun getVBarangList() = barang
}
