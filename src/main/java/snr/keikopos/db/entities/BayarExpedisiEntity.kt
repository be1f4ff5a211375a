package snr.keikopos.db.entities

/** Pembayaran hutang expedisi untuk satu nota beli, dengan PPh 23 yang dipotong. */
data class BayarExpedisiEntity(
    val tanggal: String,
    val expedisiId: String,
    val noTrx: String?,
    val jumlah: Double,
    val pphRate: Double = 0.0,
    val pph23: Double = 0.0,
)
