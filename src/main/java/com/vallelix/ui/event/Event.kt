package com.vallelix.ui.event

import androidx.lifecycle.Observer

/** Marker of one-time events that LiveData view models post. */
interface UiEvents

/** Wraps an event so that it is handled once even if LiveData delivers it again. */
class Event<out T>(private val content: T) {
    private var handled = false

    @Synchronized
    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>> {
    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let(onEventUnhandledContent)
    }
}
