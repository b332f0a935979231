/*
 * Turns a stream of timeline UI actions into a merged stream of results. actionProcessor moves
 * actions onto the IO scheduler, shares them, and sends each action type to its own transformer,
 * while message, poll and event actions go to their delegates. A LoadData fans out to four
 * processors: live updates, the search toggle, group loading and the data subscription.
 * loadGroupProcessor writes the current group into groupSubject, which the permission check and
 * the data subscription read, so group timelines emit nothing until a group arrives. User
 * timelines, where userEid equals containerEid, are first checked for a restriction and emit
 * TimelineRestricted instead of loading.
 */
package com.vallelix.viewmodel.timeline

import javax.inject.Inject
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.storage.repository.TimelineRepository
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import com.vallelix.usecase.GetComposeOptionsUseCase
import com.vallelix.usecase.ListenForTimelineUpdatesUseCase
import com.vallelix.usecase.LoadTimelineUseCase
import com.vallelix.usecase.ToggledGetComposeOptionsUseCase
import com.vallelix.util.Logger
import com.vallelix.util.combineLatestWithPair
import com.vallelix.viewmodel.delegates.event.EventAction
import com.vallelix.viewmodel.delegates.event.EventActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailAction
import com.vallelix.viewmodel.delegates.messageactions.MessageDetailResult
import com.vallelix.viewmodel.delegates.messageactions.NavigateToCompose
import com.vallelix.viewmodel.delegates.poll.PollAction
import com.vallelix.viewmodel.delegates.poll.PollInteractorDelegate
import com.vallelix.viewmodel.rx.Action
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.rx.Result

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

