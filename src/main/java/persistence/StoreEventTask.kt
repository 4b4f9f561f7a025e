package persistence

import scheduling.EventScheduler
import transport.TransportEvent
import transport.TransportTarget

/**
 * Stores the decorated event for its target; run under the store's guard.
 */
class StoreEventTask(
    private val scheduler: EventScheduler,
    private val target: TransportTarget,
    private val event: TransportEvent?
) : Runnable {
    override fun run() = scheduler.guard.store(target, event)
}
