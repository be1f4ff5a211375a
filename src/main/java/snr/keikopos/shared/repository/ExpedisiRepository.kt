/*
 * The class is open so that a subclass can override getAllList, as the tests do.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.entities.ExpedisiEntity

open class ExpedisiRepository(private val expedisi: List<ExpedisiEntity> = emptyList()) {
    open fun getAllList() = expedisi
}
