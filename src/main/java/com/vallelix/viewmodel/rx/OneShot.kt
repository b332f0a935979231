package com.vallelix.viewmodel.rx

import com.vallelix.ui.state.UiStateWithId

/**
 * A value to act on once. The first state (by id) that reads it owns it and keeps getting it;
 * any other state, such as a copy or the same state after resetId, gets null.
 */
class OneShot<out T>(private val value: T?) {
    private var ownerId: Any? = null

    @Synchronized
    operator fun get(state: UiStateWithId): T? {
        if (value == null) return null
        if (ownerId == null) ownerId = state.id
        return if (ownerId == state.id) value else null
    }

    companion object {
        fun <T> empty(): OneShot<T> = OneShot(null)
    }
}
