package snr.keikopos.shared.repository

import snr.keikopos.shared.pajak.apakahAkunHpp

/** Laba rugi dan neraca dihitung dari jurnal dan bagan akun; jurnal dan baris yang dihapus dilewati. */
class LaporanAkuntansiRepository(private val jurnal: JurnalRepository, private val coa: CoARepository) {

    /** Debet − kredit per akun dari baris jurnal yang kepala jurnalnya jatuh di `dariMs..sampaiMs`. */
    private fun saldoDebet(dariMs: Long, sampaiMs: Long): Map<String, Double> {
        val hidup = jurnal.getHeadsByPeriod(dariMs, sampaiMs).filter { it.isDeleted == 0 }.map { it.id }.toSet()
        return jurnal.getDetailPeriode(dariMs, sampaiMs)
            .filter { it.isDeleted == 0 && it.headId in hidup }
            .groupBy { it.kodeAkun }
            .mapValues { (_, baris) -> baris.sumOf { it.debet - it.kredit } }
            .toSortedMap()
    }

    /** Nama akun, header, group dan kategori sebuah kode akun; "" bila tidak ditemukan. */
    private fun posisi(kode: String): List<String> {
        val akun = coa.akun.firstOrNull { it.kodeAkun == kode }
        val header = coa.header.firstOrNull { it.id == akun?.headerId }
        val group = coa.group.firstOrNull { it.id == header?.groupId }
        val kategori = coa.kategori.firstOrNull { it.id == group?.categoryId }
        return listOf(akun?.nama, header?.nama, group?.nama, kategori?.nama).map { it.orEmpty() }
    }

    fun getLabaRugi(dariMs: Long, sampaiMs: Long): LabaRugiData {
        val pendapatan = mutableListOf<LabaRugiItem>()
        val hpp = mutableListOf<LabaRugiItem>()
        val biaya = mutableListOf<LabaRugiItem>()
        saldoDebet(dariMs, sampaiMs).forEach { (kode, saldo) ->
            val (nama, _, _, kategori) = posisi(kode)
            when {
                kategori.equals("PENDAPATAN", ignoreCase = true) -> pendapatan += LabaRugiItem(kode, nama, -saldo)
                apakahAkunHpp(kode, nama, kategori) -> hpp += LabaRugiItem(kode, nama, saldo)
                kategori.equals("BIAYA", ignoreCase = true) -> biaya += LabaRugiItem(kode, nama, saldo)
            }
        }
        return LabaRugiData(pendapatan, hpp, biaya)
    }

    /** Saldo akun AKTIVA (debet − kredit) dan PASSIVA (kredit − debet) sampai `sampaiMs`. */
    fun getNeraca(sampaiMs: Long): List<NeracaItem> =
        saldoDebet(Long.MIN_VALUE, sampaiMs).mapNotNull { (kode, saldo) ->
            val (nama, header, group, kategori) = posisi(kode)
            when {
                kategori.equals("AKTIVA", ignoreCase = true) -> NeracaItem(kategori, group, header, kode, nama, saldo)
                kategori.equals("PASSIVA", ignoreCase = true) -> NeracaItem(kategori, group, header, kode, nama, -saldo)
                else -> null
            }
        }
}
