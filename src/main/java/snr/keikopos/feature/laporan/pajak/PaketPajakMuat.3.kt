package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.pajak.apakahAkunHpp
import snr.keikopos.shared.repository.RepositorySwitcher

/** Baris biaya periode: debet akun beban (5xx/6xx atau bernama Biaya/Beban) di luar HPP, beserta akun lawannya. */
private suspend fun biayaDariJurnal(
    switcher: RepositorySwitcher,
    dariMs: Long,
    sampaiMs: Long,
    akun: PetaAkun,
): List<BarisBiaya> {
    val jurnal = switcher.jurnalRepository
    val heads = jurnal.getHeadsByPeriod(dariMs, sampaiMs)
        .filter { it.isDeleted == 0 }
        .associateBy { it.id }
    // Lines of deleted heads are dropped here, so every remaining line belongs to a head in heads.
    val detail = jurnal.getDetailPeriode(dariMs, sampaiMs)
        .filter { it.isDeleted == 0 && it.headId in heads }
    val perHead = detail.groupBy { it.headId }

    return detail.mapNotNull { d ->
        val nama = akun.nama[d.kodeAkun].orEmpty()
        val berbeban = d.kodeAkun.startsWith("5") || d.kodeAkun.startsWith("6") ||
            nama.contains("Biaya", ignoreCase = true) || nama.contains("Beban", ignoreCase = true)
        // Debits of 0.005 or less count as zero, so credit-side and empty lines never become
        // expense rows.
        if (!berbeban || d.debet <= 0.005) return@mapNotNull null
        // Akun HPP tidak ikut dihitung sebagai biaya.
        if (apakahAkunHpp(d.kodeAkun, nama, akun.kategoriAkun(d.kodeAkun))) return@mapNotNull null
        // Counterparts are the other credited lines of the same journal head, joined without
        // duplicates; "-" when there are none.
        val pasangan = perHead[d.headId].orEmpty()
            .filter { it.id != d.id && it.kredit > 0.005 }
            .map { akun.label(it.kodeAkun) }
            .distinct()
            .joinToString(" / ")
            .ifBlank { "-" }
        val h = heads[d.headId]
        BarisBiaya(
            d.kodeAkun,
            nama.ifBlank { d.kodeAkun },
            pasangan,
            d.debet,
            h?.tanggal.orEmpty(),
            h?.noTrx.orEmpty(),
            h?.keterangan.orEmpty()
        )
    }
}
