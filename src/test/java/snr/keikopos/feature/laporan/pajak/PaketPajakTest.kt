/*
 * Runs muatPaketPajak on the sample book and on small purpose-built books, and checks the
 * resulting sheets cell by cell as formatted text. Most tests share one yearly package built by
 * muat with fixed defaults. Others build a RepositorySwitcher holding only the rows a rule needs,
 * leaving every other source empty. The expected figures follow from bukuContoh's rows and
 * journals, so changing the sample book means recomputing them; the comments below trace the main
 * sums.
 */
package snr.keikopos.feature.laporan.pajak

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.contoh.bukuContoh
import snr.keikopos.contoh.rupiah
import snr.keikopos.contoh.tokoContoh
import snr.keikopos.db.entities.BayarExpedisiEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.OverheadEntity
import snr.keikopos.db.entities.SpkEntity
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.repository.ExpedisiRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SumberDataLaporan
import snr.keikopos.shared.repository.SumberDataProduksi

/** Paket pajak atas pembukuan contoh (toko PKP, tahun 2026) dan beberapa buku kecil untuk aturannya. */
class PaketPajakTest {
    /**
     * Defaults to the sample book, its whole year and the sample shop. The print date is fixed so
     * the Identitas sheet can be compared exactly. runBlocking lets the suspending loader run
     * inside a plain test.
     */
    private fun muat(
        buku: RepositorySwitcher = bukuContoh(),
        dari: String = "2026-01-01",
        sampai: String = "2026-12-31",
        toko: PerusahaanModel? = tokoContoh,
    ) = runBlocking { muatPaketPajak(buku, dari, sampai, toko, rupiah, "2026-12-16") }

    /**
     * Built each time an instance is created; under JUnit Jupiter's default per-method lifecycle,
     * that is once per test.
     */
    private val tahun = muat()

    /**
     * single fails the test if no sheet, or more than one, has this title.
     */
    private fun PaketPajak.sheet(judul: String) = bagian.single { it.judul == judul }

    /**
     * Matches rows that hold kunci as a whole cell, not as a substring, and fails unless exactly
     * one row does.
     */
    private fun BagianPajak.baris(kunci: String) = rows.single { kunci in it }

    @Test
    fun `masa pajak tahunan, bulanan atau rentang`() {
        // A range covering exactly one calendar year is TAHUNAN, even when the end carries a
        // 23:59:59 time.
        assertEquals(MasaPajak.TAHUNAN, masaPajak("2026-01-01", "2026-12-31 23:59:59"))
        // A range spanning two years is classed BULANAN, not TAHUNAN.
        assertEquals(MasaPajak.BULANAN, masaPajak("2025-01-01", "2026-12-31"))
        // A full-year range is labelled with its year.
        assertEquals("Tahun 2026 (tahunan)", labelMasaPajak("2026-01-01", "2026-12-31"))
        // A range that starts on the first of a month and ends within it is labelled with that
        // month.
        assertEquals("April 2026 (bulanan)", labelMasaPajak("2026-04-01", "2026-04-15"))
        // A range that starts mid-month gets a plain from–to label.
        assertEquals("2026-04-02 s/d 2026-04-30", labelMasaPajak("2026-04-02", "2026-04-30"))
    }

    @Test
    fun `paket berisi sheet sesuai urutan`() {
        // The title is PAKET PAJAK followed by the shop name; masa joins the period label and the
        // raw range.
        assertEquals("PAKET PAJAK Toko Contoh", tahun.judul)
        assertEquals("Tahun 2026 (tahunan) · 2026-01-01 s/d 2026-12-31", tahun.masa)
        // Nineteen sheets in a fixed order; the PPN sheets appear because the sample shop is PKP.
        assertEquals(
            listOf("Identitas", "Panduan Pengisian", "Penjualan per Metode", "Penjualan Tunai", "Penjualan Non Tunai",
                "Penjualan Kredit", "Rekap Pembeli & NPWP", "PPN Keluaran", "PPN Masukan", "Rekap PPN", "PPh Final UMKM",
                "Biaya Operasional", "Biaya Expedisi", "Biaya Produksi", "Penyesuaian Stok", "PPh 23 Rekanan",
                "PPh 23 Ekspedisi", "Laba Rugi", "Neraca"),
            tahun.bagian.map { it.judul },
        )
    }

