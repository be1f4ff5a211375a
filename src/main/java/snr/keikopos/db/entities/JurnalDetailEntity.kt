/*
 * One journal line; headId refers to JurnalHeadEntity.id, and isDeleted 0 marks a live line.
 */
package snr.keikopos.db.entities

data class JurnalDetailEntity(
    val id: Long,
    val headId: Long,
    val kodeAkun: String,
    val debet: Double,
    val kredit: Double,
    val isDeleted: Int = 0,
)
