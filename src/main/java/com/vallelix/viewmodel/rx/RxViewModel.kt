package com.vallelix.viewmodel.rx

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.util.Logger
import com.vallelix.viewmodel.ViewModelUiState
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Posted actions go through the interactor; each result is reduced into the state on
 * computationScheduler, and the states reach the observers on uiScheduler. The stream starts on
 * the first post or observe, so subclasses may build their default state in a property initializer.
 * A subclass gives the default state either as `override val defaultState` or as
 * `override fun getDefaultState()`.
 */
abstract class RxViewModel<A, R, S>(
    private val interactor: Interactor<A, R>,
    uiScheduler: Scheduler,
    computationScheduler: Scheduler
) : ViewModel(), ViewModelUiState<S> {

    open val uiScheduler: Scheduler = uiScheduler
    open val computationScheduler: Scheduler = computationScheduler

    private val ui = uiScheduler
    private val computation = computationScheduler
    private val actions = PublishSubject.create<A>()
    private val state = MutableLiveData<S>()
    private var disposable: Disposable? = null

    @Suppress("INAPPLICABLE_JVM_NAME")
    @get:JvmName("defaultStateValue")
    open val defaultState: S
        get() = getDefaultState()

    open fun getDefaultState(): S = defaultState

    abstract fun stateReducer(): (S, R) -> S

    @Synchronized
    private fun start() {
        if (disposable != null) return
        val reducer = stateReducer()
        disposable = actions
            .compose(interactor.actionProcessor())
            .observeOn(computation)
            .scan(defaultState) { s, r -> reducer(s, r) }
            .distinctUntilChanged { a, b -> a === b }
            .observeOn(ui)
            .subscribe({ state.value = it }, { Logger.reportWarning("RxViewModel", it.message, it) })
    }

    protected fun postAction(action: A) {
        start()
        actions.onNext(action)
    }

    /** A new observer gets the current state under a fresh id, so it does not replay one-shots. */
    override fun observeUiState(owner: LifecycleOwner, observer: Observer<S>) {
        start()
        (state.value as? UiStateWithId)?.resetId()
        state.observe(owner, observer)
    }

    override fun onCleared() {
        disposable?.dispose()
    }
}
