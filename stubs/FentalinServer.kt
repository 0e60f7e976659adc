// Stand-in for the Fentalin backend, for the example run and the tests: not the real server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Answers POSTs to /v1/events/ui and /v1/events/raw on 127.0.0.1, checking the key and the body
 */
class FentalinServer(port: Int, private val apiKey: String) {
    /** A request the server answered */
    data class Request(val path: String, val apiKey: String?, val body: String, val status: Int)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Every answered request, in order */
    val requests = CopyOnWriteArrayList<Request>()

    /** Where the server listens */
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/events/ui") { answer(it, listOf("timestamp", "appUid", "eventName", "appName")) }
        server.createContext("/v1/events/raw") { answer(it, emptyList()) }
        server.start()
    }

    private fun answer(exchange: HttpExchange, required: List<String>) {
        val key = exchange.requestHeaders.getFirst("X-API-Key")
        val body = exchange.requestBody.readBytes().decodeToString()
        val json = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()
        val status = when {
            key != apiKey -> 401
            json == null || required.any { it !in json } -> 400
            else -> 200
        }
        requests += Request(exchange.requestURI.path, key, body, status)
        println("$status ${exchange.requestURI.path} $body")
        exchange.sendResponseHeaders(status, -1)
        exchange.close()
    }

    /** Stops the server */
    fun stop() = server.stop(0)
}

/** Starts the stand-in: `main(port, apiKey)` */
fun main(args: Array<String>) {
    val server = FentalinServer(args[0].toInt(), args[1])
    println("Stand-in backend at ${server.url}")
}
