/*
 * Runs the client once against a backend named on the command line: it logs three events, flushes
 * the rest and prints whether the raw payload was accepted.
 */
package com.fentalin.client

import com.fentalin.client.internal.EnrichedLogEvent
import kotlinx.coroutines.runBlocking

/**
 * Example run against a backend: `Example <serverUrl> <apiKey>`
 */
fun main(args: Array<String>) = runBlocking {
    // With batchSize 2, the second log call sends the first two events, and the third event waits
    // for flush.
    val client = FentalinClient(FentalinClientConfig(args[0], args[1], batchSize = 2, maxRetryCount = 1))
    val now = System.currentTimeMillis()
    client.log(EnrichedLogEvent(now, "app-1", eventName = "app_open", appName = "Example"))
    client.log(EnrichedLogEvent(now + 1, "app-1", userId = "user-7", eventName = "click", screenName = "home", appName = "Example"))
    client.log(EnrichedLogEvent(now + 2, "app-1", eventName = "purchase", eventProperties = "{\"sku\":\"A1\"}", appName = "Example"))
    client.flush()
    println(client.sendRawLog("""{"message":"raw payload","level":"info"}"""))
    client.close()
}
