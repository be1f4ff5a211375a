/*
 * Expedition master row that maps an id to a display name.
 */
package snr.keikopos.db.entities

data class ExpedisiEntity(val id: String, val nama: String)
