package snr.keikopos.db.entities

/** Akun bagan akun (CoA); akun → header → group → kategori. */
data class AkunEntity(val kodeAkun: String, val nama: String, val headerId: Int)
