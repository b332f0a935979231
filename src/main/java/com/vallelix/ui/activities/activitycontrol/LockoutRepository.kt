/*
 * Holds one LockoutState in a BehaviorSubject, so a new observer gets the current value at once
 * and every change after it. Each setter copies the state with one field changed through update,
 * which is synchronized so setters on different threads cannot overwrite each other's change.
 */
package com.vallelix.ui.activities.activitycontrol

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject
import javax.inject.Singleton

/** The lockout state of the running process; reset when the app goes to the background. */
@Singleton
class LockoutRepository @Inject constructor() {

    private val state = BehaviorSubject.createDefault(LockoutState())

    /**
     * hide() exposes a read-only stream, so new states can only be pushed through this class's
     * setters.
     */
    fun observeLockout(): Observable<LockoutState> = state.hide()

    val pushState: LockoutState.PushState
        get() = state.value!!.pushState

    fun setActivityStatementAccepted(accepted: Boolean) = update { it.copy(isStatementAccepted = accepted) }

    fun setDailyUsageExceed(exceeded: Boolean) = update { it.copy(dailyUsageOver = exceeded) }

    fun setPushState(pushState: LockoutState.PushState) = update { it.copy(pushState = pushState) }

    fun reset() = update { LockoutState() }

    @Synchronized
    private fun update(change: (LockoutState) -> LockoutState) {
        state.onNext(change(state.value!!))
    }
}
