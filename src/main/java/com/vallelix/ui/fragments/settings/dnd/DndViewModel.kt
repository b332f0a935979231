/*
 * Holds the do-not-disturb banner state in LiveData and reports errors and picker requests as
 * one-time events. The state comes in three ways: from storage on first observation or rePost,
 * from the API through requestRemoteDnd and the two set calls, and from DndService pushes for the
 * current user, which change only the enabled flag. As a LifecycleEventObserver it asks the server
 * again on each ON_START of an owner it was added to. Each network call uses the network from
 * init, else the stored one, and does nothing without either.
 */
package com.vallelix.ui.fragments.settings.dnd

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.model.Dnd
import com.vallelix.service.DndService
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.ui.event.Event
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.state.banners.BannerUiState
import com.vallelix.usecase.DndStatusUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.ViewModelUiEvents
import com.vallelix.viewmodel.ViewModelUiState
import javax.inject.Inject
import org.threeten.bp.LocalTime

/**
 * The current user's do-not-disturb state, shared by the screens of one activity. It reloads from
 * the server whenever an observing lifecycle starts and follows DnD pushes while it lives.
 */
class DndViewModel @Inject constructor(
    private val dndStatusUseCase: DndStatusUseCase,
    private val dndService: DndService,
    private val userRepository: UserRepository,
    private val sharedStorageUtils: SharedStorageUtils,
) : ViewModel(), LifecycleEventObserver, DndService.Listener, ViewModelUiState<BannerUiState>, ViewModelUiEvents<DndEvents> {

    private val uiState = MutableLiveData<BannerUiState>()
    private val events = MutableLiveData<Event<DndEvents>>()
    /**
     * Stays null until init is called.
     */
    private var networkEid: String? = null

    /** The last DnD shown, else the stored one. */
    val dnd: Dnd
        get() = (uiState.value as? BannerUiState.DndUiState)?.dnd ?: dndStatusUseCase.getDndFromStorageWithFallback()

    init {
        // Removal in onCleared pairs with this, so the service stops calling the view model once
        // it is cleared.
        dndService.addListener(this)
    }

    /** Screens that skip this use the stored network. */
    fun init(networkEid: String) {
        this.networkEid = networkEid
    }

    fun requestLocalDnd() {
        uiState.value = BannerUiState.DndUiState(dndStatusUseCase.getDndFromStorage())
    }

    fun requestRemoteDnd() {
        val network = networkEid ?: sharedStorageUtils.networkEid ?: return
        // Without a current user id nothing is requested.
        val userEid = userRepository.getCurrentUserId() ?: return
        // On success the server's DnD is shown; a failure sends only an error event and keeps the
        // current state.
        dndStatusUseCase.getDndStatusFromApi(network, userEid, ::show) { events.value = Event(DndEvents.Error(it)) }
    }

    /** Posts the current state again, so observers re-apply it (e.g. after another banner went away). */
    fun rePostDndUiState() {
        // When no DnD state is shown yet, or the value is another BannerUiState, the stored DnD is
        // posted; setting the same object again still notifies every observer.
        uiState.value = uiState.value as? BannerUiState.DndUiState ?: BannerUiState.DndUiState(dndStatusUseCase.getDndFromStorage())
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<BannerUiState>) {
        // Seeding from storage gives a new observer a value at once instead of waiting for the
        // server.
        if (uiState.value == null) requestLocalDnd()
        uiState.observe(owner, observer)
    }

    override fun observeEvents(owner: LifecycleOwner, observer: EventObserver<DndEvents>) = events.observe(owner, observer)

    fun onStartTimeClicked() {
        // Each picker event carries the current DnD, so the picker starts from its times.
        events.value = Event(DndEvents.TimePickerStartTime(dnd))
    }

    fun onEndTimeClicked() {
        events.value = Event(DndEvents.TimePickerEndTime(dnd))
    }

    fun setDndStatus(enabled: Boolean, is24HourFormat: Boolean) {
        val network = networkEid ?: sharedStorageUtils.networkEid ?: return
        // On success the new state is shown first, then an info event with its schedule text in
        // the requested clock format.
        dndStatusUseCase.setDndStatus(network, enabled, {
            show(it)
            events.value = Event(DndEvents.Info(dndStatusUseCase.getScheduleMessageText(it, is24HourFormat)))
        }, ::onFailed)
    }

    fun setDndSchedule(enabled: Boolean, start: LocalTime, end: LocalTime) {
        val network = networkEid ?: sharedStorageUtils.networkEid ?: return
        dndStatusUseCase.setDndSchedule(network, enabled, start, end, ::show, ::onFailed)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Runs only for lifecycles that added this view model as an observer.
        if (event == Lifecycle.Event.ON_START) requestRemoteDnd()
    }

    override fun onDndChange(userEid: String, enabled: Boolean) {
        // Pushes for other users are ignored; postValue may be called from any thread, and the new
        // state is the current dnd with only dndEnabled replaced.
        if (userEid == userRepository.getCurrentUserId()) uiState.postValue(BannerUiState.DndUiState(dnd.copy(dndEnabled = enabled)))
    }

    override fun onCleared() {
        dndService.removeListener(this)
    }

    private fun show(dnd: Dnd) {
        uiState.value = BannerUiState.DndUiState(dnd)
    }

    /** The UI goes back to the DnD the server still has. */
    private fun onFailed(error: Throwable, dnd: Dnd) {
        // The state is set before the error event, so observers apply the server's DnD first.
        show(dnd)
        events.value = Event(DndEvents.Error(error))
    }
}
