/*
 * One balance-sheet account with its category, group and header names.
 */
package snr.keikopos.shared.repository

data class NeracaItem(
    val namaCategory: String,
    val namaGroup: String,
    val namaHeader: String,
    val kodeAkun: String,
    val namaAkun: String,
    val saldo: Double,
)
