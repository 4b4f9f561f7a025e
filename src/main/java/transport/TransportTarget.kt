package transport

/**
 * Where an event goes: the name of the backend registered for it.
 */
data class TransportTarget(val backendName: String)
