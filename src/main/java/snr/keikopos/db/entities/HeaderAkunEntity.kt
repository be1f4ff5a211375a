/*
 * Account header, linked up to its group through groupId.
 */
package snr.keikopos.db.entities

data class HeaderAkunEntity(val id: Int, val groupId: Int, val nama: String)
