/*
 * Builds a tax report package for one period as an ordered list of BagianPajak sections from
 * sales, purchases, returns, the chart of accounts, journals, production, stock opname and
 * expedition payments, all loaded through RepositorySwitcher. muatPaketPajak is the single entry
 * point: it loads the data, then calls the section builders in a fixed order, from identity and
 * guide through sales, buyers, PPN (only for PKP companies), final PPh, expenses, expedition
 * costs, production, opname, PPh 23, profit and loss, and balance sheet. A PetaAkun built once
 * from the chart of accounts is passed to the helpers that need account names, labels or
 * categories. The private helpers compute note values, sort notes into cash, non-cash and credit,
 * and build the sales detail, PPN, journal expense and production cost tables.
 */
package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.flow.firstOrNull
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.pajak.apakahAkunHpp
import snr.keikopos.shared.pajak.nilaiPenjualanNota
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.NeracaItem
import snr.keikopos.shared.repository.RepositorySwitcher

/** Ambil data lalu susun paketnya. */
suspend fun muatPaketPajak(
    switcher: RepositorySwitcher,
    dari: String,
    sampai: String,
    perusahaan: PerusahaanModel?,
    fmt: (Double) -> String,
    dicetak: String,
): PaketPajak {
    // awal and akhir are used below both as text bounds for repository queries and as dates for
    // millisecond ranges, so later string comparisons rely on the text form periodePajak returns.
    val (awal, akhir) = periodePajak(dari, sampai)
    // A null company or any pkp value other than 1 means non-PKP, which leaves out every PPN
    // section further down.
    val pkp = perusahaan?.pkp == 1
    // Adds 86,399,000 ms (23:59:59) to the millis of the last date, so the journal and report
    // range covers the rest of that day.
    val sampaiMs = toEpochMillis(akhir.take(10)) + 86_399_000L
    val dariMs = toEpochMillis(awal)

    // The sales and purchase heads fetched here feed several sections, so each list is loaded once
    // and reused.
    val sumber = switcher.sumberDataLaporan
    val jual = sumber.jualHeads(awal, akhir)
    val beli = sumber.beliHeads(awal, akhir)

    val coaRepo = switcher.getCoARepository()
    // Only the first emission of each flow is read; a flow that ends without emitting gives an
    // empty list.
    val coa = coaRepo.allAkun.firstOrNull().orEmpty()
    // An account gets a category only when the chain account → header → group → category resolves
    // completely; a broken link drops just that account.
    val kategoriAkun: Map<String, String> = try {
        val kat = coaRepo.allCategories.firstOrNull().orEmpty().associate { it.id to it.nama }
        val grup = coaRepo.allGroups.firstOrNull().orEmpty().associate { it.id to it.categoryId }
        val head = coaRepo.allHeaders.firstOrNull().orEmpty().associate { it.id to it.groupId }
        coa.mapNotNull { a ->
            val cid = head[a.headerId]?.let { grup[it] } ?: return@mapNotNull null
            val nama = kat[cid] ?: return@mapNotNull null
            a.kodeAkun to nama
        }.toMap()
    } catch (e: Throwable) {
        println("[PaketPajak] gagal memuat kategori akun: ${e.message}")
        emptyMap()
    }
    // The same PetaAkun serves the sales tables, journal expenses and production costs, so names
    // and labels match across sections.
    val akun = PetaAkun(
        nama = coa.associate { it.kodeAkun to it.nama },
        kategori = kategoriAkun,
    )

    val mutasi = switcher.sumberDataMutasiStok
    val returJual = mutasi.returJualPeriode(awal, akhir)
    val returBeli = mutasi.returBeliPeriode(awal, akhir)

    val laporanAkun = switcher.getLaporanAkuntansiRepository()
    // Profit and loss covers the whole range, while the balance sheet is taken at the end of it.
    val labaRugi = laporanAkun.getLabaRugi(dariMs, sampaiMs)
    val neraca = laporanAkun.getNeraca(sampaiMs)

    val bagian = mutableListOf<BagianPajak>()
    bagian += bagianIdentitas(
        IdentitasPajak(
            naPer = perusahaan?.naPer.orEmpty(),
            npwp = perusahaan?.npwp.orEmpty(),
            alamat = perusahaan?.alamat.orEmpty(),
            tlp = perusahaan?.tlp.orEmpty(),
            pkp = pkp,
            tarifPpnPersen = perusahaan?.ppnVal ?: 0.0,
            periode = "${labelMasaPajak(awal, akhir)} · ${awal} s/d ${akhir.take(10)}",
            dicetak = dicetak,
        )
    )
    bagian += bagianPanduan(pkp)
    // Penjualan per metode pembayaran
    val perMetode = linkedMapOf<Pair<String, String>, MutableList<JualHeadEntity>>()
    // Credit is tested first, so a note with sisa 50,000 and nonTunai 100,000 counts as Kredit;
    // one with sisa 0 and nonTunai 20,000 counts as Non Tunai. The bank label is part of the key,
    // so each bank gets its own summary row.
    jual.forEach { h ->
        val kunci = when {
            notaKredit(h) -> "Kredit" to ""
            notaNonTunai(h) -> "Non Tunai" to akun.label(h.bank)
            else -> "Tunai" to ""
        }
        perMetode.getOrPut(kunci) { mutableListOf() } += h
    }
    // Rows are sorted by method text and then bank, which orders them Kredit, Non Tunai, Tunai.
    bagian += bagianPenjualanPerMetode(perMetode
        .map { (kunci, list) ->
            BarisPenjualanMetode(
                metode = kunci.first,
                bank = kunci.second,
                jumlahNota = list.size,
                nilai = list.sumOf { nilaiNota(it) },
                ppn = list.sumOf { it.ppnAmount ?: 0.0 },
            )
        }
        .sortedWith(compareBy({ it.metode }, { it.bank })), fmt
    )
    bagian += detailPenjualan("Penjualan Tunai", perMetode.filterKeys { it.first == "Tunai" }.values.flatten(), akun, fmt, denganBank = false, denganSisa = false)
    // Flattening merges all bank keys into one non-cash table, and the bank stays visible as a
    // column.
    bagian += detailPenjualan("Penjualan Non Tunai", perMetode.filterKeys { it.first == "Non Tunai" }.values.flatten(), akun, fmt, denganBank = true, denganSisa = false)
    bagian += detailPenjualan("Penjualan Kredit", perMetode.filterKeys { it.first == "Kredit" }.values.flatten(), akun, fmt, denganBank = true, denganSisa = true)

    // Pembeli — nilai dari nota. Nama dilengkapi dari master customer
    // bila nama pada nota kosong.
    val masterCustomer = switcher.customerRepository.customerFlow.firstOrNull().orEmpty().associateBy { it.kode }

    // Retur jual dikurangkan ke pembeli yang bersangkutan, supaya angka per
    // pembeli sudah bersih. DPP dan PPN dibedakan.
    val returPerPembeli: Map<String, Pair<Double, Double>> =
        returJual.groupBy { it.customer.orEmpty() }.mapValues { (_, list) ->
            val ppnRetur = list.sumOf { it.ppnAmount ?: 0.0 }
            // The return nominal is treated as tax-inclusive: nominal 111,000 with PPN 11,000
            // gives a DPP of 100,000.
            val dpp = list.sumOf { it.nominal ?: 0.0 } - ppnRetur
            dpp to ppnRetur
        }

    // Notes without a customer code share the blank key and form one buyer row. Only customers
    // with sales in the period get a row, so a return from a customer with no sales here does not
    // appear in this table.
    val perPembeli = jual.groupBy { it.customer.orEmpty() }.map { (kode, nota) ->
        val r = returPerPembeli[kode]
        BarisPembeli(
            kode = kode,
            nama = nota.first().namaCustomer.orEmpty().ifBlank { masterCustomer[kode]?.nama.orEmpty() },
            npwp = masterCustomer[kode]?.npwp.orEmpty(),
            jumlahNota = nota.size,
            dpp = nota.sumOf { it.dpp ?: 0.0 } - (r?.first ?: 0.0),
            ppn = nota.sumOf { it.ppnAmount ?: 0.0 } - (r?.second ?: 0.0),
        )
    }
    // Catatan DPP/PPN bersih dari retur ditampilkan hanya kalau memang ada retur.
    val catatanPembeli = if (returJual.isEmpty()) emptyList()
    else listOf(
        "DPP/PPN sudah dikurangi retur jual Rp ${fmt(returJual.sumOf { it.nominal ?: 0.0 })} " +
            "(${returJual.size} retur) — angka ini yang dipakai e-Faktur & Lampiran I"
    )
    // The return note is passed only when returns exist, as catatanPembeli shows.
    bagian += bagianRekapPembeli(perPembeli, pkp, fmt, catatanPembeli)

    // PPN output, input and recap sections are added only for a PKP company.
    if (pkp) {
        bagian += bagianPpn(
            judul = "PPN Keluaran",
            baris = jual.filter { (it.ppnAmount ?: 0.0) > 0.001 }.map {
                // Only notes with PPN above 0.001 are listed, but the total below sums all notes.
                // The rate column prints the Double, e.g. "11.0%".
                listOf((it.tanggal ?: "").take(10), it.noTrx, it.namaCustomer.orEmpty(), fmt(it.dpp ?: 0.0), "${it.ppnRate ?: 0.0}%", fmt(it.ppnAmount ?: 0.0))
            },
            ketiga = "Pembeli",
            total = jual.sumOf { it.ppnAmount ?: 0.0 },
            fmt = fmt,
            catatan = catatanTarif(jual.map { it.ppnRate ?: 0.0 }),
        )
        bagian += bagianPpn(
            judul = "PPN Masukan",
            baris = beli.filter { (it.ppnAmount ?: 0.0) > 0.001 }.map {
                // Input tax rows mirror output rows, with a blank note number where the purchase
                // has none.
                listOf((it.tanggal ?: "").take(10), it.noTrx.orEmpty(), it.namaSupplier.orEmpty(), fmt(it.dpp ?: 0.0), "${it.ppnRate ?: 0.0}%", fmt(it.ppnAmount ?: 0.0))
            },
            ketiga = "Supplier",
            total = beli.sumOf { it.ppnAmount ?: 0.0 },
            fmt = fmt,
            catatan = catatanTarif(beli.map { it.ppnRate ?: 0.0 }),
        )
        // Saldo PPN diambil dari neraca sistem.
        val saldoPpn = neraca.firstOrNull { it.kodeAkun == "2221021001" }?.saldo ?: 0.0
        // The recap combines output and input PPN with their returns and the PPN account balance
        // found in the balance sheet; a missing account gives 0.
        bagian += bagianRekapPpn(
            RekapPpn(
                keluaran = jual.sumOf { it.ppnAmount ?: 0.0 },
                returKeluaran = returJual.sumOf { it.ppnAmount ?: 0.0 },
                masukan = beli.sumOf { it.ppnAmount ?: 0.0 },
                returMasukan = returBeli.sumOf { it.ppnAmount ?: 0.0 },
                saldoHutangPpn = saldoPpn,
            ),
            fmt,
        )
    }
    // Omzet dihitung per bulan ("2024-07").
    val notaPerBulan = jual.groupBy { (it.tanggal ?: "").take(7) }
    // Month keys are the first seven characters of the date, so a missing date falls under an
    // empty key that never matches a listed month.
    val returPerBulan = returJual.groupBy { (it.tanggal ?: "").take(7) }
    // Tiap bulan yang kena periode dihitung utuh.
    val tahunAwal = awal.take(4).toIntOrNull() ?: 0
    // With awal "2024-03-15" and akhir "2024-05-20" this yields year 2024 and months 3 to 5;
    // unparsable parts fall back to the first year, January or December.
    val tahunAkhir = akhir.take(4).toIntOrNull() ?: tahunAwal
    val bulanAwal = awal.drop(5).take(2).toIntOrNull() ?: 1
    val bulanAkhir = akhir.drop(5).take(2).toIntOrNull() ?: 12

    // Periode lintas tahun memakai bulan yang benar-benar ada transaksi.
    val daftarBulan = if (tahunAwal == tahunAkhir) {
        (bulanAwal..bulanAkhir).filter { it in 1..12 }
            .map { blnKe -> "$tahunAwal-${blnKe.toString().padStart(2, '0')}" }
    } else {
        // Across years only months that have sales notes are listed, so a month with returns only
        // is left out. Within one year every month in range is listed, even if it is empty.
        notaPerBulan.keys
            .filter { kunci -> kunci.length == 7 && kunci[4] == '-' }
            .sorted()
    }
    val omzet = daftarBulan.map { kunci ->
        val bln = kunci.takeLast(2).toIntOrNull() ?: 0
        val nota = notaPerBulan[kunci].orEmpty()
        val nilai = nota.sumOf { nilaiNota(it) }
        val returBln = (returPerBulan[kunci] ?: emptyList()).sumOf { it.nominal ?: 0.0 }
        OmzetBulan(
            bulan = bln,
            jumlahNota = nota.size,
            nilai = nilai,
            returJual = returBln,
            label = if (tahunAwal == tahunAkhir) "" else kunci,
        )
    }
    // Periode setahun penuh: satu tahun yang sama, bulan awal 1 dan bulan akhir 12.
    val setahunPenuh = tahunAwal == tahunAkhir && bulanAwal == 1 && bulanAkhir == 12
    // masaTahunan is true only for January to December of a single year, e.g. 2024-01-01 to
    // 2024-12-31.
    val setoran = hitungPphFinal(omzet, masaTahunan = setahunPenuh)
    bagian += bagianPphFinal(setoran, fmt)

    // Biaya dari jurnal.
    bagian += bagianBiaya(biayaDariJurnal(switcher, dariMs, sampaiMs, akun), fmt)

    // PPh 23 pembayaran expedisi, dijumlahkan per nomor nota beli.
    val bayarExpedisi = sumber.bayarExpedisiPeriode(awal, akhir)
    // Payments without a note number or with PPh 23 at or below 0.001 are skipped; several
    // payments on one note are added together.
    val pphPerNota: Map<String, Double> = bayarExpedisi
        .filter { !it.noTrx.isNullOrBlank() && it.pph23 > 0.001 }
        .groupBy { it.noTrx.orEmpty() }
        .mapValues { (_, baris) -> baris.sumOf { it.pph23 } }
    // Biaya kirim dari nota beli, beserta PPh 23 expedisinya.
    val ongkir = beli.filter { (it.biayaPerolehan ?: 0.0) > 0.001 }
    // The section appears only when at least one purchase carries a shipping cost above 0.001.
    if (ongkir.isNotEmpty()) {
        // This total counts PPh 23 only for notes that have a shipping cost; expedition PPh on
        // other notes is shown in the expedition PPh 23 section instead.
        val totalPph23Ongkir = ongkir.sumOf { pphPerNota[it.noTrx.orEmpty()] ?: 0.0 }
        val baris = ongkir.map {
            val noTrx = it.noTrx.orEmpty()
            listOf(
                (it.tanggal ?: "").take(10), noTrx, it.namaSupplier.orEmpty(),
                fmt(it.biayaPerolehan ?: 0.0), if ((it.sisa ?: 0.0) > 0.01) "Belum lunas" else "Lunas",
                pphPerNota[noTrx]?.let { p -> fmt(p) } ?: "-",
            )
        }
        val totalOngkir = ongkir.sumOf { it.biayaPerolehan ?: 0.0 }
        // The total row has six cells to line up with the six headers.
        val total = listOf("TOTAL", "", "", fmt(totalOngkir), "", fmt(totalPph23Ongkir))
        bagian += BagianPajak(
            "Biaya Expedisi",
            listOf("Tanggal", "No. Nota", "Supplier", "Ongkir", "Status", "PPh 23"),
            baris,
            total,
        )
    }

    // Rincian biaya produksi
    bagian += biayaProduksi(switcher, awal, akhir, akun, fmt)
    // Penyesuaian stok (opname)
    val opname = switcher.sumberDataMutasiStok.opnamePeriode(awal, akhir)
    // The opname section is added only when the period has adjustments.
    if (opname.isNotEmpty()) {
        bagian += bagianPenyesuaianStok(opname.map {
            BarisOpname(
                tanggal = it.tanggal.orEmpty(),
                noTrx = it.noTrx,
                barang = listOfNotNull(it.kodeBarang, it.namaBarang).joinToString(" - "),
                lokasi = it.lokasi.orEmpty(),
                sebelum = it.sebelum ?: 0.0,
                sekarang = it.sekarang ?: 0.0,
                selisih = it.selisih ?: 0.0,
                hpp = it.hpp ?: 0.0,
            )
        }, fmt)
    }
    // PPh 23 dari pembayaran produksi dalam periode
    val pph23Produksi = switcher.sumberDataProduksi.bayarSemua()
        .filter { it.pph23 > 0.001 && (it.tanggal ?: "") in awal..akhir }
    if (pph23Produksi.isNotEmpty()) {
        bagian += bagianPph23(pph23Produksi.map {
            BarisPph23(
                tanggal = it.tanggal ?: "",
                spk = it.noSpk,
                lawan = it.jenis,
                bruto = it.jumlah,
                tarifPersen = it.pphRate,
                pph = it.pph23,
            )
        }, fmt)
    }
    // PPh 23 pembayaran expedisi. Nama expedisi diambil dari master expedisi;
    // bila gagal dimuat, yang tampil id expedisinya.
    val bayarPph23Expedisi = bayarExpedisi.filter { it.pph23 > 0.001 }
    if (bayarPph23Expedisi.isNotEmpty()) {
        // If loading names fails, an empty map makes each row fall back to the expedition id.
        val namaExp = try {
            switcher.expedisiRepository.getAllList().associate { it.id to it.nama }
        } catch (e: Throwable) {
            println("[PaketPajak] gagal memuat nama expedisi: ${e.message}")
            emptyMap()
        }
        bagian += bagianPph23Ekspedisi(bayarPph23Expedisi.map {
            BarisPph23Ekspedisi(
                tanggal = it.tanggal,
                expedisi = namaExp[it.expedisiId] ?: it.expedisiId,
                nota = it.noTrx.orEmpty(),
                bruto = it.jumlah,
                tarifPersen = it.pphRate,
                pph = it.pph23,
            )
        }, fmt)
    }
    // Profit and loss and balance sheet always close the package, after every optional section.
    bagian += bagianLabaRugi(labaRugi, fmt)
    bagian += bagianNeraca(neraca, fmt)

    return PaketPajak(
        judul = "PAKET PAJAK ${perusahaan?.naPer.orEmpty()}".trim(),
        masa = "${labelMasaPajak(awal, akhir)} · ${awal} s/d ${akhir.take(10)}",
        bagian = bagian,
    )
}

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
    // Headers, rows and total are built with the same two flags, so all three always have the same
    // number of columns: 7 for cash, 8 for non-cash and 10 for credit.
    val headers = buildList {
        add("Tanggal"); add("No. Nota"); add("Customer"); add("Cara Bayar")
        if (denganBank) add("Bank / EDC")
        add("Total"); add("PPN")
        if (denganSisa) add("Dibayar")
        if (denganSisa) add("Sisa")
    }
    // Sorting by the date text gives chronological order for ISO-style dates, and notes without a
    // date come first.
    val rows = list.sortedBy { it.tanggal.orEmpty() }.map { h ->
        buildList {
            add(h.tanggal.orEmpty().take(10))
            add(h.noTrx)
            add(h.namaCustomer.orEmpty())
            // A blank payment method is shown as "-".
            add(h.metodeBayar.orEmpty().ifBlank { "-" })
            if (denganBank) add(akun.label(h.bank))
            add(fmt(nilaiNota(h)))
            add(fmt(h.ppnAmount ?: 0.0))
            if (denganSisa) add(fmt(h.bayar ?: 0.0))
            if (denganSisa) add(fmt(h.sisa ?: 0.0))
        }
    }
    val total = buildList {
        // The second cell counts all notes in the table, including those with zero PPN.
        add("TOTAL"); add("${list.size} nota"); add(""); add("")
        if (denganBank) add("")
        add(fmt(list.sumOf { nilaiNota(it) }))
        add(fmt(list.sumOf { it.ppnAmount ?: 0.0 }))
        if (denganSisa) add(fmt(list.sumOf { it.bayar ?: 0.0 }))
        if (denganSisa) add(fmt(list.sumOf { it.sisa ?: 0.0 }))
    }
    // One empty marker per row means no row is highlighted.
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
    // Each note becomes a six-cell row whose text sits in the No. Nota column, so it lines up with
    // the headers.
    val barisDanCatatan = baris + catatan.map { catatanTeks ->
        listOf("Catatan", catatanTeks, "", "", "", "")
    }
    // The count covers only real note rows, not the added notes.
    val barisTotal = listOf("TOTAL", "${baris.size} nota", "", "", "", fmt(total))
    // The markers follow `barisDanCatatan` order: notes are appended last, so "warn" lines up with them.
    return BagianPajak(judul, headers, barisDanCatatan, barisTotal, List(baris.size) { "" } + List(catatan.size) { "warn" })
}

