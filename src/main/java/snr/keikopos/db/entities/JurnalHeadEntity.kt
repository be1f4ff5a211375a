package snr.keikopos.db.entities

/** Kepala jurnal; `tanggal` "yyyy-MM-dd" (boleh diikuti jam). */
data class JurnalHeadEntity(
    val id: Long,
    val noTrx: String?,
    val tanggal: String,
    val keterangan: String?,
    val isDeleted: Int = 0,
)