class TimelineInteractor @Inject constructor(
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler,
    private val timelineRepository: TimelineRepository,
    private val userRepository: UserRepository,
    private val loadTimelineUseCase: LoadTimelineUseCase,
    private val listenForTimelineUpdatesUseCase: ListenForTimelineUpdatesUseCase,
    private val groupRepository: GroupRepository,
    private val getComposeOptionsUseCase: GetComposeOptionsUseCase,
    private val toggledGetComposeOptionsUseCase: ToggledGetComposeOptionsUseCase,
    private val messageActionsInteractorDelegate: MessageActionsInteractorDelegate,
    private val pollInteractorDelegate: PollInteractorDelegate,
    private val eventActionsInteractorDelegate: EventActionsInteractorDelegate,
    private val featureToggleRepository: FeatureToggleRepository,
    private val networkRepositoryRx: NetworkRepositoryRx
) : Interactor<Action, Result> {

    /**
     * Holds the latest group; loadGroupProcessor writes it, and hasPermissionsObservable and
     * subscribeToData read it. It starts as None, and as a BehaviorSubject it replays the current
     * value to each new subscriber.
     */
    private val groupSubject: BehaviorSubject<Optional<GroupModel>> = BehaviorSubject.createDefault(None)

    /**
     * switchMap drops the listener for the previous ids when a new LoadData arrives.
     */
    private val subscribeToUpdatesProcessor = ObservableTransformer<TimelineAction.LoadData, TimelineResult> { upstream ->
        upstream.switchMap { action ->
            listenForTimelineUpdatesUseCase.execute(
                action.networkEid,
                action.groupEid,
                action.userEid
            ).toObservable()
        }
    }

    /**
     * Emits no results of its own; it only feeds groupSubject, and the group stays observed until
     * the next LoadData replaces it.
     */
    private val loadGroupProcessor = ObservableTransformer<TimelineAction.LoadData, TimelineResult> { upstream ->
        upstream.switchMapCompletable { action ->
            val groupEid = action.groupEid
            // With no group id it resets the subject to None, so subscribeToData reports a null
            // group.
            if (groupEid == null) {
                Completable.fromAction {
                    groupSubject.onNext(None)
                }
            } else {
                groupRepository.observeGroupForId(groupEid)
                    .subscribeOn(ioScheduler)
                    .doOnNext(groupSubject::onNext)
                    .ignoreElements()
            }
        }.toObservable()
    }

    /**
     * Each LoadComposeOptions restarts the fetch, and within it a fetch runs again for each
     * distinct toggle state. flatMap does not cancel an earlier fetch when the toggles change.
     */
    private val loadComposeOptionsProcessor = ObservableTransformer<TimelineAction.LoadComposeOptions, TimelineResult> { upstream ->
        upstream.switchMap { loadOptions ->
            featureToggleRepository.observeCombinedToggles()
                .distinctUntilChanged()
                .flatMap { toggles ->
                    (
                        if (toggles.postableOptionsEndpoint) {
                            // The postableOptionsEndpoint toggle picks which use case fetches the
                            // options. Both take the same three ids.
                            toggledGetComposeOptionsUseCase.execute(
                                loadOptions.networkEid,
                                loadOptions.userEid,
                                loadOptions.containerEid
                            )
                        } else {
                            getComposeOptionsUseCase.execute(
                                loadOptions.networkEid,
                                loadOptions.userEid,
                                loadOptions.containerEid
                            )
                        }
                        ).map { result ->
                        TimelineResult.ComposeOptions(result)
                    }.doOnError { throwable ->
                        Logger.debug("TimelineInteractor", throwable.message.toString())
                    }.onErrorReturn {
                        // Failures yield an empty option list, so the toggle stream and the outer
                        // switchMap stay alive.
                        TimelineResult.ComposeOptions(emptyList())
                    }
                }
        }
    }

    /**
     * The second argument is true when either id is set. For example, a feed with both groupEid
     * and userEid null passes false.
     */
    private val openComposeProcessor = ObservableTransformer<TimelineAction.OpenComposeScreen, MessageDetailResult> { upstream ->
        upstream
            .map { action ->
                MessageDetailResult.Navigation(
                    NavigateToCompose(
                        action.containerEid,
                        action.groupEid != null || action.userEid != null,
                        action.messageType
                    )
                )
            }
    }

    /**
     * The permission gate uses filter, so a group without the permission emits nothing. A newer
     * LoadMore cancels the older load through switchMap.
     */
    private val loadMoreProcessor = ObservableTransformer<TimelineAction.LoadMore, TimelineResult> { upstream ->
        upstream.switchMap { more ->
            val groupEid = more.groupEid
            hasPermissionsObservable(groupEid)
                .filter { it }
                .flatMap {
                    // An equal userEid and containerEid marks a user's own timeline, which needs
                    // the restriction check before loading.
                    if (more.userEid == more.containerEid) { // user timeline
                        checkForRestrictedTimeline(more.userEid!!).flatMapObservable {
                            returnRestrictedOr(it) { loadTimeline(more) }
                        }
                    } else {
                        loadTimeline(more)
                    }
                }
        }
    }

    /**
     * This follows the same restriction routing as loadMoreProcessor, but it opens the long-lived
     * data subscription instead of a single page load.
     */
    private val subscribeToDataProcessor = ObservableTransformer<TimelineAction.LoadData, TimelineResult> { upstream ->
        upstream.switchMap { action ->
            if (action.userEid == action.containerEid) { // user timeline
                checkForRestrictedTimeline(action.userEid!!).flatMapObservable {
                    returnRestrictedOr(it) { subscribeToData(action) }
                }
            } else {
                subscribeToData(action)
            }
        }
    }

    /**
     * Only LoadData is routed here. Each one restarts observation of the toggles and emits the
     * searchV2 flag whenever the toggles change.
     */
    private val isSearchEnabledProcessor = ObservableTransformer<TimelineAction, TimelineResult> { upstream ->
        upstream.switchMap {
            featureToggleRepository.observeCombinedToggles().distinctUntilChanged().map { toggles ->
                TimelineResult.SearchEnabledResult(toggles.searchV2)
            }
        }
    }

    @Suppress("LongMethod")
    override fun actionProcessor(): ObservableTransformer<in Action, out Result> {
        // publish shares one subscription to the actions among all branches. Each action is
        // delivered once to every branch whose ofType matches, and all outputs are merged.
        return ObservableTransformer<Action, Result> { actions ->
            actions
                .observeOn(ioScheduler)
                .publish {
                    Observable.merge(
                        listOf(
                            it.ofType(TimelineAction.LoadMore::class.java).compose(loadMoreProcessor),
                            it.ofType(TimelineAction.LoadData::class.java).compose(subscribeToUpdatesProcessor),
                            it.ofType(TimelineAction.LoadData::class.java).compose(isSearchEnabledProcessor),
                            it.ofType(TimelineAction.LoadData::class.java).compose(loadGroupProcessor),
                            it.ofType(TimelineAction.LoadData::class.java).compose(subscribeToDataProcessor),
                            it.ofType(TimelineAction.OpenComposeScreen::class.java).compose(openComposeProcessor),
                            it.ofType(TimelineAction.LoadComposeOptions::class.java).compose(loadComposeOptionsProcessor),
                            it.ofType(MessageDetailAction::class.java).compose(messageActionsInteractorDelegate.actionProcessor()),
                            it.ofType(PollAction::class.java).compose(pollInteractorDelegate.actionProcessor()),
                            it.ofType(EventAction::class.java).compose(eventActionsInteractorDelegate.actionProcessor())
                        )
                    )
                }
        }
    }

    /**
     * Waits until the active network and a present user have both emitted, skipping None users,
     * then maps the first pair to an optional restriction. firstOrError makes it a Single that
     * fails if the stream completes before any pair arrives.
     */
    private fun checkForRestrictedTimeline(userEid: String): Single<Optional<TimelineRestriction>> {
        return combineLatestWithPair(
            networkRepositoryRx.observeActiveNetwork(),
            userRepository.observeUserByEid(userEid)
                .filterSome()
        )
            .subscribeOn(ioScheduler)
            .distinctUntilChanged()
            .map { (network, user) -> TimelineRestriction.forUser(network, user) }
            .firstOrError()
    }

    /**
     * Emits LoadingStarted, lets the use case finish, then emits LoadingFinished. An error at any
     * step replaces the rest with a single LoadingFailed, so no LoadingFinished follows.
     */
    private fun loadTimeline(more: TimelineAction.LoadMore): Observable<TimelineResult> {
        return loadTimelineUseCase.execute(
            more.networkEid,
            more.groupEid,
            more.userEid,
            loadBeforeDate = more.loadBeforeDate
        )
            .subscribeOn(ioScheduler)
            .toObservable<TimelineResult>()
            .startWithItem(TimelineResult.LoadingStarted)
            // LoadingFinished is emitted 200 ms after the load completes
            .concatWith(Observable.just(TimelineResult.LoadingFinished).delay(200, TimeUnit.MILLISECONDS, timerScheduler))
            .onErrorReturn { TimelineResult.LoadingFailed(it) }
    }

    /**
     * With Some, exactly one TimelineRestricted is emitted and ifNone is never invoked, so no load
     * or subscription starts.
     */
    private fun returnRestrictedOr(
        restriction: Optional<out TimelineRestriction>,
        ifNone: () -> Observable<TimelineResult>
    ): Observable<TimelineResult> =
        if (restriction is Some) {
            Observable.just(
                TimelineResult.TimelineRestricted(restriction.value)
            )
        } else {
            ifNone()
        }

    /**
     * A timeline without a group is always permitted. A group timeline waits for a present group
     * and checks its "view_group_time" permission, and distinctUntilChanged means a caller's
     * switchMap restarts only when that flag flips.
     */
    private fun hasPermissionsObservable(groupEid: String?): Observable<Boolean> {
        return if (groupEid == null) {
            Observable.just(true)
        } else {
            groupSubject.filterSome().map { it.hasPermission("view_group_time") }.distinctUntilChanged()
        }
    }

    private fun subscribeToData(action: TimelineAction.LoadData): Observable<TimelineResult> {
        return hasPermissionsObservable(action.groupEid).switchMap { enabled ->
            if (enabled) {
                // combineLatest emits only after all four sources have emitted once. The active
                // user starts with None, so a missing user does not block the result. The flag
                // passed to observeForTimeline is true only when both userEid and groupEid are
                // null or empty, for example userEid "" with groupEid null.
                Observable.combineLatest(
                    timelineRepository.observeForTimeline(
                        action.containerEid,
                        action.userEid.isNullOrEmpty() && action.groupEid.isNullOrEmpty()
                    ),
                    userRepository.observeActiveUser().startWithItem(None),
                    groupSubject,
                    featureToggleRepository.observeCombinedToggles(),
                    { items, currentUser, group, featureToggle ->
                        TimelineResult.LoadingSucceed(
                            items,
                            currentUser.toNullable()?.eid,
                            group.toNullable(),
                            featureToggle
                        )
                    }
                ).observeOn(ioScheduler)
            } else {
                // Without permission it still emits LoadingSucceed with an empty list, so the
                // group and toggles reach the UI.
                combineLatestWithPair(groupSubject, featureToggleRepository.observeCombinedToggles())
                    .observeOn(ioScheduler).map { (group, featureToggle) ->
                        TimelineResult.LoadingSucceed(emptyList(), null, group.toNullable(), featureToggle)
                    }
            }
        }
    }
}
