package com.vallelix.ui.state

import java.util.concurrent.atomic.AtomicLong

/** Marker of the states that LiveData view models post. */
interface UiState

/** A screen that renders states of type S (it observes them as an Observer<S>). */
@Suppress("unused")
interface UiStateRender<S>

/** A state with an identity, used by OneShot to hand a value to one state only. */
interface UiStateWithId {
    val id: Long
    fun resetId()
}

/** Gives each instance (and each data-class copy) its own id. */
class UiStateWithIdDelegate : UiStateWithId {
    @Volatile
    override var id: Long = nextId.incrementAndGet()
        private set

    override fun resetId() {
        id = nextId.incrementAndGet()
    }

    private companion object {
        val nextId = AtomicLong()
    }
}
