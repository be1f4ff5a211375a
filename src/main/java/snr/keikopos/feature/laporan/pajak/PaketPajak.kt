/*
 * Turns already-computed tax and bookkeeping data into the contents of sheets for a tax package,
 * as BagianPajak values with a title, header, rows, an optional total row and a per-row style
 * list. The module does no I/O. Small helpers normalise date ranges, decide whether a period is
 * annual or monthly, label it and round to two decimals. The sheet builders use these helpers. For
 * example, hitungPphFinal produces the PphFinal that bagianPphFinal lays out. Money is always
 * rendered through the caller's fmt function. Wherever a gaya list is built, it holds one style
 * ("", "total", "section" or "warn") per row in the same order as rows.
 */
package snr.keikopos.feature.laporan.pajak

import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.NeracaItem

/**
 * Logika murni paket pajak: data masuk → isi sheet keluar, tanpa efek samping.
 */

/**
 * Rentang → periode tanggal saja (YYYY-MM-DD); batas akhir disambung
 * " 23:59:59" supaya seluruh hari terakhir ikut.
 */
fun periodePajak(dari: String, sampai: String): Pair<String, String> {
    // Only the first 10 characters of each trimmed input are kept, so "2024-03-05 08:00" becomes
    // "2024-03-05". The end becomes, for example, "2024-03-31 23:59:59", which makes an inclusive
    // upper bound in string or datetime comparisons.
    return dari.trim().take(10) to "${sampai.trim().take(10)} 23:59:59"
}

/**
 * Rentang penuh 1 Januari s/d 31 Desember di SATU tahun kalender → masa tahunan.
 * Selain itu diperlakukan sebagai masa bulanan.
 */
fun masaPajak(awal: String, akhir: String): MasaPajak {
    val a = awal.trim().take(10)
    val b = akhir.trim().take(10)
    // Annual requires full 10-character dates, a start on 01-01, an end on 12-31 and the same year
    // prefix. "2024-01-01".."2024-12-31" is TAHUNAN. "2023-01-01".."2024-12-31" spans two years
    // and falls back to BULANAN.
    val satuTahun = a.length == 10 && b.length == 10 &&
        a.endsWith("-01-01") && b.endsWith("-12-31") && a.take(4) == b.take(4)
    return if (satuTahun) MasaPajak.TAHUNAN else MasaPajak.BULANAN
}

/**
 * Label masa pajak: "Tahun x (tahunan)" untuk setahun penuh, nama bulan bila rentang
 * berada dalam satu bulan dan mulai tanggal 1, selain itu "awal s/d akhir".
 */
fun labelMasaPajak(awal: String, akhir: String): String {
    val a = awal.trim().take(10)
    val b = akhir.trim().take(10)
    if (masaPajak(a, b) == MasaPajak.TAHUNAN) return "Tahun ${a.take(4)} (tahunan)"
    // The month is read from the end date. A non-numeric month yields 0, which fails the 1..12
    // check below and falls through to the plain "awal s/d akhir" label.
    val bln = b.substring(5, 7).toIntOrNull() ?: 0
    // A tidy month needs the same year-month on both ends and a start on day 01. The end day is
    // not checked, so "2024-03-01".."2024-03-15" still labels as "Maret 2024 (bulanan)".
    val rapi = a.length == 10 && b.length == 10 &&
        a.take(7) == b.take(7) && a.endsWith("-01")
    return when {
        rapi && bln in 1..12 -> "${namaBulan(bln)} ${b.take(4)} (bulanan)"
        else -> "$a s/d $b"
    }
}

/** Bulatkan ke 2 desimal. */
fun bulatkan2Desimal(v: Double): Double = Math.rint(v * 100.0) / 100.0

/** Urutan tampil metode pembayaran. */
private val URUTAN_METODE = listOf("Tunai", "Non Tunai", "Kredit")

/**
 * Converts a 1-based month to its name. Out-of-range input such as 0 or 13 gives "?" instead of
 * throwing.
 */
fun namaBulan(bulan: Int): String = listOf(
    "Januari", "Februari", "Maret", "April", "Mei", "Juni",
    "Juli", "Agustus", "September", "Oktober", "November", "Desember"
).getOrElse(bulan - 1) { "?" }

