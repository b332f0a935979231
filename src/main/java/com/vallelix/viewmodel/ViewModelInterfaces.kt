package com.vallelix.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.vallelix.ui.event.EventObserver

/** Marker of host activities that hold a FragmentBridgeViewModel for their fragments. */
interface BridgeViewModel

interface ViewModelUiState<T> {
    fun observeUiState(owner: LifecycleOwner, observer: Observer<T>)
}

interface ViewModelUiEvents<E> {
    fun observeEvents(owner: LifecycleOwner, observer: EventObserver<E>)
}
