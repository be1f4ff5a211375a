package snr.keikopos.feature.laporan.pajak

import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.NeracaItem

// Helpers for the tax package: the tax sections for profit and loss and balance
// sheet data, the classification of sales notes by payment type, tax rate notes,
// the period check for production costs, and sort keys for sales method rows.

private fun labaRugiBagian(lr: LabaRugiData, fmt: (Double) -> String): BagianPajak =
    bagianLabaRugi(lr, fmt)

private fun neracaBagian(items: List<NeracaItem>, fmt: (Double) -> String): BagianPajak =
    bagianNeraca(items, fmt)

/**
 * Null counts as zero, and 0.01 absorbs rounding residue.
 */
private fun muatPaketPajakNotaTunai(h: JualHeadEntity): Boolean =
    (h.nonTunai ?: 0.0) <= 0.01 && (h.sisa ?: 0.0) <= 0.01

private fun muatPaketPajakNotaKredit(h: JualHeadEntity): Boolean = (h.sisa ?: 0.0) > 0.01

/**
 * Together with the cash and credit checks, every note falls into exactly one class: any remaining
 * balance makes it credit, even when it was partly paid non-cash.
 */
private fun muatPaketPajakNotaNonTunai(h: JualHeadEntity): Boolean =
    !muatPaketPajakNotaKredit(h) && (h.nonTunai ?: 0.0) > 0.01

private fun muatPaketPajakCatatanTarif(daftar: List<Double>): List<String> {
    // Zero rates and duplicates are dropped, so [11.0, 12.0, 11.0] gives one note listing "11.0%,
    // 12.0%".
    val tarif = daftar.filter { it > 0.001 }.distinct().sorted()
    return if (tarif.size > 1) listOf(
        "Tarif PPN campur pada periode ini: " +
            "${tarif.joinToString(", ") { "$it%" }} — isi 1111 AB per tarif; " +
            "nota lama tidak boleh diubah tarifnya"
    ) else emptyList()
}

// A missing or blank date counts as inside the period.
private fun biayaProduksiDalamPeriode(awal: String, akhir: String, t: String?): Boolean {
    // Only the first ten characters are compared as text, so awal and akhir must use the same
    // sortable format; both bounds are inclusive.
    val teks = (t ?: "").take(10)
    return teks.isBlank() || teks >= awal && teks <= akhir
}

private fun muatPaketPajakKeyMetode(it: BarisPenjualanMetode) = it.metode

private fun muatPaketPajakKeyBank(it: BarisPenjualanMetode) = it.bank
