/*
 * Item master row: code, name and an optional per-unit HPP.
 */
package snr.keikopos.db.entities

data class BarangEntity(val kode: String, val nama: String, val hpp: Double?)
