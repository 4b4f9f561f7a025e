/*
 * Queues each event on the executor as a TaskRunner carrying this scheduler, target, callback and
 * event; StoreEventTask reaches the store through the public guard.
 */
package scheduling

import app.task.TaskRunner
import backend.EventBackend
import java.util.concurrent.Executor
import java.util.logging.Logger
import persistence.EventStore
import persistence.ScheduleCallback
import transport.TransportEvent
import transport.TransportTarget

/**
 * Schedules events on the executor: each is decorated by its target's backend and stored.
 */
class EventScheduler(
    private val executor: Executor,
    val backendRegistry: Map<String, EventBackend>,
    val guard: EventStore
) {
    /**
     * With a direct executor, as in the tests, all the work is done before schedule returns.
     */
    fun schedule(target: TransportTarget, event: TransportEvent?, callback: ScheduleCallback?) {
        executor.execute(TaskRunner(this, target, callback, event))
    }

    companion object {
        val logger: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
