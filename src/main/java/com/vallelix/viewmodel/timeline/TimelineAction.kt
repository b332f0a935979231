/*
 * Defines every action the timeline view model can post: loading, paging, subscribing to a
 * message, opening compose and loading compose options. Each carries the network eid, and all
 * except Subscribe also take optional group and user eids and derive containerEid from them.
 */
package com.vallelix.viewmodel.timeline

import com.vallelix.model.domain.MessageModel
import com.vallelix.viewmodel.rx.Action
import java.util.Date

sealed class TimelineAction : Action {
    /**
     * As a data class, two LoadData actions with the same three eids are equal.
     */
    data class LoadData(
        val networkEid: String,
        val groupEid: String?,
        val userEid: String?
    ) : TimelineAction() {
        // A user timeline takes precedence over a group, which takes precedence over the network
        val containerEid = userEid ?: groupEid ?: networkEid
    }

    class LoadMore(
        val networkEid: String,
        val groupEid: String?,
        val userEid: String?,
        val loadBeforeDate: Date?
    ) : TimelineAction() {
        /**
         * With userEid null and groupEid "g1", containerEid is "g1". If both are null, it is the
         * network eid.
         */
        val containerEid = userEid ?: groupEid ?: networkEid
    }

    class Subscribe(
        val networkEid: String,
        val messageEid: String,
        val subscribe: Boolean
    ) : TimelineAction()

    class OpenComposeScreen(
        val messageType: MessageModel.Type,
        val networkEid: String,
        val groupEid: String?,
        val userEid: String?
    ) : TimelineAction() {
        val containerEid = userEid ?: groupEid ?: networkEid
    }

    data class LoadComposeOptions(
        val networkEid: String,
        val groupEid: String?,
        val userEid: String?
    ) : TimelineAction() {
        val containerEid = userEid ?: groupEid ?: networkEid
    }
}
