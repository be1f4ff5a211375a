/*
 * Customer master held in memory and exposed only as a flow that emits the constructor list once.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import snr.keikopos.db.entities.CustomerEntity

class CustomerRepository(customers: List<CustomerEntity> = emptyList()) {
    val customerFlow: Flow<List<CustomerEntity>> = flowOf(customers)
}
