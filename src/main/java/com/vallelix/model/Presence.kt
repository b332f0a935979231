package com.vallelix.model

/** status: "online", "idle" or "offline"; lastOnline: ISO-8601 date. */
data class Presence(val status: String? = null, val lastOnline: String? = null)