    @Test
    fun `identitas dan panduan toko PKP`() {
        val identitas = tahun.sheet("Identitas")
        assertEquals(listOf("Status PPN", "PKP"), identitas.baris("Status PPN"))
        // The rate is printed with Double's toString, so it shows as 11.0 rather than 11.
        assertEquals(listOf("Tarif PPN", "11.0%"), identitas.baris("Tarif PPN"))
        assertEquals(listOf("NPWP", "01.234.567.8-901.000"), identitas.baris("NPWP"))
        // Dicetak echoes the print date passed to muat.
        assertEquals(listOf("Dicetak", "2026-12-16"), identitas.baris("Dicetak"))
        val panduan = tahun.sheet("Panduan Pengisian")
        // A PKP shop gets sixteen guide rows, none of them styled.
        assertEquals(16, panduan.rows.size)
        assertTrue(panduan.gaya.all { it == "" })
    }

    @Test
    fun `toko non-PKP tanpa NPWP tidak mendapat sheet PPN`() {
        // Clearing the NPWP and setting pkp to 0 removes every sheet whose title mentions PPN.
        val paket = muat(toko = tokoContoh.copy(npwp = "", pkp = 0))
        assertTrue(paket.bagian.none { it.judul.contains("PPN") })
        val identitas = paket.sheet("Identitas")
        assertEquals(listOf("NPWP", "(belum diisi)"), identitas.baris("NPWP"))
        assertEquals(listOf("Status PPN", "Non-PKP"), identitas.baris("Status PPN"))
        val panduan = paket.sheet("Panduan Pengisian")
        // The non-PKP note is the guide row flagged warn.
        assertEquals("warn", panduan.gaya[panduan.rows.indexOf(panduan.baris("Catatan non-PKP"))])
        // Without PKP, the buyer recap drops its PPN column.
        assertEquals(listOf("Kode", "Pembeli", "NPWP", "Jml Nota", "DPP"), paket.sheet("Rekap Pembeli & NPWP").header)
    }

    @Test
    fun `penjualan per metode, kredit didahulukan dari non tunai`() {
        val s = tahun.sheet("Penjualan per Metode")
        // J-005 is a transfer to bank 1112001 but leaves 1,165,000 unpaid, so it counts under
        // Kredit and not under that bank. Non Tunai is J-002 2,000,000 + J-003 500,000 (555,000
        // less 55,000 included PPN) + J-004 300,000 = 2,800,000. The note with no recorded bank
        // comes first among the bank rows.
        assertEquals(
            listOf(
                listOf("Tunai", "", "1", "1.000.000", "110.000"),
                listOf("Non Tunai", "", "3", "2.800.000", "308.000"),
                listOf("", "   Bank tidak dicatat", "1", "300.000", "33.000"),
                listOf("", "   1112001 - Bank BCA", "1", "2.000.000", "220.000"),
                listOf("", "   1112002 - Bank Mandiri", "1", "500.000", "55.000"),
                listOf("Kredit", "", "1", "1.500.000", "165.000"),
            ),
            s.rows,
        )
        // The totals cover all five notes: 1,000,000 + 2,800,000 + 1,500,000 = 5,300,000, with PPN
        // 583,000.
        assertEquals(listOf("TOTAL", "", "5", "5.300.000", "583.000"), s.total)
    }

