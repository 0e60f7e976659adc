package com.fentalin.client

import com.fentalin.client.internal.EnrichedLogEvent
import com.fentalin.client.internal.LogSender
import com.fentalin.client.internal.LogStorage
import com.fentalin.client.internal.LoggingController
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import stubs.FentalinServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FentalinClientTest {
    /**
     * Port 0 lets the system pick a free port, and only the key "key" is accepted.
     */
    private val server = FentalinServer(0, "key")

    @AfterTest
    fun stopServer() = server.stop()

    private fun event(n: Int) = EnrichedLogEvent(n.toLong(), "app", eventName = "e$n", appName = "test")

    /**
     * The trailing slash checks that paths still come out as exactly /v1/events/ui, and the retry
     * count is fixed at 1.
     */
    private fun config(key: String = "key", batchSize: Int = 2, flushIntervalMs: Long = 60_000, send: Boolean = true) =
        FentalinClientConfig(server.url + "/", key, batchSize, flushIntervalMs, 1, send)

    /** Stores three events and flushes them through a LogSender, as FentalinClient joins them */
    private fun flushThree(config: FentalinClientConfig) = LogStorage().also { storage ->
        LoggingController.config = config
        (1..3).forEach { storage.storeLog(event(it)) }
        runBlocking { LogSender(config, storage).flush() }
    }

    @Test
    fun sendsFullBatchesAtOnceAndTheRestOnFlush() = runBlocking {
        val client = FentalinClient(config())
        client.log(event(1))
        client.log(event(2).copy(userId = "u"))
        // The second log fills the batch of 2, so both events go out at once, one request each.
        assertEquals(2, server.requests.size)
        client.log(event(3))
        client.flush()
        // The second flush finds nothing pending, so each of e1, e2 and e3 appears exactly once.
        client.flush()
        assertEquals(listOf("e1", "e2", "e3"), server.requests.map { Regex("\"e\\d\"").find(it.body)!!.value.trim('"') })
        assertTrue(server.requests.all { it.path == "/v1/events/ui" && it.apiKey == "key" && it.status == 200 })
        // Fields left unset do not appear in the body.
        assertEquals("""{"timestamp":2,"appUid":"app","userId":"u","eventName":"e2","appName":"test"}""", server.requests[1].body)
        client.close()
    }

    @Test
    fun autoFlushSendsUntilClosed() = runBlocking {
        val client = FentalinClient(config(batchSize = 10, flushIntervalMs = 100))
        client.log(event(1))
        delay(1000)
        // With a 100 ms interval, the timer alone sends the single event.
        assertEquals(1, server.requests.size)
        client.close()
        // After close, the timer no longer sends stored events.
        client.log(event(2))
        delay(300)
        assertEquals(1, server.requests.size)
    }

    @Test
    fun refusedBatchIsRetriedThenKept() {
        val storage = flushThree(config(key = "wrong"))
        // With maxRetryCount 1 there are two refused attempts, and all three events stay stored.
        assertEquals(listOf(401, 401), server.requests.map { it.status })
        assertEquals(3, storage.getPendingCount())
    }

    @Test
    fun rawPayloadReportsTheAnswer() = runBlocking {
        assertTrue(FentalinClient(config()).sendRawLog("""{"a":1}"""))
        assertFalse(FentalinClient(config(key = "wrong")).sendRawLog("""{"a":1}"""))
        assertEquals("/v1/events/raw", server.requests.last().path)
    }

    @Test
    fun nothingIsSentWhenSwitchedOff() = runBlocking {
        val storage = flushThree(config(send = false))
        // With sendToServer false, neither flush nor sendRawLog reaches the server.
        assertFalse(FentalinClient(config(send = false)).sendRawLog("{}"))
        assertEquals(0, server.requests.size)
        assertEquals(3, storage.getPendingCount())
    }
}