fun bagianIdentitas(i: IdentitasPajak): BagianPajak {
    // Builds two-column key/value rows. A blank NPWP is shown as "(belum diisi)", and the PPN rate
    // appears only when pkp is true. The empty pair separates the identity fields from the fixed
    // explanatory notes.
    val rows = listOf(
        listOf("Nama usaha", i.naPer),
        listOf("NPWP", i.npwp.ifBlank { "(belum diisi)" }),
        listOf("Alamat", i.alamat),
        listOf("Telepon", i.tlp),
        listOf("Status PPN", if (i.pkp) "PKP" else "Non-PKP"),
        listOf("Tarif PPN", if (i.pkp) "${i.tarifPpnPersen}%" else "tidak memungut PPN"),
        listOf("Masa pajak", i.periode),
        listOf("Dicetak", i.dicetak),
        listOf("", ""),
        listOf("Cakupan", "penjualan per metode, PPN, PPh Final/PPh 23, biaya, penyesuaian stok, laba rugi, neraca ringkas"),
        listOf("Sumber angka", "pembukuan aplikasi (jurnal + nota). Sheet biaya memakai JURNAL — jalankan Proses Jurnal dulu."),
        listOf("Catatan PPh 23", "PPh 23 bukan akibat status PKP (PKP = PPN). PPh 23 melihat objek jasa dan lawan transaksi badan usaha."),
        listOf("PPh 23 ekspedisi", "Dipotong SAAT bayar hutang expedisi (isian PPh 23 di dialog Bayar) dan dirinci di sheet 'PPh 23 Ekspedisi'. Sudah dipotong di luar aplikasi? Catat di dialog yang sama supaya angkanya tidak hilang dari laporan."),
        listOf("Belum termasuk", "PPh 21/payroll, penyusutan aset tetap, nomor seri faktur pajak, koreksi fiskal"),
        listOf("Dasar", "PSAK 14, PSAK 72, PSAK 1, UU PPN/PMK 131/2024, PP 55/2022, UU PPh 23"),
        listOf("Pengingat", "Konsultasikan dengan konsultan pajak sebelum lapor; aplikasi membantu data, kepatuhan tetap tanggung jawab WP.")
    )
    return BagianPajak("Identitas", listOf("Keterangan", "Isi"), rows)
}

fun bagianPenjualanPerMetode(baris: List<BarisPenjualanMetode>, fmt: (Double) -> String): BagianPajak {
    // Satu baris subtotal per metode (gaya "total"); metode di luar urutan baku masuk
    // "Lain-lain". Non Tunai dengan lebih dari satu baris dirinci per bank.
    data class Kategori(val nama: String, val isi: List<BarisPenjualanMetode>) {
        /**
         * These are computed getters, so each access re-sums the rows in isi.
         */
        val nota get() = isi.sumOf { it.jumlahNota }
        val nilai get() = isi.sumOf { it.nilai }
        val ppn get() = isi.sumOf { it.ppn }
    }
    // Categories always come out in the fixed order Tunai, Non Tunai, Kredit, then Lain-lain.
    // Matching is exact and case-sensitive, so each input row lands in exactly one category. A
    // metode such as "tunai" therefore goes to Lain-lain.
    val kategori = URUTAN_METODE.map { m -> Kategori(m, baris.filter { it.metode == m }) } +
            Kategori("Lain-lain", baris.filter { it.metode !in URUTAN_METODE })
    val rows = buildList {
        // Categories with no rows are skipped entirely.
        kategori.filter { it.isi.isNotEmpty() }.forEach { k ->
            add(listOf(k.nama, "", k.nota.toString(), fmt(k.nilai), fmt(k.ppn)))
            // The bank breakdown appears only for Non Tunai with two or more rows. For example,
            // BCA 3 nota/300 and BRI 2 nota/200 give a subtotal row "Non Tunai", "", "5",
            // fmt(500), followed by two indented bank rows sorted by bank name.
            if (k.nama == "Non Tunai" && k.isi.size > 1) {
                k.isi.sortedBy { it.bank }.forEach { b ->
                    add(listOf("", "   ${b.bank.ifBlank { "Bank tidak dicatat" }}",
                        b.jumlahNota.toString(), fmt(b.nilai), fmt(b.ppn)))
                }
            }
        }
    }
    // Only subtotal rows carry a name in column 0, while bank rows leave it blank. That difference
    // alone decides which rows get the "total" style.
    val gaya = rows.map { if (it[0].isNotBlank()) "total" else "" }
    // The grand total sums the raw input rows directly. Every row belongs to one category, so it
    // matches the sum of the category subtotals.
    return BagianPajak(
        "Penjualan per Metode",
        listOf("Metode", "Bank / EDC", "Jml Nota", "Nilai", "PPN"),
        rows,
        total = listOf("TOTAL", "", baris.sumOf { it.jumlahNota }.toString(),
            fmt(baris.sumOf { it.nilai }), fmt(baris.sumOf { it.ppn })),
        gaya = gaya
    )
}

