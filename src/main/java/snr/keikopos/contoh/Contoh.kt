/*
 * Builds a small in-memory book for a PKP shop charging PPN at 11% and prints its tax package to
 * the console. jurnalContoh writes each journal as signed account amounts, and jurnal splits them
 * into debit and credit lines. bukuContoh puts those journals, together with sales, purchases,
 * stock, production and master rows, into a RepositorySwitcher. main hands that book and a period
 * from its arguments to muatPaketPajak, then prints each section as an aligned text table. The
 * tests reuse tokoContoh, rupiah and bukuContoh, so changing any sample row changes the figures
 * they expect.
 */
package snr.keikopos.contoh

import java.text.NumberFormat
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BahanTerpakaiEntity
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BayarExpedisiEntity
import snr.keikopos.db.entities.BayarProduksiEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.GroupAkunEntity
import snr.keikopos.db.entities.HeaderAkunEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.KategoriAkunEntity
import snr.keikopos.db.entities.OpnameEntity
import snr.keikopos.db.entities.OverheadEntity
import snr.keikopos.db.entities.ReturBeliEntity
import snr.keikopos.db.entities.ReturJualEntity
import snr.keikopos.db.entities.SpkEntity
import snr.keikopos.feature.laporan.pajak.muatPaketPajak
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.CustomerRepository
import snr.keikopos.shared.repository.ExpedisiRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SumberDataLaporan
import snr.keikopos.shared.repository.SumberDataMutasiStok
import snr.keikopos.shared.repository.SumberDataProduksi

// Contoh: paket pajak sebuah toko kecil (PKP, PPN 11%) atas pembukuan tahun 2026 di memori.

val tokoContoh = PerusahaanModel("Toko Contoh", "01.234.567.8-901.000", "Jl. Pasar 1, Bandung", "022-123456", 1, 11.0)

/**
 * Formats with the id-ID locale, so thousands are grouped with dots: 1443000.0 becomes 1.443.000.
 * A new formatter is created on each call, so no formatter instance is shared between calls.
 */
val rupiah: (Double) -> String = { NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).format(it) }

/**
 * A positive amount goes to debet and a negative one to kredit, with the other side set to 0. For
 * example, -100,000 gives debet 0 and kredit 100,000. Detail ids are the journal id times 10 plus
 * the line position, so journal 5's six lines get ids 50 to 55. Ids stay distinct only while each
 * journal has at most ten lines. The journal number is JU- followed by the id, which the Biaya
 * Operasional test reads as JU-7.
 */
private fun jurnal(id: Long, tanggal: String, keterangan: String, vararg baris: Pair<String, Double>) =
    JurnalHeadEntity(id, "JU-$id", tanggal, keterangan) to baris.mapIndexed { i, (kode, nilai) ->
        JurnalDetailEntity(id * 10 + i, id, kode, maxOf(nilai, 0.0), maxOf(-nilai, 0.0))
    }

/** Pembukuan toko contoh; jurnal ditulis sebagai (akun, +debet / −kredit). */
val jurnalContoh = listOf(
    jurnal(1, "2026-01-01", "Modal awal", "1111001" to 10_000_000.0, "3111001" to -10_000_000.0),
    jurnal(2, "2026-03-02", "Pembelian kain dan benang", "1141001" to 4_200_000.0, "2221021001" to 440_000.0,
        "1111001" to -3_480_000.0, "2111001" to -1_160_000.0),
    jurnal(3, "2026-03-10", "Retur beli benang", "2111001" to 111_000.0, "1141001" to -100_000.0, "2221021001" to -11_000.0),
    jurnal(4, "2026-04-10", "Retur jual CV Sinar", "4112001" to 100_000.0, "2221021001" to 11_000.0, "1131001" to -111_000.0),
    jurnal(5, "2026-04-30", "Penjualan Januari - April", "1111001" to 1_443_000.0, "1112001" to 2_720_000.0,
        "1112002" to 555_000.0, "1131001" to 1_165_000.0, "4111001" to -5_300_000.0, "2221021001" to -583_000.0),
    jurnal(6, "2026-04-30", "HPP penjualan", "5111001" to 3_000_000.0, "1141001" to -3_000_000.0),
    jurnal(7, "2026-06-15", "Listrik dan sewa Juni", "6111001" to 400_000.0, "6112001" to 1_000_000.0, "1111001" to -1_400_000.0),
)

