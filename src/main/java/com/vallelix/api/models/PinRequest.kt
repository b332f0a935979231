package com.vallelix.api.models

/** until: ISO-8601 date with offset; null pins without end. */
data class PinRequest(val messageEid: String, val userEid: String, val until: String? = null)