fun bagianRekapPpn(r: RekapPpn, fmt: (Double) -> String): BagianPajak {
    val rows = listOf(
        listOf("PPN Keluaran", fmt(r.keluaran)),
        listOf("Retur Keluaran (−)", fmt(r.returKeluaran)),
        listOf("PPN Keluaran Neto", fmt(r.keluaranNeto)),
        listOf("PPN Masukan", fmt(r.masukan)),
        listOf("Retur Masukan (−)", fmt(r.returMasukan)),
        listOf("PPN Masukan Neto", fmt(r.masukanNeto)),
        listOf("PPN Kurang / Lebih Bayar", fmt(r.kurangBayar)),
        listOf("Saldo akun Hutang PPN (kontrol)", fmt(r.saldoHutangPpn))
    )
    // The control difference compares the PPN payable account balance with the computed kurang
    // bayar. For example, a saldo of 1,000,100 against a kurangBayar of 1,000,000 gives 100.
    val selisihKontrol = bulatkan2Desimal(r.saldoHutangPpn - r.kurangBayar)
    return BagianPajak(
        "Rekap PPN",
        listOf("Uraian", "Nominal"),
        rows,
        total = if (Math.abs(selisihKontrol) > 0.5) {
            listOf("Selisih saldo vs kurang bayar (cek jurnal PPN)", fmt(selisihKontrol))
        } else {
            listOf("Saldo akun cocok dengan kurang bayar", fmt(0.0))
        },
        // Baris kontrol ditandai "warn" bila saldo akun menyimpang lebih dari 0,5 dari kurang bayar.
        gaya = listOf("", "", "total", "", "", "total", "total",
            if (Math.abs(selisihKontrol) > 0.5) "warn" else "")
    )
}

/**
 * PPh Final PP 55/2022: tarif × peredaran bruto per bulan. lewatBatas bila jumlah
 * peredaran bruto melewati batasBruto.
 */
fun hitungPphFinal(
    bulanan: List<OmzetBulan>,
    tarifPersen: Double = 0.5,
    batasBruto: Double = 4_800_000_000.0,
    masaTahunan: Boolean = true
): PphFinal {
    // Each month's tax is rounded separately. For example, a neto of 10,000,000 at 0.5% gives
    // 50,000. The total below is the rounded sum of these already-rounded monthly values.
    val per = bulanan.map { it to bulatkan2Desimal(it.neto * tarifPersen / 100.0) }
    // The threshold test uses the unrounded sum of neto and is strict. A bruto exactly equal to
    // batasBruto is not flagged.
    val bruto = bulanan.sumOf { it.neto }
    return PphFinal(
        perBulan = per,
        total = bulatkan2Desimal(per.sumOf { it.second }),
        lewatBatas = bruto > batasBruto,
        masaTahunan = masaTahunan
    )
}

