/*
 * Describes one tab of a users list by pairing a users collection type with a display name and,
 * for collections tied to a single message, that message's eid as parent. The companion builders
 * fix the type for each kind of tab. Network and organization tabs have no parent, while news
 * reader and task assignee tabs carry the message eid they are given. Only the name is mutable, so
 * a tab's label can change after creation while its type and parent stay fixed.
 */
package com.vallelix.ui.activities.users

import com.vallelix.usecase.GetUsersUseCase.UsersCollectionType

/**
 * parentEid is null for network and organization tabs, and may also be null when a caller passes
 * no message eid.
 */
class TabDescriptor(
    val collectionType: UsersCollectionType,
    var name: String,
    val parentEid: String?,
) {

    companion object {
        @JvmStatic
        fun ofNetwork(name: String) =
            TabDescriptor(
                collectionType = UsersCollectionType.NETWORK,
                name = name,
                parentEid = null,
            )

        /**
         * Organization tabs map to BUSINESS_UNIT and, like network tabs, have no parent.
         */
        @JvmStatic
        fun ofOrganization(name: String) =
            TabDescriptor(
                collectionType = UsersCollectionType.BUSINESS_UNIT,
                name = name,
                parentEid = null,
            )

        /**
         * The four news builders differ only in collection type: readers, non-readers,
         * acknowledgers and non-acknowledgers of the message given by messageEid.
         */
        @JvmStatic
        fun ofReadersWhoRead(name: String, messageEid: String?) =
            TabDescriptor(
                collectionType = UsersCollectionType.NEWS_READERS,
                name = name,
                parentEid = messageEid,
            )

        @JvmStatic
        fun ofReadersWhoHaveNotRead(name: String, messageEid: String?) =
            TabDescriptor(
                collectionType = UsersCollectionType.NEWS_NON_READERS,
                name = name,
                parentEid = messageEid,
            )

        @JvmStatic
        fun ofReadersWhoAcknowledged(name: String, messageEid: String?) =
            TabDescriptor(
                collectionType = UsersCollectionType.NEWS_ACKNOWLEDGERS,
                name = name,
                parentEid = messageEid,
            )

        @JvmStatic
        fun ofReadersWhoHaveNotAcknowledged(name: String, messageEid: String?) =
            TabDescriptor(
                collectionType = UsersCollectionType.NEWS_NON_ACKNOWLEDGERS,
                name = name,
                parentEid = messageEid,
            )

        /**
         * Task tabs split a message's assignees by completion, with the same messageEid as parent.
         */
        @JvmStatic
        fun ofAssigneesCompleted(name: String, messageEid: String?) =
            TabDescriptor(
                collectionType = UsersCollectionType.TASK_COMPLETED,
                name = name,
                parentEid = messageEid,
            )

        @JvmStatic
        fun ofAssigneesNotCompleted(name: String, messageEid: String?) =
            TabDescriptor(
                collectionType = UsersCollectionType.TASK_NOT_COMPLETED,
                name = name,
                parentEid = messageEid,
            )
    }
}
