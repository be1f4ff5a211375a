package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.repository.RepositorySwitcher

// ── Biaya Produksi ────────────────────────────────────────────────────────
// Overhead ikut periode tanggal SPK induknya, pembayaran rekanan dan bahan terpakai
// ikut tanggal barisnya sendiri.
private suspend fun biayaProduksi(switcher: RepositorySwitcher, awal: String, akhir: String, akun: PetaAkun, fmt: (Double) -> String): BagianPajak {
    val produksi = switcher.sumberDataProduksi
    val spkList = produksi.spkSemua().filter { it.isDeleted == 0 }
    // On duplicate noSpk, associateBy keeps the last SPK in the list.
    val spkByNo = spkList.associateBy { it.noSpk }
    val overhead = produksi.overheadSemua().filter { it.isDeleted == 0 && dalamPeriode(awal, akhir, spkByNo[it.noSpk]?.tanggal) }
    // Dates are compared as strings, so awal, akhir and tanggal must share one lexically ordered
    // format; a missing date becomes "".
    val bayar = produksi.bayarSemua().filter { (it.tanggal ?: "") in awal..akhir }
    val bahanList = produksi.bahanSemua().filter { it.isDeleted == 0 && dalamPeriode(awal, akhir, it.tanggal) }

    val rows = mutableListOf<List<String>>()
    overhead.forEach { o ->
        val tgl = spkByNo[o.noSpk]?.tanggal ?: ""
        rows.add(listOf("Overhead", tgl.take(10), o.noSpk, o.nama, akun.label(o.kodeAkunBayar), fmt(o.biaya)))
    }
    bayar.forEach { b ->
        rows.add(listOf("Titip ${b.jenis}", (b.tanggal ?: "").take(10), b.noSpk, "Pembayaran rekanan", akun.label(b.kodeAkunBayar), fmt(b.jumlah)))
    }

    // Bahan terpakai dinilai qty × HPP terkini barang (HPP kosong dihitung 0), satu baris per SPK.
    val hppBarang = switcher.barangRepository.getVBarangList().associate { it.kode to (it.hpp ?: 0.0) }
    bahanList.groupBy { it.noSpk }.forEach { (noSpk, items) ->
        val nilai = items.sumOf { it.qty * (hppBarang[it.kodeBahan] ?: 0.0) }
        // The row shows the earliest date among the SPK's items, compared as text; it is blank if
        // none has a date.
        rows.add(listOf("Bahan", items.mapNotNull { it.tanggal?.take(10) }.minOrNull() ?: "", noSpk, "Bahan terpakai (${items.size} baris, qty × HPP terkini)", "-", fmt(nilai)))
    }

    // This early return carries no total row and no styles.
    if (rows.isEmpty()) return BagianPajak("Biaya Produksi",
        listOf("Info"), listOf(listOf("Tidak ada biaya produksi pada periode ini")))

    // Overhead yang SPK-nya tidak bertanggal tetap ditampilkan, ditambah satu baris catatan
    // yang ditandai "warn".
    val overheadNoTanggal = overhead.filter { spkByNo[it.noSpk]?.tanggal.isNullOrBlank() }.size
    val rowsFinal = if (overheadNoTanggal > 0) rows + listOf(listOf("Catatan", "", "", "$overheadNoTanggal baris overhead tanpa tanggal SPK — periodenya tidak bisa dipastikan; tetap ditampilkan supaya biaya tidak hilang", "-", "")) else rows

    val header = listOf("Jenis", "Tanggal", "No. SPK", "Keterangan", "Akun Bayar", "Jumlah")

    // Total dihitung ulang dari data (overhead + bayar + bahan), bukan dari teks baris yang sudah diformat.
    val totalOverhead = overhead.sumOf { it.biaya }
    val totalBayar = bayar.sumOf { it.jumlah }
    // Grouping by SPK does not change the sum, so this equals the sum of the Bahan row values.
    val totalBahanRp = bahanList.groupBy { it.noSpk }.values.sumOf { items -> items.sumOf { it.qty * (hppBarang[it.kodeBahan] ?: 0.0) } }
    val totalRow = listOf("", "", "", "", "TOTAL", fmt(totalOverhead + totalBayar + totalBahanRp))

    // The style list lines up with rowsFinal: one blank entry per data row, then "warn" only for
    // the appended note row.
    return BagianPajak("Biaya Produksi", header, rowsFinal, totalRow, List(rows.size) { "" } + List(rowsFinal.size - rows.size) { "warn" })
}