fun bagianPphFinal(p: PphFinal, fmt: (Double) -> String): BagianPajak {
    val rows = p.perBulan.map { (o, pph) ->
        val label = o.label.ifBlank { namaBulan(o.bulan) }
        listOf(label, o.jumlahNota.toString(), fmt(o.neto), "0,5%", fmt(pph))
    }
    val catatan = buildList {
        // At most one warning is added. Exceeding the threshold takes priority, and the note about
        // an incomplete year appears only when the threshold was not exceeded and the period is
        // not annual.
        when {
            p.lewatBatas -> add(listOf("Peringatan", "", "", "",
                "Peredaran bruto periode ini melewati Rp 4,8 M — PPh Final UMKM tidak berlaku penuh, konsultasikan"))
            !p.masaTahunan -> add(listOf("Batas 4,8 M", "", "", "",
                "Masa ini belum setahun penuh — batas Rp 4,8 M (badan) / Rp 500 juta (OP) diuji terhadap peredaran bruto SETAHUN. Peringatan pada masa bulanan baru PASTI bila angka di atas sendiri sudah melewati batas."))
        }
        // The legal-basis note is always appended. Every note row fills only the last of the five
        // columns.
        add(listOf("Dasar PP 55/2022", "", "", "",
            "0,5% dari peredaran bruto. WP orang pribadi: bruto s.d. Rp 500 juta/tahun tidak dikenai PPh final. Batas Rp 4,8 M/tahun untuk WP badan. Status PKP tidak menghalangi PPh final (PPN terpisah)."))
    }
    return BagianPajak(
        "PPh Final UMKM",
        listOf("Bulan", "Jml Nota", "Peredaran Bruto", "Tarif", "PPh Terutang"),
        rows + catatan,
        total = listOf("TOTAL", "", "", "", fmt(p.total)),
        gaya = List(rows.size) { "" } + List(catatan.size) { "warn" }
    )
}

/** Sheet biaya operasional dari baris jurnal. */
fun bagianBiaya(baris: List<BarisBiaya>, fmt: (Double) -> String): BagianPajak {
    // Rows are sorted by date, then account code, counterparty and journal number as strings. This
    // orders dates chronologically only when they are in ISO form.
    val rows = baris
        .sortedWith(compareBy({ it.tanggal }, { it.kodeAkun }, { it.lawan }, { it.noJurnal }))
        .map { b ->
            listOf(
                b.tanggal.take(10), b.noJurnal, b.kodeAkun, b.namaAkun,
                b.keterangan.ifBlank { "-" }, b.lawan, fmt(b.jumlah)
            )
        }
    return BagianPajak(
        "Biaya Operasional",
        listOf("Tanggal", "No. Jurnal", "Kode Akun", "Nama Akun", "Keterangan", "Lawan Transaksi", "Jumlah"),
        rows,
        total = listOf(
            "TOTAL", "${baris.size} baris", "${baris.map { it.kodeAkun }.distinct().size} akun", "", "", "",
            fmt(baris.sumOf { it.jumlah })
        ),
        gaya = List(rows.size) { "" }
    )
}

/** Penyesuaian stok (opname) — koreksi persediaan / HPP fiskal. */
fun bagianPenyesuaianStok(baris: List<BarisOpname>, fmt: (Double) -> String): BagianPajak {
    // Rows keep the input order, with no sorting.
    val rows = baris.map { o ->
        listOf(
            o.tanggal.take(10), o.noTrx, o.barang, o.lokasi,
            fmt(o.sebelum), fmt(o.sekarang), fmt(o.selisih), fmt(o.hpp), fmt(o.nilai)
        )
    }
    // Neto = lebih − kurang; kedua arah koreksi juga ditampilkan terpisah.
    val lebih = baris.filter { it.nilai > 0 }.sumOf { it.nilai }
    // Positive values sum into lebih and negative values sum as magnitudes into kurang, while zero
    // values count in neither. For example, nilai 50, −20 and −10 give lebih 50, kurang 30 and
    // NETO 20, shown as "50 − 30" in the third column.
    val kurang = baris.filter { it.nilai < 0 }.sumOf { -it.nilai }
    return BagianPajak(
        "Penyesuaian Stok",
        listOf("Tanggal", "No. Trx", "Barang", "Lokasi", "Sebelum", "Sesudah", "Selisih", "HPP", "Nilai"),
        rows,
        total = listOf("NETO", "", fmt(lebih) + " − " + fmt(kurang), "", "", "", "", "", fmt(lebih - kurang)),
        gaya = List(rows.size) { "" }
    )
}

