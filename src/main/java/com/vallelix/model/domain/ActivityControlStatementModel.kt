/*
 * Immutable pairing of a statement's name with its URL.
 */
package com.vallelix.model.domain

data class ActivityControlStatementModel(
    val name: String,
    val url: String
)
