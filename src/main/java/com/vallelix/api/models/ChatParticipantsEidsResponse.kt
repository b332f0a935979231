/*
 * Wraps a list of ApiObject entries read from the JSON key eids.
 */
package com.vallelix.api.models

import com.vallelix.model.ApiObject

data class ChatParticipantsEidsResponse(val eids: List<ApiObject>)