/**
 * Returns a new book on every call. The notes cover each report case: a cash note, bank notes, and
 * an INCLUDED-PPN note (J-003: 555,000 total with 55,000 PPN, so 500,000 DPP). J-004 has an empty
 * customer name and bank, and J-005 is a credit note with 1,165,000 unpaid. The journals agree
 * with these documents: Hutang PPN nets to 583,000 + 11,000 − 440,000 − 11,000 = 143,000 on the
 * credit side, which equals the PPN kurang bayar. Account 5111001 sits under the BIAYA category,
 * but its name contains HPP, so apakahAkunHpp books it as HPP.
 */
fun bukuContoh() = RepositorySwitcher(
    sumberDataLaporan = SumberDataLaporan(
        jual = listOf(
            JualHeadEntity("J-001", "2026-01-10 09:15:00", "C001", "Toko Maju", 1_000_000.0, 0.0, 110_000.0, 11.0, "EXCLUDED",
                1_000_000.0, "Tunai", null, 1_110_000.0, 0.0, 0.0),
            JualHeadEntity("J-002", "2026-02-05 10:00:00", "C002", "CV Sinar", 2_000_000.0, 0.0, 220_000.0, 11.0, "EXCLUDED",
                2_000_000.0, "Transfer", "1112001", 2_220_000.0, 0.0, 2_220_000.0),
            JualHeadEntity("J-003", "2026-02-20 14:30:00", "C001", "Toko Maju", 555_000.0, 0.0, 55_000.0, 11.0, "INCLUDED",
                500_000.0, "EDC", "1112002", 555_000.0, 0.0, 555_000.0),
            JualHeadEntity("J-004", "2026-03-15 11:00:00", "C003", "", 300_000.0, 0.0, 33_000.0, 11.0, "EXCLUDED",
                300_000.0, "QRIS", "", 333_000.0, 0.0, 333_000.0),
            JualHeadEntity("J-005", "2026-04-01 16:45:00", "C002", "CV Sinar", 1_500_000.0, 0.0, 165_000.0, 11.0, "EXCLUDED",
                1_500_000.0, "Transfer", "1112001", 500_000.0, 1_165_000.0, 500_000.0),
        ),
        beli = listOf(
            BeliHeadEntity("B-001", "2026-03-02", "PT Sumber Kain", 3_000_000.0, 11.0, 330_000.0, 150_000.0, 0.0),
            BeliHeadEntity("B-002", "2026-03-02", "UD Benang", 1_000_000.0, 11.0, 110_000.0, 50_000.0, 1_160_000.0),
        ),
        bayarExpedisi = listOf(BayarExpedisiEntity("2026-03-05", "EXP-1", "B-001", 150_000.0, 2.0, 3_000.0)),
    ),
    sumberDataMutasiStok = SumberDataMutasiStok(
        returJual = listOf(ReturJualEntity("RJ-001", "2026-04-10", "C002", 111_000.0, 11_000.0)),
        returBeli = listOf(ReturBeliEntity("RB-001", "2026-03-10", 111_000.0, 11_000.0)),
        opname = listOf(
            OpnameEntity("OP-001", "2026-06-30", "BRG-01", "Kain katun", "Gudang", 100.0, 98.0, -2.0, 25_000.0),
            OpnameEntity("OP-001", "2026-06-30", "BRG-02", "Benang", "Gudang", 20.0, 25.0, 5.0, 2_000.0),
        ),
    ),
    sumberDataProduksi = SumberDataProduksi(
        spk = listOf(SpkEntity("SPK-001", "2026-05-01")),
        overhead = listOf(OverheadEntity("SPK-001", "Listrik produksi", "1111001", 200_000.0)),
        bayar = listOf(BayarProduksiEntity("SPK-001", "2026-05-10", "Jahit", "1112001", 1_000_000.0, 2.0, 20_000.0)),
        bahan = listOf(BahanTerpakaiEntity("SPK-001", "BRG-01", 10.0, "2026-05-02")),
    ),
    jurnalRepository = JurnalRepository(jurnalContoh.map { it.first }, jurnalContoh.flatMap { it.second }),
    customerRepository = CustomerRepository(listOf(
        CustomerEntity("C001", "Toko Maju", "02.111.222.3-444.000"),
        CustomerEntity("C002", "CV Sinar", "03.555.666.7-888.000"),
        CustomerEntity("C003", "Budi"),
    )),
    barangRepository = BarangRepository(listOf(BarangEntity("BRG-01", "Kain katun", 25_000.0), BarangEntity("BRG-02", "Benang", 2_000.0))),
    expedisiRepository = ExpedisiRepository(listOf(ExpedisiEntity("EXP-1", "Ekspedisi Lancar"))),
    coaRepository = CoARepository(
        akun = listOf(
            AkunEntity("1111001", "Kas", 1), AkunEntity("1112001", "Bank BCA", 1), AkunEntity("1112002", "Bank Mandiri", 1),
            AkunEntity("1131001", "Piutang Dagang", 2), AkunEntity("1141001", "Persediaan Barang", 3),
            AkunEntity("2111001", "Hutang Dagang", 4), AkunEntity("2221021001", "Hutang PPN", 5), AkunEntity("3111001", "Modal Pemilik", 6),
            AkunEntity("4111001", "Penjualan", 7), AkunEntity("4112001", "Retur Penjualan", 7),
            AkunEntity("5111001", "HPP Barang Dagang", 8), AkunEntity("6111001", "Biaya Listrik", 9), AkunEntity("6112001", "Beban Sewa", 9),
        ),
        kategori = listOf(KategoriAkunEntity(1, "AKTIVA"), KategoriAkunEntity(2, "PASSIVA"), KategoriAkunEntity(3, "PENDAPATAN"), KategoriAkunEntity(4, "BIAYA")),
        group = listOf(GroupAkunEntity(1, 1, "Aktiva Lancar"), GroupAkunEntity(2, 2, "Kewajiban"), GroupAkunEntity(3, 2, "Ekuitas"),
            GroupAkunEntity(4, 3, "Pendapatan Usaha"), GroupAkunEntity(5, 4, "Beban")),
        header = listOf(HeaderAkunEntity(1, 1, "Kas & Bank"), HeaderAkunEntity(2, 1, "Piutang"), HeaderAkunEntity(3, 1, "Persediaan"),
            HeaderAkunEntity(4, 2, "Hutang Usaha"), HeaderAkunEntity(5, 2, "Hutang Pajak"), HeaderAkunEntity(6, 3, "Modal"),
            HeaderAkunEntity(7, 4, "Penjualan"), HeaderAkunEntity(8, 5, "Harga Pokok"), HeaderAkunEntity(9, 5, "Beban Operasional")),
    ),
)

