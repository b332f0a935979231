/*
 * Declares the poll detail screen's own action, which loads one poll by network and poll eid.
 */
package com.vallelix.viewmodel.polls

import com.vallelix.viewmodel.rx.Action

sealed class PollAction : Action {
    data class LoadPollData(val networkEid: String, val pollEid: String) : PollAction()
}
