package com.fentalin.client

/**
 * Settings of a [FentalinClient]: where and how stored events are sent
 */
data class FentalinClientConfig(
    val serverUrl: String,
    val apiKey: String,
    val batchSize: Int = 10,
    val flushIntervalMs: Long = 30_000L,
    val maxRetryCount: Int = 3,
    val sendToServer: Boolean = true
) {
    /**
     * Returns the server URL without trailing slashes
     */
    fun getNormalizedServerUrl(): String = serverUrl.trimEnd('/')
}
