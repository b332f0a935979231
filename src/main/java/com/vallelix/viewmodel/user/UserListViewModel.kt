/*
 * Pages through the users of one collection, defined by the type, network, group, parent and RSVP
 * filter given to init, plus an optional search query. Every refresh, search or page request goes
 * through load, which increments a generation counter. Replies run on the UI scheduler and are
 * dropped unless their generation is still the newest. Successful pages are added to a local list
 * that backs the Success state, and a click on a user becomes a one-shot navigation event.
 */
package com.vallelix.viewmodel.user

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Message
import com.vallelix.model.User
import com.vallelix.model.domain.UserModel
import com.vallelix.ui.event.Event
import com.vallelix.ui.event.EventObserver
import com.vallelix.ui.event.user.UserListEvents
import com.vallelix.ui.state.UiState
import com.vallelix.ui.state.user.UserListUiState
import com.vallelix.usecase.GetMyGroupsUseCase
import com.vallelix.usecase.GetUsersUseCase
import com.vallelix.viewmodel.ViewModelUiEvents
import com.vallelix.viewmodel.ViewModelUiState
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/**
 * Pages through one collection of users. Each load answers on the UI scheduler; an answer to a
 * load that a newer one (refresh, search) replaced is dropped.
 */
class UserListViewModel @Inject constructor(
    private val getUsersUseCase: GetUsersUseCase,
    private val getMyGroupsUseCase: GetMyGroupsUseCase,
    @UiScheduler private val uiScheduler: Scheduler
) : ViewModel(), ViewModelUiState<UiState>, ViewModelUiEvents<UserListEvents> {

    /**
     * A data class, so init can compare a request with the current one and skip the reload when
     * nothing has changed.
     */
    private data class Collection(
        val type: GetUsersUseCase.UsersCollectionType,
        val networkEid: String,
        val groupEid: String?,
        val parentEid: String?,
        val rsvpFilter: Message.RsvpStatus?
    )

    private val uiState = MutableLiveData<UiState>()
    private val events = MutableLiveData<Event<UserListEvents>>()
    private var collection: Collection? = null
    private var query: String? = null
    private val users = mutableListOf<User>()
    /**
     * The total count from the last reply. Lazy loading stops once the list holds this many users.
     */
    private var total = 0
    private var isLoading = false
    /**
     * Incremented by every load. Only the reply to the latest load is applied.
     */
    private var loadGeneration = 0
    private var hasResumed = false

    fun init(
        collectionType: GetUsersUseCase.UsersCollectionType,
        networkEid: String,
        groupEid: String?,
        parentEid: String?,
        rsvpFilter: Message.RsvpStatus?
    ) {
        // The business-unit tab names no group: it lists the members of the user's own business units.
        val group = if (collectionType == GetUsersUseCase.UsersCollectionType.BUSINESS_UNIT) {
            // The user's business-unit groups are joined into one comma-separated string of eids;
            // for example, groups a and b give "a,b".
            getMyGroupsUseCase.getGroups("business_unit").joinToString(",") { it.eid }
        } else groupEid
        val requested = Collection(collectionType, networkEid, group, parentEid, rsvpFilter)
        // Calling init again with the same arguments keeps the loaded list.
        if (requested == collection) return
        collection = requested
        load(reset = true)
    }

    override fun observeUiState(owner: LifecycleOwner, observer: Observer<UiState>) = uiState.observe(owner, observer)

    override fun observeEvents(owner: LifecycleOwner, observer: EventObserver<UserListEvents>) = events.observe(owner, observer)

    fun onSwipeToRefresh() = load(reset = true)

    /** The first resume follows init; a later one (back on the screen) reloads the list. */
    fun onResume() {
        if (hasResumed) load(reset = true)
        hasResumed = true
    }

    fun search(term: String) {
        query = term
        load(reset = true)
    }

    fun clearSearch() {
        if (query == null) return
        query = null
        load(reset = true)
    }

    fun onLazyLoadTriggered() {
        // A page is requested only when no load is pending and users are still missing. For
        // example, 40 loaded of 45 requests the next page at offset 40.
        if (!isLoading && users.size < total) load(reset = false)
    }

    fun onUserClicked(user: User) {
        val networkEid = collection?.networkEid ?: return
        events.value = Event(
            if (UserModel.UserState.fromString(user.userState) == UserModel.UserState.ANONYMIZED) UserListEvents.BlockNavigateToAnonymizedUser
            else UserListEvents.NavigateToUserDetail(networkEid, user.eid)
        )
    }

    private fun load(reset: Boolean) {
        val current = collection ?: return
        val generation = ++loadGeneration
        isLoading = true
        uiState.value = UserListUiState.Loading
        val listener = object : GetUsersUseCase.Listener {
            override fun onSuccess(entries: List<User>, totalCount: Int) = onUiThread(generation) {
                // Only a reset replaces the list; a page reply is appended, so 20 users plus a
                // page of 20 makes 40.
                if (reset) users.clear()
                users += entries
                total = totalCount
                uiState.value = if (users.isEmpty()) UserListUiState.Empty else UserListUiState.Success(users.toList(), totalCount)
                // AllUsersLoaded is set right after Success when the list reaches the total or a
                // page comes back empty, as with 45 of 45.
                if (users.isNotEmpty() && (users.size >= totalCount || entries.isEmpty())) uiState.value = UserListUiState.AllUsersLoaded
            }

            override fun onError(exception: Throwable) = onUiThread(generation) {
                // A terms-not-accepted API error gets its own state carrying the error; any other
                // failure becomes Error.
                uiState.value = if (exception is ApiError && exception.code == ApiError.Code.TERMS_NOT_ACCEPTED) {
                    UserListUiState.DisplayTerms(exception)
                } else {
                    UserListUiState.Error(exception)
                }
            }
        }
        try {
            // A reset reads from offset 0, and a next page starts at the number of users already
            // held.
            getUsersUseCase.getUsers(current.networkEid, current.groupEid, current.parentEid, current.rsvpFilter, query, current.type, if (reset) 0 else users.size, PAGE_SIZE, listener)
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from the use case goes through the same listener, so it
            // also passes the generation check on the UI scheduler.
            listener.onError(e)
        }
    }

    private fun onUiThread(generation: Int, block: () -> Unit) {
        uiScheduler.scheduleDirect {
            // isLoading is cleared only for the newest load. A stale reply changes neither the
            // list nor the state.
            if (generation == loadGeneration) {
                isLoading = false
                block()
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