fun bagianPph23(baris: List<BarisPph23>, fmt: (Double) -> String): BagianPajak {
    // Rows keep the input order. The totals below cover only bruto and PPh.
    val rows = baris.map { p ->
        listOf(
            p.tanggal.take(10), p.spk, p.lawan, fmt(p.bruto), "${p.tarifPersen}%", fmt(p.pph)
        )
    }
    return BagianPajak(
        "PPh 23 Rekanan",
        listOf("Tanggal", "No. SPK", "Rekanan", "Bruto", "Tarif", "PPh Dipotong"),
        rows,
        total = listOf("TOTAL", "", "", fmt(baris.sumOf { it.bruto }), "", fmt(baris.sumOf { it.pph })),
        gaya = List(rows.size) { "" }
    )
}

/** PPh 23 yang dipotong saat bayar hutang expedisi, urut per tanggal. */
fun bagianPph23Ekspedisi(baris: List<BarisPph23Ekspedisi>, fmt: (Double) -> String): BagianPajak {
    // Rows are sorted by the date string, and a blank invoice number shows as "-".
    val rows = baris.sortedBy { it.tanggal }.map { e ->
        listOf(
            e.tanggal.take(10), e.expedisi, e.nota.ifBlank { "-" }, fmt(e.bruto),
            if (e.tarifPersen > 0) "${e.tarifPersen}%" else "-",
            fmt(e.pph), fmt(e.neto)
        )
    }
    return BagianPajak(
        "PPh 23 Ekspedisi",
        listOf("Tanggal", "Expedisi", "No. Nota", "Bruto", "Tarif", "PPh Dipotong", "Dibayar"),
        rows,
        total = listOf(
            "TOTAL", "", "", fmt(baris.sumOf { it.bruto }), "",
            fmt(baris.sumOf { it.pph }), fmt(baris.sumOf { it.neto })
        ),
        gaya = List(rows.size) { "" }
    )
}

/**
 * Sheet "Panduan Pengisian" — isi tiap sheet dan kegunaannya untuk pelaporan pajak.
 * Baris "Catatan" diberi gaya "warn".
 */
fun bagianPanduan(pkp: Boolean): BagianPajak {
    // The list is mutable so the non-PKP note can be appended. The pkp flag also changes the usage
    // text of the buyer recap row.
    val rows = mutableListOf(
        listOf("Identitas", "Nama, NPWP, alamat, status PKP, masa pajak", "Kop SPT & faktur pajak"),
        listOf("Penjualan per Metode", "Tunai / Non Tunai (per bank) / Kredit", "Rekap peredaran bruto (Lampiran IV 1770 / 1771-I)"),
        listOf("Penjualan Tunai, Non Tunai, Kredit", "Rincian nota per cara bayar", "Bukti & dasar e-Faktur"),
        listOf("Rekap Pembeli & NPWP", "NPWP tiap pembeli + DPP/PPN", if (pkp) "e-Faktur & 1111 AB Lampiran I (per pembeli)" else "e-Faktur (hanya bila diminta pembeli)"),
        listOf("PPN Keluaran", "DPP + PPN tiap nota penjualan", "1111 AB Lampiran I bagian A"),
        listOf("PPN Masukan", "DPP + PPN tiap nota pembelian", "1111 AB Lampiran I bagian B"),
        listOf("Rekap PPN", "Keluaran neto - masukan neto", "1111 AB induk (PPN kurang/lebih bayar)"),
        listOf("PPh Final UMKM", "0,5% x peredaran bruto per bulan", "SPT PPh Final (PP 55/2022) masa; 1770-IV/1771 lampiran"),
        listOf("Biaya Operasional", "Beban per jurnal (akun 5/6, tanpa HPP)", "Pengurang bruto: 1770-I / 1771-I"),
        listOf("Biaya Expedisi", "Ongkir pembelian + PPh 23 dipotong", "Biaya perolehan & bukti potong"),
        listOf("Penyesuaian Stok", "Selisih opname x HPP", "Koreksi persediaan / HPP fiskal"),
        listOf("PPh 23 Rekanan", "Potongan atas jasa rekanan", "SPT Masa PPh 23 (bukti potong)"),
        listOf("PPh 23 Ekspedisi", "Potongan atas jasa ekspedisi", "SPT Masa PPh 23 (bukti potong)"),
        listOf("Biaya Produksi", "Overhead, bahan terpakai, titip rekanan", "Kertas kerja HPP"),
        listOf("Laba Rugi", "Pendapatan, HPP, biaya, laba bersih", "Laba fiskal: 1770-I / 1771-I"),
        listOf("Neraca", "Saldo aktiva & passiva akhir periode", "Lampiran 1771 / kertas kerja")
    )
    // This is the only row in the list whose first cell starts with "Catatan". The style rule
    // below therefore marks "warn" only when pkp is false.
    if (!pkp) rows += listOf("Catatan non-PKP", "PPN Keluaran/Masukan/Rekap PPN tidak dibuat", "WP non-PKP tidak memungut PPN — PPh Final & PPh 23 tetap berlaku")
    return BagianPajak(
        "Panduan Pengisian",
        listOf("Sheet", "Isi", "Dipakai untuk"),
        rows,
        gaya = rows.map { if (it[0].startsWith("Catatan")) "warn" else "" }
    )
}

