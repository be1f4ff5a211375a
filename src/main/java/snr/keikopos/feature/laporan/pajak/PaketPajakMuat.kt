package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.flow.firstOrNull
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.models.PerusahaanModel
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
    val (awal, akhir) = periodePajak(dari, sampai)
    // PKP is true only when the flag is exactly 1. It is false when perusahaan is null.
    val pkp = perusahaan?.pkp == 1
    // The end bound is the last second of the final day: the date part's epoch millis plus
    // 86,399,000 ms (23:59:59). Any time part in akhir is dropped first.
    val sampaiMs = toEpochMillis(akhir.take(10)) + 86_399_000L
    val dariMs = toEpochMillis(awal)

    val sumber = switcher.sumberDataLaporan
    val jual = sumber.jualHeads(awal, akhir)
    val beli = sumber.beliHeads(awal, akhir)

    val coaRepo = switcher.getCoARepository()
    // This is outside the try, so a failure loading accounts aborts the whole package.
    val coa = coaRepo.allAkun.firstOrNull().orEmpty()
    // If category loading fails, the package is still built with an empty category map. Accounts
    // whose header, group or category is not found get no category.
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
    val akun = PetaAkun(
        nama = coa.associate { it.kodeAkun to it.nama },
        kategori = kategoriAkun,
    )

    val mutasi = switcher.sumberDataMutasiStok
    val returJual = mutasi.returJualPeriode(awal, akhir)
    val returBeli = mutasi.returBeliPeriode(awal, akhir)

    val laporanAkun = switcher.getLaporanAkuntansiRepository()
    val labaRugi = laporanAkun.getLabaRugi(dariMs, sampaiMs)
    val neraca = laporanAkun.getNeraca(sampaiMs)

    val bagian = mutableListOf<BagianPajak>()
    bagian += bagianIdentitas(
        IdentitasPajak(
            nama = perusahaan?.naPer.orEmpty(),
            npwp = perusahaan?.npwp.orEmpty(),
            alamat = perusahaan?.alamat.orEmpty(),
            telp = perusahaan?.tlp.orEmpty(),
            pkp = pkp,
            tarifPpn = perusahaan?.ppnVal ?: 0.0,
            masa = "${labelMasaPajak(awal, akhir)} · ${awal} s/d ${akhir.take(10)}",
            dicetak = dicetak,
        )
    )
    bagian += bagianPanduan(pkp)
    // Penjualan per metode pembayaran
    val perMetode = linkedMapOf<Pair<String, String>, MutableList<JualHeadEntity>>()
    jual.forEach { h ->
        val kunci = when {
            // Kredit is checked before Non Tunai, so a credit note with a bank still counts as
            // Kredit. Only Non Tunai keys carry a bank, so Tunai and Kredit each collapse into a
            // single row.
            notaKredit(h) -> "Kredit" to ""
            notaNonTunai(h) -> "Non Tunai" to akun.label(h.bank)
            else -> "Tunai" to ""
        }
        perMetode.getOrPut(kunci) { mutableListOf() } += h
    }
    bagian += bagianPenjualanPerMetode(perMetode
        .map { (kunci, list) ->
            BarisPenjualanMetode(
                metode = kunci.first,
                bank = kunci.second,
                nota = list.size,
                total = list.sumOf { nilaiNota(it) },
                ppn = list.sumOf { it.ppnAmount ?: 0.0 },
            )
        }
        .sortedWith(compareBy({ it.metode }, { it.bank })), fmt
    )
    // These labels must match the keys built above. Renaming one side leaves a detail section
    // empty.
    bagian += detailPenjualan("Penjualan Tunai", perMetode.filterKeys { it.first == "Tunai" }.values.flatten(), akun, fmt, denganBank = false, denganSisa = false)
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
            // Retur nominal includes PPN, so DPP is nominal minus PPN. For example, 111,000 with
            // PPN 11,000 gives DPP 100,000.
            val dpp = list.sumOf { it.nominal ?: 0.0 } - ppnRetur
            dpp to ppnRetur
        }

    // Rows come only from customer codes with sales in the period. Retur from a customer with no
    // sale here appears in no row. A null code groups under "".
    val perPembeli = jual.groupBy { it.customer.orEmpty() }.map { (kode, nota) ->
        val r = returPerPembeli[kode]
        BarisPembeli(
            kode = kode,
            nama = nota.first().namaCustomer.orEmpty().ifBlank { masterCustomer[kode]?.nama.orEmpty() },
            npwp = masterCustomer[kode]?.npwp.orEmpty(),
            nota = nota.size,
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
    bagian += bagianRekapPembeli(perPembeli, pkp, fmt, catatanPembeli)

    // The PPN sections are built only for PKP companies.
    if (pkp) {
        bagian += bagianPpn(
            judul = "PPN Keluaran",
            baris = jual.filter { (it.ppnAmount ?: 0.0) > 0.001 }.map {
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
                listOf((it.tanggal ?: "").take(10), it.noTrx.orEmpty(), it.namaSupplier.orEmpty(), fmt(it.dpp ?: 0.0), "${it.ppnRate ?: 0.0}%", fmt(it.ppnAmount ?: 0.0))
            },
            ketiga = "Supplier",
            total = beli.sumOf { it.ppnAmount ?: 0.0 },
            fmt = fmt,
            catatan = catatanTarif(beli.map { it.ppnRate ?: 0.0 }),
        )
        // Saldo PPN diambil dari neraca sistem.
        val saldoPpn = neraca.firstOrNull { it.kodeAkun == "2221021001" }?.saldo ?: 0.0
        bagian += bagianRekapPpn(
            RekapPpn(
                keluaran = jual.sumOf { it.ppnAmount ?: 0.0 },
                returKeluaran = returJual.sumOf { it.ppnAmount ?: 0.0 },
                masukan = beli.sumOf { it.ppnAmount ?: 0.0 },
                returMasukan = returBeli.sumOf { it.ppnAmount ?: 0.0 },
                lebihBayar = saldoPpn,
            ),
            fmt,
        )
    }
    // Omzet dihitung per bulan ("2024-07").
    val notaPerBulan = jual.groupBy { (it.tanggal ?: "").take(7) }
    // Keys are "yyyy-MM". A null tanggal yields the key "".
    val returPerBulan = returJual.groupBy { (it.tanggal ?: "").take(7) }
    // Tiap bulan yang kena periode dihitung utuh.
    val tahunAwal = awal.take(4).toIntOrNull() ?: 0
    val tahunAkhir = akhir.take(4).toIntOrNull() ?: tahunAwal
    val bulanAwal = awal.drop(5).take(2).toIntOrNull() ?: 1
    val bulanAkhir = akhir.drop(5).take(2).toIntOrNull() ?: 12

    // Periode lintas tahun memakai bulan yang benar-benar ada transaksi.
    val daftarBulan = if (tahunAwal == tahunAkhir) {
        (bulanAwal..bulanAkhir).filter { it in 1..12 }
            .map { blnKe -> "$tahunAwal-${blnKe.toString().padStart(2, '0')}" }
    } else {
        // In a cross-year period, only months with sales are listed, so a month with only retur is
        // left out. The length and '-' check drops the "" key.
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
            nota = nota.size,
            nilai = nilai,
            returJual = returBln,
            tahun = if (tahunAwal == tahunAkhir) "" else kunci,
        )
    }
    // Periode setahun penuh: satu tahun yang sama, bulan awal 1 dan bulan akhir 12.
    val setahunPenuh = tahunAwal == tahunAkhir && bulanAwal == 1 && bulanAkhir == 12
    val setoran = hitungPphFinal(omzet, setahunPenuh = setahunPenuh)
    bagian += bagianPphFinal(setoran, fmt)

    // Biaya dari jurnal.
    bagian += bagianBiaya(biayaDariJurnal(switcher, dariMs, sampaiMs, akun), fmt)

    // PPh 23 pembayaran expedisi, dijumlahkan per nomor nota beli.
    val bayarExpedisi = sumber.bayarExpedisiPeriode(awal, akhir)
    // Payments with a blank noTrx are left out of this map but still appear in the expedisi PPh 23
    // section below.
    val pphPerNota: Map<String, Double> = bayarExpedisi
        .filter { !it.noTrx.isNullOrBlank() && it.pph23 > 0.001 }
        .groupBy { it.noTrx.orEmpty() }
        .mapValues { (_, baris) -> baris.sumOf { it.pph23 } }
    // Biaya kirim dari nota beli, beserta PPh 23 expedisinya.
    val ongkir = beli.filter { (it.biayaPerolehan ?: 0.0) > 0.001 }
    if (ongkir.isNotEmpty()) {
        // Only expedisi PPh 23 tied to a beli nota that has ongkir counts toward this total.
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
                jenis = it.jenis,
                jumlah = it.jumlah,
                tarif = it.pphRate,
                pph23 = it.pph23,
            )
        }, fmt)
    }
    // PPh 23 pembayaran expedisi. Nama expedisi diambil dari master expedisi;
    // bila gagal dimuat, yang tampil id expedisinya.
    val bayarPph23Expedisi = bayarExpedisi.filter { it.pph23 > 0.001 }
    if (bayarPph23Expedisi.isNotEmpty()) {
        // If the master list fails to load, the expedisi id is shown instead of the name.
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
                jumlah = it.jumlah,
                tarif = it.pphRate,
                pph23 = it.pph23,
            )
        }, fmt)
    }
    // labaRugi and neraca are fetched at the start but appended last. bagian keeps its append
    // order.
    bagian += bagianLabaRugi(labaRugi, fmt)
    bagian += bagianNeraca(neraca, fmt)

    return PaketPajak(
        judul = "PAKET PAJAK ${perusahaan?.naPer.orEmpty()}".trim(),
        masa = "${labelMasaPajak(awal, akhir)} · ${awal} s/d ${akhir.take(10)}",
        bagian = bagian,
    )
}
