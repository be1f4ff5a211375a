package snr.keikopos.models

/** Identitas usaha; PKP bila `pkp == 1`, `ppnVal` tarif PPN dalam persen. */
data class PerusahaanModel(
    val naPer: String,
    val npwp: String,
    val alamat: String,
    val tlp: String,
    val pkp: Int,
    val ppnVal: Double,
)
