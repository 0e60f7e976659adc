package com.fentalin.client.internal

import com.fentalin.client.FentalinClientConfig
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Answers whether to send, and writes the library's own log through java.util.logging
 */
internal object LoggingController {
    private val logger = Logger.getLogger("com.fentalin.client")

    /** The config the client was started with */
    @Volatile
    var config: FentalinClientConfig? = null

    /**
     * Returns the sendToServer switch of the client's config
     */
    fun shouldSendToServer(): Boolean = config?.sendToServer ?: false

    /**
     * Logs an event that the server accepted
     */
    fun logEventSent(event: EnrichedLogEvent) = logger.fine("Event sent: ${event.eventName}")

    /**
     * Logs a failed attempt
     */
    fun logRetry(retryCount: Int, maxRetryCount: Int, message: String) =
        logger.warning("Send attempt $retryCount failed (max retries $maxRetryCount): $message")

    /**
     * Logs an error
     */
    fun logError(message: String, exception: Throwable? = null) = logger.log(Level.SEVERE, message, exception)
}
