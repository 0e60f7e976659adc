package com.fentalin.client.internal

import kotlinx.serialization.json.Json

/**
 * The one Json used for the wire format, with the default settings
 */
internal object FentalinJson {
    val instance: Json = Json.Default
}
