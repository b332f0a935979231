/*
 * Requests loading an event by network and message ids, with an audience limit.
 */
package com.vallelix.viewmodel.events

import com.vallelix.viewmodel.rx.Action

sealed class EventItemAction : Action {
    data class LoadData(val networkEid: String, val messageEid: String, val audienceSize: Int) : EventItemAction()
}
