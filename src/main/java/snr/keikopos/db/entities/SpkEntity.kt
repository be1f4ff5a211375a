package snr.keikopos.db.entities

/** Surat perintah kerja produksi. */
data class SpkEntity(val noSpk: String, val tanggal: String?, val isDeleted: Int = 0)
