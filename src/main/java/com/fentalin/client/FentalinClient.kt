package com.fentalin.client

import com.fentalin.client.internal.EnrichedLogEvent
import com.fentalin.client.internal.LogSender
import com.fentalin.client.internal.LogStorage
import com.fentalin.client.internal.LoggingController

/**
 * Entry point of the library: stores logged events and sends them to the Fentalin backend
 */
class FentalinClient(config: FentalinClientConfig) {
    private val storage = LogStorage()
    private val sender = LogSender(config, storage)

    init {
        LoggingController.config = config
        sender.startAutoFlush()
    }

    /**
     * Stores an event and flushes once a batch is full
     */
    suspend fun log(event: EnrichedLogEvent) {
        storage.storeLog(event)
        sender.checkAndFlush()
    }

    /**
     * Sends all pending events now
     */
    suspend fun flush() = sender.flush()

    /**
     * Sends a raw JSON payload
     * @return true when the server accepted it
     */
    suspend fun sendRawLog(jsonPayload: String): Boolean = sender.sendRawLog(jsonPayload)

    /**
     * Stops the auto-flush and releases resources
     */
    fun close() = sender.close()
}