    @Test
    fun `rincian penjualan per cara bayar`() {
        // Dates are cut to the day, and each row ends with the value and the PPN.
        assertEquals(listOf("2026-01-10", "J-001", "Toko Maju", "Tunai", "1.000.000", "110.000"), tahun.sheet("Penjualan Tunai").rows.single())
        assertEquals(listOf("J-002", "J-003", "J-004"), tahun.sheet("Penjualan Non Tunai").rows.map { it[1] })
        // Column 4 shows the bank as code - account name.
        assertEquals("1112002 - Bank Mandiri", tahun.sheet("Penjualan Non Tunai").baris("J-003")[4])
        val kredit = tahun.sheet("Penjualan Kredit")
        // Kredit rows add the paid and remaining amounts: 500,000 paid and 1,165,000 left.
        assertEquals(listOf("2026-04-01", "J-005", "CV Sinar", "Transfer", "1112001 - Bank BCA", "1.500.000", "165.000", "500.000", "1.165.000"), kredit.rows.single())
        assertEquals(listOf("TOTAL", "1 nota", "", "", "", "1.500.000", "165.000", "500.000", "1.165.000"), kredit.total)
    }

    @Test
    fun `rekap pembeli bersih dari retur, nama dan NPWP dari master`() {
        val s = tahun.sheet("Rekap Pembeli & NPWP")
        // C002 has J-002 and J-005, giving 3,500,000 DPP and 385,000 PPN. Its sales return splits
        // into 100,000 DPP and 11,000 PPN, which leaves 3,400,000 and 374,000.
        assertEquals(listOf("C002", "CV Sinar", "03.555.666.7-888.000", "2", "3.400.000", "374.000"), s.rows[0])
        // The customer name comes from the master even though J-004 carries an empty name, and a
        // missing NPWP shows as -.
        assertEquals(listOf("C003", "Budi", "-", "1", "300.000", "33.000"), s.baris("C003"))
        assertEquals(listOf("1 pembeli tanpa NPWP", "DPP/PPN sudah dikurangi retur jual Rp 111.000 (1 retur) — angka ini yang dipakai e-Faktur & Lampiran I"),
            s.rows.filter { it[0] == "Catatan" }.map { it[1] })
        // The totals are net of the return: 5,300,000 − 100,000 and 583,000 − 11,000.
        assertEquals(listOf("TOTAL", "3 pembeli", "", "5", "5.200.000", "572.000"), s.total)
    }

    @Test
    fun `PPN keluaran, masukan dan rekap cocok dengan saldo Hutang PPN`() {
        assertEquals(listOf("TOTAL", "5 nota", "", "", "", "583.000"), tahun.sheet("PPN Keluaran").total)
        // Input PPN is read from purchase heads: B-001's 3,000,000 DPP at 11.0% gives 330,000.
        assertEquals(listOf("2026-03-02", "B-001", "PT Sumber Kain", "3.000.000", "11.0%", "330.000"), tahun.sheet("PPN Masukan").rows[0])
        val rekap = tahun.sheet("Rekap PPN")
        // Kurang bayar = (583,000 − 11,000) − (440,000 − 11,000) = 143,000.
        assertEquals(listOf("PPN Kurang / Lebih Bayar", "143.000"), rekap.rows[6])
        // The control row is the credit balance of the Hutang PPN account from the journals.
        assertEquals(listOf("Saldo akun Hutang PPN (kontrol)", "143.000"), rekap.rows[7])
        // When the two agree, the difference is 0 and the control row carries no warn style.
        assertEquals(listOf("Saldo akun cocok dengan kurang bayar", "0"), rekap.total)
        assertEquals("", rekap.gaya[7])
    }

    @Test
    fun `tarif PPN campur diberi catatan, saldo akun yang menyimpang ditandai`() {
        // Two notes of 1,000 DPP at 11% and 12% give PPN of 110 and 120, and this book has no
        // journals.
        fun nota(no: String, tarif: Double) = JualHeadEntity(no, "2026-05-02", "C1", "A", 1_000.0, ppnAmount = 10 * tarif, ppnRate = tarif, dpp = 1_000.0)
        val paket = muat(RepositorySwitcher(SumberDataLaporan(jual = listOf(nota("A1", 11.0), nota("A2", 12.0)))))
        val keluaran = paket.sheet("PPN Keluaran")
        // A third row, styled warn, notes the mixed rates.
        assertEquals(listOf("", "", "warn"), keluaran.gaya)
        assertTrue(keluaran.rows[2][1].startsWith("Tarif PPN campur pada periode ini: 11.0%, 12.0%"))
        val rekap = paket.sheet("Rekap PPN")
        // A balance of 0 minus kurang bayar 230 gives −230, so the total becomes the mismatch
        // message and the control row is flagged.
        assertEquals(listOf("Selisih saldo vs kurang bayar (cek jurnal PPN)", "-230"), rekap.total)
        assertEquals("warn", rekap.gaya[7])
    }

