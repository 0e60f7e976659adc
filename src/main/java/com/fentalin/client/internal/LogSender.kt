/*
 * Batches stored log events and posts them one at a time to the server's UI events endpoint. A
 * flush is triggered either by a background timer or by a size check. A flush reads all stored
 * logs, splits them into batches of config.batchSize and passes each to sendBatch, which retries
 * with exponential backoff and returns how many leading events got through. Only that count is
 * then removed from storage, so stored order must match send order. A mutex keeps the timer and
 * checkAndFlush from flushing at once.
 */
package com.fentalin.client.internal

import com.fentalin.client.FentalinClientConfig
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Handles HTTP transmission of logs to the Fentalin backend
 */
internal class LogSender(
    private val config: FentalinClientConfig,
    private val storage: LogStorage
) {
    private val httpClient = HttpClient {
        install(ContentNegotiation) {
            json(FentalinJson.instance)
        }
    }
    
    private var flushJob: Job? = null
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so startAutoFlush can launch
     * again later.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val flushMutex = Mutex()
    
    companion object {
        private const val API_KEY_HEADER = "X-API-Key"
    }
    
    /**
     * Starts the periodic auto-flush timer
     */
    fun startAutoFlush() {
        if (!LoggingController.shouldSendToServer()) return
        
        // Cancelling any earlier loop keeps at most one timer running if this is called twice.
        flushJob?.cancel()
        flushJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first flush happens one full interval after start.
                delay(config.flushIntervalMs)
                flush()
            }
        }
    }
    
    /**
     * Stops the periodic auto-flush timer
     */
    fun stopAutoFlush() {
        flushJob?.cancel()
        flushJob = null
    }
    
    /**
     * Flushes pending logs to the server
     */
    suspend fun flush() {
        flushMutex.withLock {
            if (!LoggingController.shouldSendToServer()) return
            
            val logs = storage.getStoredLogs()
            if (logs.isEmpty()) return
            
            // Send in batches
            val batches = logs.chunked(config.batchSize)
            var totalSent = 0
            
            for (batch in batches) {
                val sent = sendBatch(batch)
                totalSent += sent
                // A short count means the rest of this batch failed, and later batches are skipped
                // so the sent events stay a prefix of the stored list. Example: 120 logs with
                // batchSize 50 give batches of 50, 50 and 20; if the second returns 30, totalSent
                // is 80 and the loop stops.
                if (sent < batch.size) break // Stop if we failed to send
            }
            
            // Remove successfully sent logs
            if (totalSent > 0) {
                // Removes from the front by count, which relies on the sent events being the first
                // totalSent stored.
                storage.removeLogsByCount(totalSent)
            }
        }
    }
    
    /**
     * Checks if we should flush based on batch size
     */
    suspend fun checkAndFlush() {
        if (!LoggingController.shouldSendToServer()) return
        // This check runs outside the mutex; flush re-checks the enable flag under the lock.
        if (storage.getPendingCount() >= config.batchSize) {
            flush()
        }
    }
    
    /**
     * Sends a batch of logs with retry logic
     * @return Number of logs successfully sent
     */
    private suspend fun sendBatch(batch: List<EnrichedLogEvent>): Int {
        var retryCount = 0
        // Index of the first event not yet sent; retries resume from here
        var startIndex = 0
        
        // Allows maxRetryCount + 1 attempts in total.
        while (retryCount <= config.maxRetryCount) {
            try {
                for (i in startIndex until batch.size) {
                    val event = batch[i]
                    val response = httpClient.post("${config.getNormalizedServerUrl()}/v1/events/ui") {
                        header(API_KEY_HEADER, config.apiKey)
                        contentType(ContentType.Application.Json)
                        setBody(FentalinJson.instance.encodeToString(EnrichedLogEvent.serializer(), event))
                    }
                    
                    if (response.status.isSuccess()) {
                        LoggingController.logEventSent(event)
                        // Advancing startIndex after each success means a retry resends only
                        // events not yet accepted.
                        startIndex = i + 1
                    } else {
                        throw Exception("HTTP ${response.status}")
                    }
                }
                
                // All logs in batch sent successfully
                return batch.size
                
            } catch (e: Exception) {
                retryCount++
                LoggingController.logRetry(retryCount, config.maxRetryCount, e.message ?: "Unknown error")
                
                // No wait follows the last failed attempt, since the loop then ends.
                if (retryCount <= config.maxRetryCount) {
                    // Exponential backoff
                    val delayMs = (1000L * (1 shl (retryCount - 1))).coerceAtMost(30000L)
                    delay(delayMs)
                }
            }
        }
        
        // Failed after all retries
        return startIndex
    }
    
    /**
     * Sends a raw log payload
     */
    suspend fun sendRawLog(jsonPayload: String): Boolean {
        if (!LoggingController.shouldSendToServer()) return false
        
        return try {
            val response = httpClient.post("${config.getNormalizedServerUrl()}/v1/events/raw") {
                header(API_KEY_HEADER, config.apiKey)
                contentType(ContentType.Application.Json)
                setBody(jsonPayload)
            }
            // Non-success statuses return false and are logged rather than thrown.
            response.status.isSuccess().also {
                if (!it) LoggingController.logError("Raw log failed: HTTP ${response.status}")
            }
        } catch (e: Exception) {
            LoggingController.logError("Raw log failed", e)
            false
        }
    }
    
    /**
     * Closes the sender and releases resources
     */
    fun close() {
        // The timer job is cancelled first, then every coroutine in the scope, and last the HTTP
        // client they use.
        stopAutoFlush()
        scope.cancel()
        httpClient.close()
    }
}
