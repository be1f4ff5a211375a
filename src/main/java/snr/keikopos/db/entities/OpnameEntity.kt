package snr.keikopos.db.entities

/** Satu baris stok opname. */
data class OpnameEntity(
    val noTrx: String,
    val tanggal: String?,
    val kodeBarang: String?,
    val namaBarang: String?,
    val lokasi: String?,
    val sebelum: Double?,
    val sekarang: Double?,
    val selisih: Double?,
    val hpp: Double?,
)