    @Test
    fun `PPh final per bulan dari penjualan bersih retur`() {
        val s = tahun.sheet("PPh Final UMKM")
        // April holds only J-005 (1,500,000), less the sales return at its full 111,000 including
        // PPN: 1,389,000 × 0.5% = 6,945.
        assertEquals(listOf("April", "1", "1.389.000", "0,5%", "6.945"), s.rows[3])
        // Twelve month rows come first, then a single basis note; no threshold note appears for a
        // yearly period.
        assertEquals(listOf("Dasar PP 55/2022"), s.rows.drop(12).map { it[0] })
        // 5,000 + 12,500 + 1,500 + 6,945 = 25,945 for the first four months; the later months are
        // zero.
        assertEquals(listOf("TOTAL", "", "", "", "25.945"), s.total)
    }

    @Test
    fun `masa bulanan hanya memuat nota dan jurnal bulan itu, PPh final diberi catatan batas`() {
        val april = muat(dari = "2026-04-01", sampai = "2026-04-30")
        // Only J-005 falls in that month.
        assertEquals("1", april.sheet("Penjualan per Metode").total!![2])
        // The only expense journal falls in a later month, so this sheet has no rows.
        assertEquals(emptyList<List<String>>(), april.sheet("Biaya Operasional").rows)
        // For a non-yearly period, a threshold note follows the month row.
        assertEquals(listOf("April", "Batas 4,8 M", "Dasar PP 55/2022"), april.sheet("PPh Final UMKM").rows.map { it[0] })
    }

    @Test
    fun `PPh final melewati batas 4,8 M`() {
        // Calls the calculation and the sheet builder directly, with one month just above 4.8
        // billion and masaTahunan set to false.
        val lewat = bagianPphFinal(hitungPphFinal(listOf(OmzetBulan(1, 1, 4_800_000_001.0, 0.0, "")), masaTahunan = false), rupiah)
        // Above the threshold, the note becomes a warning, and both notes are styled warn.
        assertEquals(listOf("Januari", "Peringatan", "Dasar PP 55/2022"), lewat.rows.map { it[0] })
        assertEquals(listOf("", "warn", "warn"), lewat.gaya)
    }

    @Test
    fun `biaya operasional dari jurnal dengan akun lawannya`() {
        val s = tahun.sheet("Biaya Operasional")
        // The counter-account is the credited Kas line of the same journal, labelled code - name.
        assertEquals(listOf("2026-06-15", "JU-7", "6111001", "Biaya Listrik", "Listrik dan sewa Juni", "1111001 - Kas", "400.000"), s.rows[0])
        // Listrik 400,000 + Sewa 1,000,000, over two lines on two accounts.
        assertEquals(listOf("TOTAL", "2 baris", "2 akun", "", "", "", "1.400.000"), s.total)
    }

