package backend

import transport.TransportEvent

/**
 * A transport backend, implemented and registered by name by the scheduler's caller.
 */
interface EventBackend {
    // Returns the event as this backend stores it.
    fun decorate(event: TransportEvent?): TransportEvent?
}
