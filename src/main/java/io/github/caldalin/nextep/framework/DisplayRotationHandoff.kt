package io.github.caldalin.nextep.framework

/**
 * Holds at most one pending handoff; starting a new one replaces the old, so stale generations no
 * longer match in ticket or complete.
 */
class DisplayRotationHandoff {
    data class Ticket(
        val generation: Long,
        val rotation: Int,
        val tasks: Set<Int>,
        val until: Long
    )

    private var nextGeneration = 0L
    private var pending: Ticket? = null

    /**
     * Starts a new rotation handoff, replacing any pending one.
     * @param rotation The display rotation.
     * @param tasks Set of task identifiers to be held with this handoff.
     * @param now Current timestamp.
     * @return Ticket with an incremented generation number, held until 1500 ms after [now].
     */
    @Synchronized
    fun begin(rotation: Int, tasks: Set<Int>, now: Long): Ticket {
        nextGeneration += 1
        // The task set is copied so later changes by the caller don't alter the held tasks; e.g.
        // now=1000 gives until=2500.
        return Ticket(nextGeneration, rotation, tasks.toSet(), now + 1500L).also { pending = it }
    }

    /**
     * Gets the current pending handoff ticket for the given generation.
     * @param generation The generation number of the ticket.
     * @return The pending ticket if it matches the provided generation, otherwise null.
     */
    @Synchronized
    fun ticket(generation: Long): Ticket? = pending?.takeIf { it.generation == generation }

    /**
     * Checks if a task is currently held by the pending handoff.
     * @param taskId The identifier of the task to check.
     * @param now The current timestamp.
     * @return True if the task is part of the pending handoff and the hold period has not passed, otherwise false.
     */
    @Synchronized
    fun holds(taskId: Int, now: Long): Boolean {
        val current = pending
        // The bound is exclusive: at now equal to until the task is no longer held, though the
        // ticket stays pending until completed.
        return current != null && now < current.until && taskId in current.tasks
    }

    /**
     * Completes the given rotation handoff.
     * @param generation The generation number of the handoff to complete.
     */
    @Synchronized
    fun complete(generation: Long) {
        // A stale generation is ignored, so finishing an older handoff cannot clear a newer one.
        if (pending?.generation == generation) pending = null
    }
}
