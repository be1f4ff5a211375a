/*
 * Top level of the chart of accounts; nama is matched by text, such as AKTIVA.
 */
package snr.keikopos.db.entities

data class KategoriAkunEntity(val id: Int, val nama: String)
