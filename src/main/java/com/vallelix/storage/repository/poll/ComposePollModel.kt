/*
 * A poll draft in which only eid is required and the other fields default to empty.
 */
package com.vallelix.storage.repository.poll

import com.vallelix.model.domain.RecipientGroupModel

data class ComposePollModel(
    val eid: String,
    val recipient: RecipientGroupModel? = null,
    val title: String = "",
    val body: String? = null,
)
