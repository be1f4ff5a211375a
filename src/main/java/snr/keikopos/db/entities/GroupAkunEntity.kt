/*
 * Account group, linked up to its category through categoryId.
 */
package snr.keikopos.db.entities

data class GroupAkunEntity(val id: Int, val categoryId: Int, val nama: String)
