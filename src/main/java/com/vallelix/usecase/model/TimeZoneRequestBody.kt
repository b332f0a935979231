/*
 * Wraps a single time zone string as a request body.
 */
package com.vallelix.usecase.model

data class TimeZoneRequestBody(
    val timezone: String
)
