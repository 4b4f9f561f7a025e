package persistence

import transport.TransportEvent
import transport.TransportTarget

/**
 * Keeps the stored events of each target. Writes happen inside runGuarded, under the store's lock.
 */
class EventStore {
    private val lock = Any()
    private val events = mutableMapOf<TransportTarget, MutableList<TransportEvent?>>()

    fun runGuarded(task: Runnable) = synchronized(lock) { task.run() }

    fun store(target: TransportTarget, event: TransportEvent?) {
        events.getOrPut(target) { mutableListOf() }.add(event)
    }

    fun eventsFor(target: TransportTarget): List<TransportEvent?> = synchronized(lock) { events[target].orEmpty().toList() }
}