    @Test
    fun `HPP dan jurnal yang dihapus tidak masuk biaya dan laba rugi`() {
        val heads = listOf(JurnalHeadEntity(1, "JU-1", "2026-02-01", "Hidup"), JurnalHeadEntity(2, "JU-2", "2026-02-01", "Dihapus", isDeleted = 1))
        val lines = listOf(
            JurnalDetailEntity(1, 1, "6111001", 100.0, 0.0), JurnalDetailEntity(2, 1, "5111001", 50.0, 0.0),
            JurnalDetailEntity(3, 1, "6112001", 999.0, 0.0, isDeleted = 1), JurnalDetailEntity(4, 1, "1111001", 0.0, 150.0),
            JurnalDetailEntity(5, 2, "6112001", 777.0, 0.0), JurnalDetailEntity(6, 2, "1111001", 0.0, 777.0),
        )
        // Reuses the sample chart of accounts, so 5111001 resolves to HPP and 6111001 and 6112001
        // resolve to expenses.
        val paket = muat(RepositorySwitcher(jurnalRepository = JurnalRepository(heads, lines), coaRepository = bukuContoh().getCoARepository()))
        // 5111001 is HPP, the 999 line is deleted and the 777 line belongs to a deleted journal,
        // which leaves only 6111001.
        assertEquals(listOf("6111001"), paket.sheet("Biaya Operasional").rows.map { it[2] })
        val lr = paket.sheet("Laba Rugi").rows.associate { it[1].trim() to it[2] }
        assertEquals("50", lr["Total HPP"])
        assertEquals("100", lr["Total Biaya Operasional"])
        // There is no revenue: 0 − 50 − 100 = −150.
        assertEquals("-150", lr["LABA BERSIH"])
    }

    @Test
    fun `biaya expedisi dari ongkir nota beli`() {
        val s = tahun.sheet("Biaya Expedisi")
        // The expedition cost is the purchase's biayaPerolehan. B-001 has sisa 0, so it reads
        // Lunas, and its 3,000 PPh 23 comes from the payment on that note.
        assertEquals(listOf("2026-03-02", "B-001", "PT Sumber Kain", "150.000", "Lunas", "3.000"), s.rows[0])
        // B-002 still owes 1,160,000 and has no payment, so its PPh shows -.
        assertEquals(listOf("2026-03-02", "B-002", "UD Benang", "50.000", "Belum lunas", "-"), s.rows[1])
        assertEquals(listOf("TOTAL", "", "", "200.000", "", "3.000"), s.total)
    }

    @Test
    fun `biaya produksi overhead, rekanan dan bahan`() {
        val s = tahun.sheet("Biaya Produksi")
        // Rows come in this order: overhead, then the partner payment (jenis Jahit, shown as Titip
        // Jahit), then materials.
        assertEquals(listOf("Overhead", "Titip Jahit", "Bahan"), s.rows.map { it[0] })
        // 10 units of BRG-01 at an HPP of 25,000 give 250,000.
        assertEquals("250.000", s.baris("Bahan")[5])
        // 200,000 + 1,000,000 + 250,000 = 1,450,000.
        assertEquals(listOf("", "", "", "", "TOTAL", "1.450.000"), s.total)
    }

    @Test
    fun `overhead SPK tanpa tanggal tetap tampil dengan catatan`() {
        // The SPK has no date, so its overhead cannot be placed in any period.
        val buku = RepositorySwitcher(sumberDataProduksi = SumberDataProduksi(
            spk = listOf(SpkEntity("SPK-9", null)), overhead = listOf(OverheadEntity("SPK-9", "Sewa mesin", null, 300.0))))
        val s = muat(buku).sheet("Biaya Produksi")
        // The row still appears, with an empty date and an empty paying account.
        assertEquals(listOf("Overhead", "", "SPK-9", "Sewa mesin", "", "300"), s.rows[0])
        assertEquals(listOf("", "warn"), s.gaya)
        // A warn row counts the overhead lines that lack an SPK date.
        assertTrue(s.rows[1][3].startsWith("1 baris overhead tanpa tanggal SPK"))
    }

    @Test
    fun `buku kosong`() {
        // Empty sources and a missing shop identity must not throw; sheets with nothing to show
        // carry a single message row.
        val paket = muat(RepositorySwitcher(), toko = null)
        assertEquals(listOf(listOf("Tidak ada biaya produksi pada periode ini")), paket.sheet("Biaya Produksi").rows)
        assertEquals(listOf(listOf("Tidak ada saldo akun pada periode ini")), paket.sheet("Neraca").rows)
    }

