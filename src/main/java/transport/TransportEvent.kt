package transport

/**
 * One event to schedule, with its payload.
 */
data class TransportEvent(val payload: String)
