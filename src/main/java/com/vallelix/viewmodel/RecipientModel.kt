/*
 * Holds one recipient's identifiers, names and single-recipient flag.
 */
package com.vallelix.viewmodel

data class RecipientModel(
    val eid: String,
    val type: String,
    val name: String?,
    val parentName: String?,
    val isSingleRecipient: Boolean
)
