/*
 * Customer master row; npwp defaults to null when not given.
 */
package snr.keikopos.db.entities

data class CustomerEntity(val kode: String, val nama: String, val npwp: String? = null)