/** Jalankan: argumen `dari sampai` (yyyy-MM-dd), bawaan tahun 2026. */
fun main(args: Array<String>) = runBlocking {
    // When arguments are missing, the period falls back to the whole sample year. Dates are passed
    // on unchanged as yyyy-MM-dd text. Today's date is passed as the print date, so the Identitas
    // sheet differs from run to run.
    val paket = muatPaketPajak(bukuContoh(), args.getOrElse(0) { "2026-01-01" }, args.getOrElse(1) { "2026-12-31" },
        tokoContoh, rupiah, LocalDate.now().toString())
    // The title is printed first, then the period label, and then each section as its own table.
    println(paket.judul)
    println(paket.masa)
    paket.bagian.forEach { b ->
        val semua = listOf(b.header) + b.rows + listOfNotNull(b.total)
        // Computes one width per column, up to the longest row; a cell that a row lacks counts as
        // length 0. For example, header [Kode, Pembeli] and row [C003, x] give widths [4, 7].
        val lebar = List(semua.maxOf { it.size }) { k -> semua.maxOf { it.getOrElse(k) { "" }.length } }
        // Pads each cell to its column width, joins the cells with " | ", appends the marker and
        // trims trailing spaces, so the padding after the last cell never shows.
        fun cetak(sel: List<String>, tanda: String = "") =
            println((sel.mapIndexed { k, s -> s.padEnd(lebar[k]) }.joinToString(" | ") + tanda).trimEnd())
        println("\n== ${b.judul} ==")
        cetak(b.header)
        // The style is looked up by row index. A missing or blank style prints no marker;
        // otherwise warn, for example, prints as "  [warn]".
        b.rows.forEachIndexed { i, r -> cetak(r, b.gaya.getOrElse(i) { "" }.let { if (it.isBlank()) "" else "  [$it]" }) }
        // The total is printed without a marker, and only when the section has one.
        b.total?.let { cetak(it) }
    }
}