    @Test
    fun `penyesuaian stok bernilai selisih kali HPP`() {
        val s = tahun.sheet("Penyesuaian Stok")
        // BRG-01: −2 × 25,000 = −50,000.
        assertEquals("-50.000", s.rows[0][8])
        // Gains of 5 × 2,000 = 10,000, minus losses of 50,000, give −40,000 net.
        assertEquals(listOf("NETO", "", "10.000 − 50.000", "", "", "", "", "", "-40.000"), s.total)
    }

    @Test
    fun `PPh 23 rekanan dan ekspedisi`() {
        // A partner payment of 1,000,000 at 2.0% withholds 20,000.
        assertEquals(listOf("2026-05-10", "SPK-001", "Jahit", "1.000.000", "2.0%", "20.000"), tahun.sheet("PPh 23 Rekanan").rows.single())
        // Expedition rows add the net amount paid, 150,000 − 3,000 = 147,000, with the name taken
        // from the expedition master.
        assertEquals(listOf("2026-03-05", "Ekspedisi Lancar", "B-001", "150.000", "2.0%", "3.000", "147.000"), tahun.sheet("PPh 23 Ekspedisi").rows.single())
    }

    @Test
    fun `PPh 23 ekspedisi memakai id bila master gagal dimuat`() {
        // The expedition master throws when it is read.
        val buku = RepositorySwitcher(
            SumberDataLaporan(bayarExpedisi = listOf(BayarExpedisiEntity("2026-03-05", "EXP-9", null, 100.0, 2.0, 2.0))),
            expedisiRepository = object : ExpedisiRepository() {
                override fun getAllList() = error("master expedisi tidak bisa dibaca")
            },
        )
        // The package still loads: the name falls back to the id, a null note shows as -, and neto
        // is 100 − 2 = 98.
        assertEquals(listOf("2026-03-05", "EXP-9", "-", "100", "2.0%", "2", "98"), muat(buku).sheet("PPh 23 Ekspedisi").rows.single())
    }

    @Test
    fun `laba rugi per akun`() {
        val s = tahun.sheet("Laba Rugi")
        // Revenue shows as kredit − debet, so the return, which sits on the debit side, reads
        // −100,000.
        assertEquals(listOf("4112001", "   Retur Penjualan", "-100.000"), s.baris("4112001"))
        // HPP shows as debet − kredit.
        assertEquals(listOf("5111001", "   HPP Barang Dagang", "3.000.000"), s.baris("5111001"))
        // Pendapatan of 5,300,000 − 100,000, minus HPP of 3,000,000, gives 2,200,000.
        assertEquals(listOf("", "LABA KOTOR", "2.200.000"), s.baris("LABA KOTOR"))
        // 2,200,000 − Listrik 400,000 − Sewa 1,000,000 = 800,000.
        assertEquals(listOf("", "Laba Bersih", "800.000"), s.total)
    }

    @Test
    fun `neraca aktiva debet, passiva kredit`() {
        val s = tahun.sheet("Neraca")
        // Kas: 10,000,000 − 3,480,000 + 1,443,000 − 1,400,000 = 6,563,000.
        assertEquals(listOf("", "", "1111001", "Kas", "6.563.000"), s.baris("1111001"))
        // PASSIVA balances are shown as kredit − debet.
        assertEquals(listOf("", "", "2221021001", "Hutang PPN", "143.000"), s.baris("2221021001"))
        // Aktiva is Kas 6,563,000 + banks 2,720,000 and 555,000 + Piutang 1,165,000 − 111,000 +
        // Persediaan 4,200,000 − 100,000 − 3,000,000 = 11,992,000.
        assertEquals(listOf("AKTIVA", "", "", "", "11.992.000"), s.rows[0])
        // Passiva is 1,049,000 + 143,000 + 10,000,000 = 11,192,000. The 800,000 gap equals the
        // period's net profit, because revenue and expense accounts are left out of the neraca and
        // no journal closes them to equity.
        assertEquals(listOf("SELISIH", "Aktiva 11.992.000 · Passiva 11.192.000", "", "", "800.000"), s.total)
    }
}
