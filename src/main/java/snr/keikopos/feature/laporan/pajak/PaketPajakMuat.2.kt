package snr.keikopos.feature.laporan.pajak

import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.shared.pajak.nilaiPenjualanNota

/** Nilai penjualan satu nota sesuai tipe PPN (default EXCLUDED). */
private fun nilaiNota(h: JualHeadEntity): Double =
    nilaiPenjualanNota(
        total = h.total,
        charge = h.charge ?: 0.0,
        ppnAmount = h.ppnAmount ?: 0.0,
        tipePpn = h.tipePpn ?: "EXCLUDED",
    )

/** Halaman "Detail Penjualan" — daftar semua nota, urut tanggal. */
private fun detailPenjualan(
    judul: String,
    list: List<JualHeadEntity>,
    akun: PetaAkun,
    fmt: (Double) -> String,
    denganBank: Boolean,
    denganSisa: Boolean,
): BagianPajak {
    // Headers, each row and the total row add the optional Bank and Dibayar/Sisa cells under the
    // same flags and in the same order, so changing one list without the others misaligns the
    // columns.
    val headers = buildList {
        add("Tanggal"); add("No. Nota"); add("Customer"); add("Cara Bayar")
        if (denganBank) add("Bank / EDC")
        add("Total"); add("PPN")
        if (denganSisa) add("Dibayar")
        if (denganSisa) add("Sisa")
    }
    var no = 1
    // Null dates sort as empty strings, so those notes come first.
    val rows = list.sortedBy { it.tanggal.orEmpty() }.map { h ->
        buildList {
            // Keeps at most the first 10 characters of the date text.
            add(h.tanggal.orEmpty().take(10))
            add(h.noTrx)
            add(h.namaCustomer.orEmpty())
            add(h.metodeBayar.orEmpty().ifBlank { "-" })
            if (denganBank) add(akun.label(h.bank))
            add(fmt(nilaiNota(h)))
            add(fmt(h.ppnAmount ?: 0.0))
            if (denganSisa) add(fmt(h.bayar ?: 0.0))
            if (denganSisa) add(fmt(h.sisa ?: 0.0))
        }
    }
    no++
    val total = buildList {
        add("TOTAL"); add("${list.size} nota"); add(""); add("")
        if (denganBank) add("")
        add(fmt(list.sumOf { nilaiNota(it) }))
        add(fmt(list.sumOf { it.ppnAmount ?: 0.0 }))
        if (denganSisa) add(fmt(list.sumOf { it.bayar ?: 0.0 }))
        if (denganSisa) add(fmt(list.sumOf { it.sisa ?: 0.0 }))
    }
    // One empty marker per row, so no detail row is flagged.
    return BagianPajak(judul, headers, rows, total, rows.map { "" })
}

/** Bagian PPN — `ketiga` jadi judul kolom ketiga; tiap catatan ditambahkan sebagai baris bertanda "warn". */
private fun bagianPpn(
    judul: String,
    baris: List<List<String>>,
    ketiga: String,
    total: Double,
    fmt: (Double) -> String,
    catatan: List<String> = emptyList(),
): BagianPajak {
    val headers = listOf("Tanggal", "No. Nota", ketiga, "DPP", "Tarif", "PPN")
    val rowsBaris = baris + catatan.map { catatanTeks ->
        listOf("Catatan", catatanTeks, "", "", "", "")
    }
    // The count uses only `baris`, so note rows are not counted as nota.
    val total2 = listOf("TOTAL", "${baris.size} nota", "", "", "", fmt(total))
    // The markers follow `rowsBaris` order: notes are appended last, so "warn" lines up with them.
    return BagianPajak(judul, headers, rowsBaris, total2, List(baris.size) { "" } + List(catatan.size) { "warn" })
}
