package com.vallelix.model

/** The message types the user may post in a timeline: "update", "news", "poll", "event". */
data class PostableTypes(val messageTypes: List<String> = emptyList())
