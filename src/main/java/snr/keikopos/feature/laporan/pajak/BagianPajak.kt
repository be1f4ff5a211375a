package snr.keikopos.feature.laporan.pajak

/** Satu sheet paket pajak; `gaya` menandai tiap baris ("", "total", "section", "warn"). */
data class BagianPajak(
    val judul: String,
    val header: List<String>,
    val rows: List<List<String>>,
    val total: List<String>? = null,
    val gaya: List<String> = emptyList(),
)
