/*
 * Tests EventScheduler with an executor that runs each task on the calling thread, so results,
 * warnings and stored events are in place as soon as schedule returns. The push backend prefixes
 * payloads with push:, and the broken one always throws.
 */
package scheduling

import backend.EventBackend
import java.util.concurrent.Executor
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import persistence.EventStore
import persistence.ScheduleCallback
import transport.TransportEvent
import transport.TransportTarget

class EventSchedulerTest {
    private val warnings = mutableListOf<String>()
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { warnings += record.message }
        override fun flush() {}
        override fun close() {}
    }.also { EventScheduler.logger.addHandler(it) }

    private val results = mutableListOf<String?>()
    private val callback = ScheduleCallback { results += it?.message ?: "ok" }
    private val store = EventStore()
    private val backends = mapOf(
        "push" to object : EventBackend {
            override fun decorate(event: TransportEvent?) = TransportEvent("push:" + event?.payload)
        },
        "broken" to object : EventBackend {
            override fun decorate(event: TransportEvent?): TransportEvent? = throw IllegalStateException("boom")
        }
    )
    private val scheduler = EventScheduler(Executor { it.run() }, backends, store)

    @After
    fun tearDown() = EventScheduler.logger.removeHandler(handler)

    @Test
    fun eventForRegisteredBackendIsDecoratedAndStoredForItsTarget() {
        val target = TransportTarget("push")
        scheduler.schedule(target, TransportEvent("ride booked"), callback)
        assertEquals(listOf(TransportEvent("push:ride booked")), store.eventsFor(target))
        // Success logs nothing and reports "ok", the callback's text for a null error.
        assertEquals(emptyList<String>(), warnings)
        assertEquals(listOf("ok"), results)
    }

    @Test
    fun unknownBackendOrFailingDecorateIsOnlyLoggedAndNothingStored() {
        // An unknown backend is logged and reported to the callback with the same message. A
        // throwing decorate is logged with the prefix "Error scheduling event", while the callback
        // gets only the exception's own message.
        scheduler.schedule(TransportTarget("sms"), TransportEvent("x"), callback)
        scheduler.schedule(TransportTarget("broken"), TransportEvent("y"), callback)
        assertEquals(emptyList<TransportEvent>(), store.eventsFor(TransportTarget("sms")))
        assertEquals(emptyList<TransportEvent>(), store.eventsFor(TransportTarget("broken")))
        assertEquals(listOf("Transport backend 'sms' is not registered", "Error scheduling event boom"), warnings)
        assertEquals(listOf("Transport backend 'sms' is not registered", "boom"), results)
    }
}
