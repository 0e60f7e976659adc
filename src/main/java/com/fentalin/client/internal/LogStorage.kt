package com.fentalin.client.internal

/**
 * Keeps events in memory, oldest first, until they are sent
 */
internal class LogStorage {
    private val logs = mutableListOf<EnrichedLogEvent>()

    /**
     * Stores an event at the end
     */
    fun storeLog(event: EnrichedLogEvent) = synchronized(logs) { logs.add(event) }

    /**
     * Returns a copy of the stored events, oldest first
     */
    fun getStoredLogs(): List<EnrichedLogEvent> = synchronized(logs) { logs.toList() }

    /**
     * Returns how many events are stored
     */
    fun getPendingCount(): Int = synchronized(logs) { logs.size }

    /**
     * Drops the [count] oldest events
     */
    fun removeLogsByCount(count: Int) = synchronized(logs) { logs.subList(0, count).clear() }
}
