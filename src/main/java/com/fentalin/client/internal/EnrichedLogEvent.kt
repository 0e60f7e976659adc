/*
 * Holds one analytics log record as an immutable, serializable value with app context, the event
 * itself, device and locale details, log metadata and session data. Only timestamp, appUid,
 * eventName and appName must be supplied; every other field can be left out.
 */
package com.fentalin.client.internal

import kotlinx.serialization.Serializable

/**
 * Annotated for kotlinx.serialization so a format can encode it. When logCategory is not given it
 * becomes "ui". eventProperties is a single string, so any structured properties must already be
 * turned into text. As a data class, its equality and copy cover every field.
 */
@Serializable
data class EnrichedLogEvent(
    // App Context
    val timestamp: Long,
    val appUid: String,
    val userId: String? = null,

    // Event Of Interest (EOI)
    val eventName: String,
    val screenName: String? = null,
    val eventType: String? = null,
    val eventAction: String? = null,
    val componentName: String? = null,
    val objectName: String? = null,
    val objectId: String? = null,
    val objectPosition: String? = null,
    val eventProperties: String? = null,

    // Device
    val operatingSystem: String? = null,
    val deviceModel: String? = null,

    // App Version
    val appVersionName: String? = null,
    val appVersionCode: String? = null,

    // Language
    val systemLanguage: String? = null,

    // Time zone
    val timezone: String? = null,

    // Device Screen Resolution
    val screenResolution: String? = null,

    // log metadata
    val appName: String,
    val logCategory: String = "ui",
    val platformName: String? = null,
    val environment: String? = null,

    // session management
    val sessionId: String? = null,
    val sessionSequenceNumber: Int? = null
)
