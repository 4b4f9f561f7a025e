package persistence

/**
 * Accepted by EventScheduler.schedule, and told once whether the event was stored: null on
 * success, else the failure.
 */
fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
