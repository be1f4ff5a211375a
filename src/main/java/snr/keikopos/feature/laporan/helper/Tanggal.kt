package snr.keikopos.feature.laporan.helper

import java.time.LocalDate
import java.time.ZoneId

/** Tanggal "yyyy-MM-dd" → epoch millis pukul 00:00 waktu lokal. */
fun toEpochMillis(tanggal: String): Long =
    LocalDate.parse(tanggal).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