/**
 * Rekap pembeli berbasis NPWP, urut DPP terbesar lalu nama. Kolom PPN hanya untuk PKP.
 * Isian kosong ditulis "-" supaya keterbatasan data kelihatan.
 */
fun bagianRekapPembeli(
    baris: List<BarisPembeli>,
    pkp: Boolean,
    fmt: (Double) -> String,
    catatanTambahan: List<String> = emptyList()
): BagianPajak {
    // Sorting is by DPP descending, with ties broken by name ascending. For example, A/100, B/100
    // and C/200 come out as C, A, B.
    val sorted = baris.sortedWith(compareByDescending<BarisPembeli> { it.dpp }.thenBy { it.nama })
    // Each row has five columns, plus PPN only for PKP, so rows, header and total always share the
    // same width.
    val rows = sorted.map { p ->
        listOf(
            p.kode.ifBlank { "-" }, p.nama.ifBlank { "-" }, p.npwp.ifBlank { "-" },
            p.jumlahNota.toString(), fmt(p.dpp)
        ) + if (pkp) listOf(fmt(p.ppn)) else emptyList()
    }
    // Buyers with a blank NPWP are counted before formatting, because the rows already replace
    // blanks with "-".
    val tanpaNpwp = sorted.count { it.npwp.isBlank() }
    val header = listOf("Kode", "Pembeli", "NPWP", "Jml Nota", "DPP") +
        if (pkp) listOf("PPN") else emptyList()
    val totalRow = listOf("TOTAL", "${sorted.size} pembeli", "", sorted.sumOf { it.jumlahNota }.toString(), fmt(sorted.sumOf { it.dpp })) +
        if (pkp) listOf(fmt(sorted.sumOf { it.ppn })) else emptyList()
    // Note rows are padded to the table width, which is 5 columns, or 6 with PPN. Each is
    // "Catatan", the message, then 3 or 4 empty cells.
    val kolomCatatan = 5 + if (pkp) 1 else 0
    // The missing-NPWP note, when present, comes before any extra notes from the caller. All note
    // rows are styled "warn".
    val catatan = buildList {
        if (tanpaNpwp > 0) add("$tanpaNpwp pembeli tanpa NPWP")
        addAll(catatanTambahan)
    }.map { msg -> listOf("Catatan", msg) + List(kolomCatatan - 2) { "" } }
    return BagianPajak(
        "Rekap Pembeli & NPWP",
        header,
        rows + catatan,
        total = totalRow,
        gaya = List(rows.size) { "" } + List(catatan.size) { "warn" }
    )
}

/**
 * Rows and styles are appended together through row() so that gaya stays index-aligned with rows.
 */