/** Baris biaya periode: debet akun beban (5xx/6xx atau bernama Biaya/Beban) di luar HPP, beserta akun lawannya. */
private suspend fun biayaDariJurnal(
    switcher: RepositorySwitcher,
    dariMs: Long,
    sampaiMs: Long,
    akun: PetaAkun,
): List<BarisBiaya> {
    val jurnal = switcher.jurnalRepository
    // Deleted journal heads are dropped first, so their detail lines are excluded by the headId
    // filter below.
    val heads = jurnal.getHeadsByPeriod(dariMs, sampaiMs)
        .filter { it.isDeleted == 0 }
        .associateBy { it.id }
    val detail = jurnal.getDetailPeriode(dariMs, sampaiMs)
        .filter { it.isDeleted == 0 && it.headId in heads }
    val perHead = detail.groupBy { it.headId }

    return detail.mapNotNull { d ->
        val nama = akun.nama[d.kodeAkun].orEmpty()
        // A line is an expense when its code starts with 5 or 6 or its name contains Biaya or
        // Beban in any case, and it must have a debit above 0.005.
        val berbeban = d.kodeAkun.startsWith("5") || d.kodeAkun.startsWith("6") ||
            nama.contains("Biaya", ignoreCase = true) || nama.contains("Beban", ignoreCase = true)
        if (!berbeban || d.debet <= 0.005) return@mapNotNull null
        // Akun HPP tidak ikut dihitung sebagai biaya.
        if (apakahAkunHpp(d.kodeAkun, nama, akun.kategoriAkun(d.kodeAkun))) return@mapNotNull null
        // The counterpart column lists the other credit lines of the same journal. For example, a
        // debit to an electricity expense paid from cash shows the cash account label; repeated
        // labels appear once, and "-" means there is no credit line.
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

// ── Biaya Produksi ────────────────────────────────────────────────────────
// Overhead ikut periode tanggal SPK induknya, pembayaran rekanan dan bahan terpakai
// ikut tanggal barisnya sendiri.
private suspend fun biayaProduksi(switcher: RepositorySwitcher, awal: String, akhir: String, akun: PetaAkun, fmt: (Double) -> String): BagianPajak {
    val produksi = switcher.sumberDataProduksi
    // Deleted SPKs are excluded from the lookup, so overhead on such an SPK finds no date and is
    // still kept by dalamPeriode.
    val spkList = produksi.spkSemua().filter { it.isDeleted == 0 }
    val spkByNo = spkList.associateBy { it.noSpk }
    val overhead = produksi.overheadSemua().filter { it.isDeleted == 0 && dalamPeriode(awal, akhir, spkByNo[it.noSpk]?.tanggal) }
    // Here a null date becomes "" and falls outside any non-empty range, unlike overhead and
    // materials, where a blank date counts as inside.
    val bayar = produksi.bayarSemua().filter { (it.tanggal ?: "") in awal..akhir }
    val bahanList = produksi.bahanSemua().filter { it.isDeleted == 0 && dalamPeriode(awal, akhir, it.tanggal) }

    val rows = mutableListOf<List<String>>()
    overhead.forEach { o ->
        val tgl = spkByNo[o.noSpk]?.tanggal ?: ""
        // The date shown is the parent SPK date, which is also what decided whether the overhead
        // is in the period.
        rows.add(listOf("Overhead", tgl.take(10), o.noSpk, o.nama, akun.label(o.kodeAkunBayar), fmt(o.biaya)))
    }
    bayar.forEach { b ->
        rows.add(listOf("Titip ${b.jenis}", (b.tanggal ?: "").take(10), b.noSpk, "Pembayaran rekanan", akun.label(b.kodeAkunBayar), fmt(b.jumlah)))
    }

    // Bahan terpakai dinilai qty × HPP terkini barang (HPP kosong dihitung 0), satu baris per SPK.
    val hppBarang = switcher.barangRepository.getVBarangList().associate { it.kode to (it.hpp ?: 0.0) }
    bahanList.groupBy { it.noSpk }.forEach { (noSpk, items) ->
        val nilai = items.sumOf { it.qty * (hppBarang[it.kodeBahan] ?: 0.0) }
        // Each SPK gives one row dated by its earliest material date, or blank when none of its
        // items has a date.
        rows.add(listOf("Bahan", items.mapNotNull { it.tanggal?.take(10) }.minOrNull() ?: "", noSpk, "Bahan terpakai (${items.size} baris, qty × HPP terkini)", "-", fmt(nilai)))
    }

    // The empty case returns a single info column with no total or markers.
    if (rows.isEmpty()) return BagianPajak("Biaya Produksi",
        listOf("Info"), listOf(listOf("Tidak ada biaya produksi pada periode ini")))

    // Overhead yang SPK-nya tidak bertanggal tetap ditampilkan, ditambah satu baris catatan
    // yang ditandai "warn".
    val overheadNoTanggal = overhead.filter { spkByNo[it.noSpk]?.tanggal.isNullOrBlank() }.size
    // The note row is added only when at least one overhead row has an SPK with no date.
    val rowsFinal = if (overheadNoTanggal > 0) rows + listOf(listOf("Catatan", "", "", "$overheadNoTanggal baris overhead tanpa tanggal SPK — periodenya tidak bisa dipastikan; tetap ditampilkan supaya biaya tidak hilang", "-", "")) else rows

    val header = listOf("Jenis", "Tanggal", "No. SPK", "Keterangan", "Akun Bayar", "Jumlah")

    // Total dihitung ulang dari data (overhead + bayar + bahan), bukan dari teks baris yang sudah diformat.
    val totalOverhead = overhead.sumOf { it.biaya }
    val totalBayar = bayar.sumOf { it.jumlah }
    // The materials total uses the same qty × HPP formula as the rows, so it matches their sum.
    val totalBahanRp = bahanList.groupBy { it.noSpk }.values.sumOf { items -> items.sumOf { it.qty * (hppBarang[it.kodeBahan] ?: 0.0) } }
    val totalRow = listOf("", "", "", "", "TOTAL", fmt(totalOverhead + totalBayar + totalBahanRp))

    // Markers are "" for real rows and "warn" for the note row that comes after them.
    return BagianPajak("Biaya Produksi", header, rowsFinal, totalRow, List(rows.size) { "" } + List(rowsFinal.size - rows.size) { "warn" })
}

// Helpers for the tax package: the tax sections for profit and loss and balance
// sheet data, the classification of sales notes by payment type, tax rate notes,
// the period check for production costs, and sort keys for sales method rows.

private fun labaRugiBagian(lr: LabaRugiData, fmt: (Double) -> String): BagianPajak =
    bagianLabaRugi(lr, fmt)

/**
 * A thin wrapper around bagianNeraca with the same arguments.
 */
private fun neracaBagian(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak =
    bagianNeraca(items, fmt)

/**
 * True when both the non-cash amount and the remaining balance are at or below 0.01.
 */
private fun notaTunai(h: JualHeadEntity): Boolean =
    (h.nonTunai ?: 0.0) <= 0.01 && (h.sisa ?: 0.0) <= 0.01

/**
 * Any remaining balance above 0.01 makes a note credit, whatever its payment method.
 */
private fun notaKredit(h: JualHeadEntity): Boolean = (h.sisa ?: 0.0) > 0.01

private fun notaNonTunai(h: JualHeadEntity): Boolean =
    !notaKredit(h) && (h.nonTunai ?: 0.0) > 0.01

private fun catatanTarif(daftar: List<Double>): List<String> {
    // Rates [11.0, 12.0, 11.0, 0.0] become [11.0, 12.0], which gives one note listing "11.0%,
    // 12.0%". A single rate or no positive rate gives no note.
    val tarif = daftar.filter { it > 0.001 }.distinct().sorted()
    return if (tarif.size > 1) listOf(
        "Tarif PPN campur pada periode ini: " +
            "${tarif.joinToString(", ") { "$it%" }} — isi 1111 AB per tarif; " +
            "nota lama tidak boleh diubah tarifnya"
    ) else emptyList()
}

// A missing or blank date counts as inside the period.
private fun dalamPeriode(awal: String, akhir: String, t: String?): Boolean {
    // Only the first ten characters are compared, so "2024-03-31 14:00" is treated as "2024-03-31"
    // and still counts as inside a period ending on that day.
    val teks = (t ?: "").take(10)
    return teks.isBlank() || teks >= awal && teks <= akhir
}

/**
 * Returns the method, usable as a sort key for sales method rows.
 */
private fun keyMetode(it: BarisPenjualanMetode) = it.metode

/**
 * Returns the bank label, usable as a secondary sort key.
 */
private fun keyBank(it: BarisPenjualanMetode) = it.bank
