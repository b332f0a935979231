/*
 * Turns select-users actions into results on the io scheduler, with one pipeline per action type
 * and their outputs merged into a single stream. The pipelines share a set of selected users that
 * is written under the instance lock and published through a BehaviorSubject. Each change to the
 * set makes the data pipeline emit the user list again with the current selection. A page counter
 * is reset to zero by each SubscribeToData and advanced by each successful next-page load.
 */
package com.vallelix.viewmodel.selectusers

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.ComputationScheduler
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.UserModel
import com.vallelix.storage.repository.UserRepository
import com.vallelix.usecase.BaseUsersUseCaseRx
import com.vallelix.usecase.GetUsersUseCaseRx
import com.vallelix.usecase.LoadUsersUseCaseRx
import com.vallelix.util.combineLatestWithTriple
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class SelectUsersInteractor @Inject constructor(
    private val loadUsersUseCaseRx: LoadUsersUseCaseRx,
    private val getUsersUseCaseRx: GetUsersUseCaseRx,
    private val usersRepository: UserRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    @ComputationScheduler private val computationScheduler: Scheduler
) : Interactor<SelectUsersAction, SelectUsersResult> {

    /**
     * Writers swap in a whole new set under the lock, so a reader on another thread sees the old
     * set or the new one, never a half-built set. The lock keeps two concurrent toggles from
     * losing each other's change.
     */
    @Volatile
    private var selectedUsers = emptySet<UserModel>()
    /**
     * The Unit default gives the selection branch a value as soon as it is subscribed, so users
     * can be shown before anything has been selected.
     */
    private val selectedIdsTrigger = BehaviorSubject.createDefault(Unit)
    private val currentPage = AtomicInteger(0)

    /**
     * Empty preselect lists are skipped. The fetched users are merged into the selection, and
     * success emits no result, only a failure emits Error.
     */
    private val preselectUsersProcessor =
        ObservableTransformer<SelectUsersAction.PreselectUsers, SelectUsersResult> { actions ->
            actions
                .filter { it.preSelectedEids.isNotEmpty() }
                .flatMapMaybe { action ->
                    getUsersUseCaseRx.execute(BaseUsersUseCaseRx.Params.MultipleUsers(action.networkEid, action.preSelectedEids))
                        .doOnSuccess {
                            synchronized(this@SelectUsersInteractor) {
                                selectedUsers = selectedUsers.toMutableSet().apply { addAll(it) }
                            }
                            // Signalled after the lock is released, so subscribers reading the
                            // selection do not run while it is held.
                            selectedIdsTrigger.onNext(Unit)
                        }
                        .ignoreElement()
                        .toMaybe<SelectUsersResult>()
                        .onErrorReturn { SelectUsersResult.Error(it) }
                }
        }

    private val loadNextPageProcessor =
        ObservableTransformer<SelectUsersAction.LoadNextPage, SelectUsersResult> { actions ->
            actions
                .switchMap {
                    // The offset comes from the page counter, so page 0 starts at 0 and page 2 at
                    // 40. The counter advances only when the page has loaded, so a failed load or
                    // one that switchMap drops is asked for again. LoadingFinished follows both
                    // success and failure, 200 ms later.
                    val page = currentPage.get()
                    // Emits LoadingStarted first, then HasMoreChanged with the use case's value,
                    // or Error then LoadingFailed. If SubscribeToData resets the counter while
                    // page 1 is loading, compareAndSet(1, 2) fails and the counter stays at 0.
                    loadUsersUseCaseRx.execute(
                        BaseUsersUseCaseRx.Params.Network(
                            it.networkEid,
                            it.search,
                            page * USERS_PAGE_SIZE,
                            USERS_PAGE_SIZE
                        )
                    )
                        .doOnSuccess { currentPage.compareAndSet(page, page + 1) }
                        .map<SelectUsersResult>(SelectUsersResult::HasMoreChanged)
                        .toObservable()
                        .startWithItem(SelectUsersResult.LoadingStarted)
                        .onErrorResumeNext { throwable: Throwable ->
                            Observable.just(SelectUsersResult.Error(throwable), SelectUsersResult.LoadingFailed)
                        }
                        .concatWith(
                            Observable.just(SelectUsersResult.LoadingFinished)
                                .delay(LOAD_NEXT_PAGE_DELAY, TimeUnit.MILLISECONDS, computationScheduler)
                                .observeOn(ioScheduler)
                        )
                }
        }

    /**
     * switchMap drops the previous subscription's streams when a new SubscribeToData arrives, and
     * the page counter restarts at 0.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<SelectUsersAction.SubscribeToData, SelectUsersResult> { actions ->
            actions.doOnNext { currentPage.set(0) }
                .switchMap {
                    // Users whose eid is in filteredEids are removed here.
                    val usersObservable = usersRepository.observeUsersByCollection(
                        BaseUsersUseCaseRx.Params.Network(it.networkEid, it.search).collectionEid
                    )
                        .map { users -> users.filter { user -> !it.filteredEids.contains(user.eid) } }

                    // Reads the field again on each trigger, so it picks up the newest set.
                    val selectedObservable = selectedIdsTrigger.map { selectedUsers }
                    val activeUserObservable = usersRepository.observeActiveUser().filterSome()

                    // The combined values are destructured below, and the active user is also
                    // removed from the list.
                    combineLatestWithTriple(usersObservable, selectedObservable, activeUserObservable)
                }
                .map { (users, selected, activeUser) ->
                    SelectUsersResult.UsersUpdated(users.filter { it.eid != activeUser.eid }, selected)
                }
        }

    /**
     * Looks up the user by eid before changing the selection. Deselecting removes by eid, so it
     * works even when the stored model differs from the current one. Returning null gives an empty
     * Maybe, so only selecting emits SelectionAdded.
     */
    private val toggleSelectionProcessor =
        ObservableTransformer<SelectUsersAction.ToggleSelection, SelectUsersResult> { actions ->
            actions.flatMapMaybe { action ->
                usersRepository.observeUserByEid(action.userEid)
                    .filterSome()
                    .firstOrError()
                    .flatMapMaybe { user ->
                        Maybe.fromCallable {
                            synchronized(this@SelectUsersInteractor) {
                                selectedUsers = selectedUsers.toMutableSet().apply {
                                    if (action.shouldSelect) {
                                        add(user)
                                    } else {
                                        removeAll { it.eid == action.userEid }
                                    }
                                }
                            }
                            selectedIdsTrigger.onNext(Unit)
                            if (action.shouldSelect) SelectUsersResult.SelectionAdded else null
                        }
                    }
            }
        }

    /**
     * publish subscribes to the actions once and shares them among the four ofType branches, so no
     * upstream action is delivered twice.
     */
    override fun actionProcessor(): ObservableTransformer<in SelectUsersAction, out SelectUsersResult> =
        ObservableTransformer { actions ->
            actions.observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(SelectUsersAction.PreselectUsers::class.java).compose(preselectUsersProcessor),
                            shared.ofType(SelectUsersAction.LoadNextPage::class.java).compose(loadNextPageProcessor),
                            shared.ofType(SelectUsersAction.SubscribeToData::class.java).compose(subscribeToDataProcessor),
                            shared.ofType(SelectUsersAction.ToggleSelection::class.java).compose(toggleSelectionProcessor)
                        )
                    )
                }
        }

    private companion object {
        /**
         * Offset is page times this size, so page 3 starts at 60.
         */
        const val USERS_PAGE_SIZE = 20
        /**
         * Milliseconds between the end of a next-page load and LoadingFinished.
         */
        const val LOAD_NEXT_PAGE_DELAY = 200L
    }
}
