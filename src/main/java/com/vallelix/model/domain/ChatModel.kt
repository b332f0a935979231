/*
 * Holds a chat's timestamps, unread count and participants, with details marking it single or
 * group.
 */
package com.vallelix.model.domain

import java.util.Date

data class ChatModel(
    val eid: String,
    val started: Date,
    val lastUpdated: Date,
    val numUnreadMessages: Int,
    val details: ChatDetails,
    val participants: List<UserModel>
) {
    sealed class ChatDetails {
        object Single : ChatDetails()
        /**
         * A group's title may be null, but its icon thumbnail URL may not.
         */
        data class Group(val title: String?, val iconThumbnailUrl: String, val numParticipants: Int) :
            ChatDetails()
    }
}
