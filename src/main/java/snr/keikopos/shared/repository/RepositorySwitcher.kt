/*
 * Bundles the in-memory data sources and builds the accounting report repository from the journal
 * and the chart of accounts.
 */
package snr.keikopos.shared.repository

/**
 * Pintu aplikasi ke datanya. Tiap repository menyimpan barisnya di memori, diserahkan lewat
 * konstruktor; repository yang tidak diisi kosong.
 */
class RepositorySwitcher(
    val sumberDataLaporan: SumberDataLaporan = SumberDataLaporan(),
    val sumberDataMutasiStok: SumberDataMutasiStok = SumberDataMutasiStok(),
    val sumberDataProduksi: SumberDataProduksi = SumberDataProduksi(),
    val jurnalRepository: JurnalRepository = JurnalRepository(),
    val customerRepository: CustomerRepository = CustomerRepository(),
    val barangRepository: BarangRepository = BarangRepository(),
    val expedisiRepository: ExpedisiRepository = ExpedisiRepository(),
    private val coaRepository: CoARepository = CoARepository(),
) {
    /**
     * Created once at construction from the same journal and CoA instances, so its reports read
     * exactly the rows passed in.
     */
    private val laporanAkuntansiRepository = LaporanAkuntansiRepository(jurnalRepository, coaRepository)

    /**
     * The CoA is private, and this getter is how callers reuse it; the tests use it to give a
     * small book the sample chart of accounts.
     */
    fun getCoARepository(): CoARepository = coaRepository

    fun getLaporanAkuntansiRepository(): LaporanAkuntansiRepository = laporanAkuntansiRepository
}
