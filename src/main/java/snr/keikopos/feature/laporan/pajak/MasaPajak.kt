/*
 * Kind of tax period: yearly or monthly, as masaPajak classifies a range.
 */
package snr.keikopos.feature.laporan.pajak

enum class MasaPajak { TAHUNAN, BULANAN }
