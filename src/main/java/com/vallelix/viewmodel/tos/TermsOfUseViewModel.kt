/*
 * Publishes the name of the terms a user must accept through a LiveData UI state. When init gets a
 * name it publishes it at once. Otherwise it sets Loading, runs the blocking service call on the
 * IO scheduler and posts the answer on the UI scheduler. The one disposable stops a second fetch
 * from starting while one is running, and it is disposed when the view model is cleared.
 */
package com.vallelix.viewmodel.tos

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.tos.TermsOfUseUiState
import com.vallelix.util.Logger
import com.vallelix.viewmodel.ViewModelUiState
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject

/** Names the terms the user has to accept, fetching the current terms when no name is given. */
class TermsOfUseViewModel @Inject constructor(
    private val vallelixService: VallelixService,
    @IoScheduler private val ioScheduler: Scheduler,
    @UiScheduler private val uiScheduler: Scheduler
) : ViewModel(), ViewModelUiState<UiState> {
    private val uiState = MutableLiveData<UiState>()
    private var disposable: Disposable? = null

    fun init(networkEid: String, termsName: String?) {
        if (termsName != null) {
            uiState.value = TermsOfUseUiState.NameLoaded(termsName)
            return
        }
        // Only the fetch path is deduplicated. A non-null disposable means a fetch is still
        // running or has already succeeded.
        if (disposable != null) return
        uiState.value = TermsOfUseUiState.Loading
        // Maybe.fromCallable completes empty when the body or its name is null, so no NameLoaded
        // is posted in that case.
        disposable = Maybe.fromCallable<String> { vallelixService.getCurrentTerms(networkEid).execute().body()?.name }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe(
                { uiState.value = TermsOfUseUiState.NameLoaded(it) },
                {
                    Logger.reportWarning(TAG, it.message, it)
                    // Clearing the disposable after an error or an empty result lets a later init
                    // try again. After a success it stays set, so a later init without a name does
                    // not fetch again.
                    disposable = null
                },
                { disposable = null }
            )
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) = uiState.observe(owner, observer)

    override fun onCleared() {
        disposable?.dispose()
    }

    private companion object {
        const val TAG = "TermsOfUseViewModel"
    }
}
