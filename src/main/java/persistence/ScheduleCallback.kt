package persistence

/**
 * Accepted by EventScheduler.schedule.
 */
interface ScheduleCallback
