package snr.keikopos.shared.pajak

/**
 * Nilai penjualan satu nota tanpa PPN: total + charge, dikurangi PPN bila harga
 * sudah termasuk PPN ("INCLUDED"); "EXCLUDED" tidak dikurangi.
 */
fun nilaiPenjualanNota(total: Double, charge: Double, ppnAmount: Double, tipePpn: String = "EXCLUDED"): Double {
    val bruto = total + charge
    return if (tipePpn.equals("INCLUDED", ignoreCase = true)) bruto - ppnAmount else bruto
}

/** Akun harga pokok (HPP), dikenali dari nama akun atau nama kategorinya. */
fun apakahAkunHpp(kodeAkun: String, nama: String, kategori: String?): Boolean =
    listOf(nama, kategori.orEmpty()).any { teks ->
        teks.contains("HPP", ignoreCase = true) || teks.contains("Harga Pokok", ignoreCase = true)
    }
