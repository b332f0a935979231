/*
 * Defines the actions for cancelling, reinstating or answering an event, each carrying the network
 * and event identifiers the interactor delegate needs to run it.
 */
package com.vallelix.viewmodel.delegates.event

import com.vallelix.model.domain.HasEventModel
import com.vallelix.viewmodel.rx.Action

sealed class EventAction : Action {
    class CancelEvent(val networkEid: String, val eventEid: String) : EventAction()
    class ReinstateEvent(val networkEid: String, val eventEid: String) : EventAction()
    class ChangeEventStatus(
        val networkEid: String,
        val eventEid: String,
        val status: HasEventModel.EventResponse
    ) : EventAction()
}
