package snr.keikopos.feature.laporan.pajak

/** Nama dan kategori akun per kode akun. */
data class PetaAkun(
    val nama: Map<String, String>,
    val kategori: Map<String, String>,
) {
    /** "kode - nama" untuk akun yang dikenal, kode saja bila tidak, "" bila kode kosong. */
    fun label(kode: String?): String {
        if (kode.isNullOrBlank()) return ""
        return nama[kode]?.let { "$kode - $it" } ?: kode
    }

    fun kategoriAkun(kode: String): String? = kategori[kode]
}
