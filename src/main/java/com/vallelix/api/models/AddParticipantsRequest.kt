/*
 * Request body that sends the given ApiObjects as its single participants field.
 */
package com.vallelix.api.models

import com.vallelix.model.ApiObject

data class AddParticipantsRequest(
    val participants: Collection<ApiObject>
)
