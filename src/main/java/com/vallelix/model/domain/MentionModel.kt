/*
 * Marks a mention as a start and length span with an eid; USER is the only type.
 */
package com.vallelix.model.domain

data class MentionModel(
    val start: Int,
    val length: Int,
    val eid: String,
    val type: Type
) {
    enum class Type(val type: String) {
        USER("user")
    }
}