fun bagianLabaRugi(lr: LabaRugiData, fmt: (Double) -> String): BagianPajak {
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()
    fun row(kode: String, uraian: String, nilai: Double, style: String) {
        rows += listOf(kode, uraian, fmt(nilai)); gaya.add(style)
    }
    // Section headers repeat the same value as their closing total row, and only the
    // current-period figures are used.
    row("", "PENDAPATAN", lr.pendapatan.current, "section")
    // Detail items are sorted by account code as strings and indented by three spaces.
    lr.pendapatanItems.sortedBy { it.kodeAkun }.forEach { row(it.kodeAkun, "   ${it.namaAkun}", it.nominal, "") }
    row("", "Total Pendapatan", lr.pendapatan.current, "total")
    row("", "HARGA POKOK PENJUALAN", lr.hpp.current, "section")
    lr.hppItems.sortedBy { it.kodeAkun }.forEach { row(it.kodeAkun, "   ${it.namaAkun}", it.nominal, "") }
    row("", "Total HPP", lr.hpp.current, "total")
    row("", "LABA KOTOR", lr.labaKotor.current, "total")
    row("", "BIAYA OPERASIONAL", lr.biayaOperasional.current, "section")
    lr.biayaItems.sortedBy { it.kodeAkun }.forEach { row(it.kodeAkun, "   ${it.namaAkun}", it.nominal, "") }
    row("", "Total Biaya Operasional", lr.biayaOperasional.current, "total")
    // The net profit appears both as the last body row and again in the total row.
    row("", "LABA BERSIH", lr.labaBersih.current, "total")
    return BagianPajak(
        "Laba Rugi",
        listOf("Kode Akun", "Uraian", "Nominal"),
        rows,
        total = listOf("", "Laba Bersih", fmt(lr.labaBersih.current)),
        gaya = gaya
    )
}

fun bagianNeraca(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak {
    // With no items, a single-column "Info" sheet is returned without a total row or styles.
    if (items.isEmpty()) return BagianPajak("Neraca", listOf("Info"), listOf(listOf("Tidak ada saldo akun pada periode ini")))
    var totalA = 0.0
    var totalP = 0.0
    val rows = mutableListOf<List<String>>()
    val gaya = mutableListOf<String>()  // gaya[i] = gaya baris rows[i] (paralel)
    // Only AKTIVA and PASSIVA are matched, ignoring case. Items in any other category are left out
    // of both the rows and the totals.
    listOf("AKTIVA", "PASSIVA").forEach { cat ->
        val sub = items.filter { it.namaCategory.equals(cat, ignoreCase = true) }
        if (sub.isNotEmpty()) {
            val totalCat = sub.sumOf { it.saldo }
            // A category with no items leaves its total at 0.0, so the difference below is
            // measured against zero.
            if (cat == "AKTIVA") totalA = totalCat else totalP = totalCat
            rows += listOf(cat, "", "", "", fmt(totalCat)); gaya.add("total")
            // The nesting is category total, then group subtotal ("section"), then header
            // subtotal, then accounts sorted by code. groupBy keeps groups in order of first
            // appearance, and blank group or header names show as "-".
            sub.groupBy { it.namaGroup }.forEach { (group, byGroup) ->
                rows += listOf("", group.ifBlank { "-" }, "", "", fmt(byGroup.sumOf { it.saldo })); gaya.add("section")
                byGroup.groupBy { it.namaHeader }.forEach { (header, byHeader) ->
                    rows += listOf("", "  " + header.ifBlank { "-" }, "", "", fmt(byHeader.sumOf { it.saldo })); gaya.add("")
                    byHeader.sortedBy { it.kodeAkun }.forEach { i ->
                        rows += listOf("", "", i.kodeAkun, i.namaAkun, fmt(i.saldo)); gaya.add("")
                    }
                }
            }
        }
    }
    return BagianPajak(
        "Neraca",
        listOf("Kategori", "Kelompok / Header", "Kode Akun", "Nama Akun", "Saldo"),
        rows,
        total = listOf("SELISIH", "Aktiva ${fmt(totalA)} · Passiva ${fmt(totalP)}", "", "", fmt(bulatkan2Desimal(totalA - totalP))),
        gaya = gaya
    )
}

/** Paket pajak satu periode: judul, label masa dan sheet-sheetnya. */
data class PaketPajak(
    val judul: String,
    val masa: String,
    val bagian: List<BagianPajak>,
)
