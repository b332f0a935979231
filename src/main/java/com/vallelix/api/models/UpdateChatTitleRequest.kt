/*
 * Sends a chat eid under the JSON key EID, together with the new title.
 */
package com.vallelix.api.models

import com.google.gson.annotations.SerializedName

data class UpdateChatTitleRequest(@SerializedName("EID") val eid: String, val title: String)
