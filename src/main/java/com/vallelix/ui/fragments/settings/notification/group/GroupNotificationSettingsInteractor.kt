/*
 * Turns group notification-settings actions into result events. Each action type goes to its own
 * processor, which pages groups in, observes stored groups, resolves a localized title, or
 * switches notifications for one group or a whole collection. After a configure call succeeds, the
 * new opt-in flag is written back through GroupRepository, whose observeGroups stream feeds the
 * Subscribe processor. Two pieces of shared state tie the flows together: the set of group eids
 * with requests in flight, and GroupAllSelectedHolder. The load and configure-all paths write to
 * them, and Subscribe combines both into every ItemsLoaded result.
 */
package com.vallelix.ui.fragments.settings.notification.group

import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.LocalizedGroupType
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.usecase.ConfigureAllGroupNotificationsUseCase
import com.vallelix.usecase.ConfigureGroupNotificationsUseCase
import com.vallelix.usecase.GetGroupTypesUseCase
import com.vallelix.usecase.GetGroupsUseCaseRx
import com.vallelix.usecase.SearchGroupsUseCase
import com.vallelix.util.combineLatestWithTriple
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Dependencies are injected; the timer scheduler drives the 200 ms delays, and the IO scheduler is
 * where every incoming action is handled.
 */
class GroupNotificationSettingsInteractor @Inject constructor(
    private val groupRepository: GroupRepository,
    private val getGroupsUseCase: GetGroupsUseCaseRx,
    private val searchGroupsUseCase: SearchGroupsUseCase,
    private val configureGroupNotificationsUseCase: ConfigureGroupNotificationsUseCase,
    private val configureAllGroupNotificationsUseCase: ConfigureAllGroupNotificationsUseCase,
    private val getGroupTypesUseCase: GetGroupTypesUseCase,
    private val groupAllSelectedHolder: GroupAllSelectedHolder,
    @TimerScheduler private val timerScheduler: Scheduler,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<GroupNotificationSettingsAction, GroupNotificationSettingsResult> {

    // Eids of the groups whose notification setting is currently being changed
    private val configureNotificationRequestsInProgress =
        BehaviorSubject.createDefault<Set<String>>(emptySet())

    /**
     * Entry point for the view model: one transformer that fans actions out by type and merges all
     * resulting streams into a single result stream.
     */
    override fun actionProcessor(): ObservableTransformer<in GroupNotificationSettingsAction, out GroupNotificationSettingsResult> =
        ObservableTransformer<GroupNotificationSettingsAction, GroupNotificationSettingsResult> {
            // publish makes one subscription to the upstream actions, so each ofType branch sees
            // every action once and the processors run side by side. observeOn also means the
            // blocking repository reads and the use-case lookups further down never run on the
            // caller's thread.
            it.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(GroupNotificationSettingsAction.LoadMore::class.java)
                            .compose(loadDataProcessor),
                        shared.ofType(GroupNotificationSettingsAction.Subscribe::class.java)
                            .compose(subscribeToDataProcessor),
                        shared.ofType(GroupNotificationSettingsAction.EnableNotification::class.java)
                            .compose(enableNotificationProcessor),
                        shared.ofType(GroupNotificationSettingsAction.DisableNotification::class.java)
                            .compose(disableNotificationProcessor),
                        shared.ofType(GroupNotificationSettingsAction.ConfigureAllNotifications::class.java)
                            .compose(enableAllNotificationsProcessor),
                        shared.ofType(GroupNotificationSettingsAction.LoadTitle::class.java)
                            .compose(titleProcessor)
                    )
                )
            }
        }

    /**
     * Handles the header toggle that switches every group of a collection at once.
     */
    private val enableAllNotificationsProcessor =
        ObservableTransformer<GroupNotificationSettingsAction.ConfigureAllNotifications, GroupNotificationSettingsResult> {
            // switchMap disposes a configure-all call still in flight when a newer
            // ConfigureAllNotifications arrives.
            it.switchMap { actionToConfigure ->
                val newStatus = actionToConfigure.currentStatus == AllSelectedResult.NEUTRAL ||
                    actionToConfigure.currentStatus == AllSelectedResult.DISABLED
                // The target state is the opposite of the current one. NEUTRAL or DISABLED gives
                // true, and ENABLED or IN_PROGRESS gives false. The type must be one of the three
                // STRUCTURED collections, otherwise toParameter throws inside this mapper.
                configureAllGroupNotificationsUseCase
                    .execute(
                        actionToConfigure.networkEid,
                        toParameter(actionToConfigure.type),
                        newStatus
                    )
                    .handleConfiguringAllNotification(
                        actionToConfigure.type,
                        actionToConfigure.currentStatus,
                        newStatus
                    )
            }
        }

    /**
     * Turns on notifications for a single group; a newer enable action disposes the previous one
     * still in flight.
     */
    private val enableNotificationProcessor =
        ObservableTransformer<GroupNotificationSettingsAction.EnableNotification, GroupNotificationSettingsResult> {
            it.switchMap { actionToConfigure ->
                configureGroupNotificationsUseCase
                    .execute(actionToConfigure.networkEid, actionToConfigure.groupEid, true)
                    .handleConfiguringNotification(
                        actionToConfigure.groupEid,
                        true,
                        actionToConfigure.groupsType
                    )
            }
        }

    /**
     * Mirror of the enable processor with the flag set to false; it keeps its own switchMap,
     * separate from the enable stream.
     */
    private val disableNotificationProcessor =
        ObservableTransformer<GroupNotificationSettingsAction.DisableNotification, GroupNotificationSettingsResult> {
            it.switchMap { actionToConfigure ->
                configureGroupNotificationsUseCase
                    .execute(actionToConfigure.networkEid, actionToConfigure.groupEid, false)
                    .handleConfiguringNotification(
                        actionToConfigure.groupEid,
                        false,
                        actionToConfigure.groupsType
                    )
            }
        }

    /**
     * Loads one page of groups, either from search or from the plain listing, and reports whether
     * more pages exist.
     */
    private val loadDataProcessor =
        ObservableTransformer<GroupNotificationSettingsAction.LoadMore, GroupNotificationSettingsResult> {
            // switchMap drops an older page request when a new LoadMore arrives, for example when
            // the search text changes.
            it.switchMap { action ->
                val loadDataObservable = if (action.groupsType == GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
                    || action.groupsType == GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
                    || action.groupsType == GroupsCollectionType.MY_DEPARTMENTS_SEARCH
                ) {
                    // Only the three SEARCH collection types use the search text; it is sent with
                    // the offset.
                    searchGroupsUseCase
                        .execute(action.networkEid, action.search, action.offset, groupsType = action.groupsType)
                } else {
                    // Every other collection type lists groups by network and offset, with no
                    // search text.
                    getGroupsUseCase
                        .execute(action.networkEid, action.groupsType, offset = action.offset)
                }
                // Stores the page meta as a side effect, so the header state is refreshed by each
                // successful page.
                loadDataObservable.doOnSuccess {
                    // When the response has no meta, the holder is left untouched.
                    it.meta?.let { meta ->
                        groupAllSelectedHolder.changeAllSelected(action.groupsType) {
                            // A fresh wrapper is never in progress, so loading a page clears any
                            // pending flag for this collection type.
                            MetaWrapper(meta, false)
                        }
                    }
                }
                    .map<GroupNotificationSettingsResult> { GroupNotificationSettingsResult.HasMoreChanged(it.hasMore) }
                    .toObservable()
                    .startWithItem(GroupNotificationSettingsResult.LoadingStarted)
                    .concatWith(
                        Observable
                            .just(GroupNotificationSettingsResult.LoadingFinished)
                            .delay(200L, TimeUnit.MILLISECONDS, timerScheduler)
                    )
                    .onErrorReturn { e -> GroupNotificationSettingsResult.Error(e) }
            }
        }

    /**
     * Keeps the screen's list live by joining stored groups, in-flight requests and the
     * all-selected state into ItemsLoaded results.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<GroupNotificationSettingsAction.Subscribe, GroupNotificationSettingsResult> {
            // A new Subscribe replaces the previous subscription, so only one collection type is
            // observed at a time.
            it.switchMap { subscribeAction ->
                val groupsObservable = groupRepository.observeGroups(subscribeAction.groupsType)
                    .distinctUntilChanged()
                    .switchMap { groups ->
                        Observable.just(groups.map { Pair(it, subscribeAction.groupsType) })
                    }

                // Maps the collection to the group-type key used for the title. Basic groups pass
                // null, and any collection type not listed here throws IllegalStateException,
                // which ends the outer stream.
                val groupType = when (subscribeAction.groupsType) {
                    // SEARCH and STRUCTURED variants of the same family share one key, so a search
                    // list and its structured list get the same title.
                    GroupsCollectionType.MY_BASIC_GROUPS_SEARCH,
                    GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED -> null
                    GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH,
                    GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED -> GroupType.BUSINESS_UNIT.type
                    GroupsCollectionType.MY_DEPARTMENTS_SEARCH,
                    GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED -> GroupType.DEPARTMENT.type
                    else -> throw IllegalStateException(
                        "wrong groupType -> " + subscribeAction.groupsType
                    )
                }
                // Resolved once per Subscribe action on the IO thread, not again for each emission
                // of groups.
                val type =
                    LocalizedGroupType.parse(
                        getGroupTypesUseCase.getGroupTypeName(
                            subscribeAction.networkEid,
                            groupType
                        )
                    )

                // Emits once every source has produced a value. The in-progress subject and its
                // default empty set start it at once; the holder stream is not shown here, so its
                // first emission is not covered. The result carries this collection type paired
                // with its own entry from the all-selected map.
                groupsObservable
                    .distinctUntilChanged()
                    .combineLatestWithTriple(
                        configureNotificationRequestsInProgress.distinctUntilChanged(),
                        groupAllSelectedHolder.allSelectedObservable
                    ).map { (model, request, allSelecteds) ->

                        GroupNotificationSettingsResult.ItemsLoaded(
                            model,
                            request,
                            subscribeAction.groupsType to allSelecteds[subscribeAction.groupsType],
                            type
                        )
                    }.distinctUntilChanged()
            }
        }

    /**
     * Resolves only the localized title, with the same collection-to-key mapping as the Subscribe
     * processor; the two must stay in sync.
     */
    private val titleProcessor =
        ObservableTransformer<GroupNotificationSettingsAction.LoadTitle, GroupNotificationSettingsResult> {
            // map, not switchMap: each LoadTitle produces exactly one TitleLoaded result, unless
            // the collection type is unsupported and the stream errors.
            it.map { titleAction ->
                val groupType = when (titleAction.groupsType) {
                    GroupsCollectionType.MY_BASIC_GROUPS_SEARCH,
                    GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED -> null
                    GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH,
                    GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED -> GroupType.BUSINESS_UNIT.type
                    GroupsCollectionType.MY_DEPARTMENTS_SEARCH,
                    GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED -> GroupType.DEPARTMENT.type
                    else -> throw IllegalStateException(
                        "wrong groupType -> " + titleAction.groupsType
                    )
                }
                val type =
                    LocalizedGroupType.parse(
                        getGroupTypesUseCase.getGroupTypeName(
                            titleAction.networkEid,
                            groupType
                        )
                    )

                GroupNotificationSettingsResult.TitleLoaded(type)
            }
        }

    /**
     * Wraps a single-group configure call so that its eid is marked in flight while it runs, the
     * stored opt-in flag follows a success, and the outcome becomes a result.
     */
    private fun Completable.handleConfiguringNotification(
        groupEid: String,
        newValue: Boolean,
        groupsCollectionType: GroupsCollectionType
    ): Observable<GroupNotificationSettingsResult> {
        // Adds the eid to the in-flight set or removes it from it. Since it is a set, two
        // overlapping requests for one eid share a single entry, and the first to finish removes
        // it.
        fun updateRequestsInProgress(groupEid: String, isInCollection: Boolean) {
            // The subject is created with an empty set and this class only calls onNext on it, so
            // value is present here.
            val current = configureNotificationRequestsInProgress.value!!
            configureNotificationRequestsInProgress.onNext(
                if (isInCollection) {
                    // Example: {"a"} plus "b" gives {"a","b"}; adding "a" again leaves {"a"}.
                    current + setOf(groupEid)
                } else {
                    current - setOf(groupEid)
                }
            )
        }

        // Subscribing marks the eid, and completing or failing unmarks it. Errors turn into an
        // Error result instead of ending the processor stream.
        return this
            .doOnSubscribe { updateRequestsInProgress(groupEid, true) }
            .doOnComplete {
                // The eid leaves the in-flight set before the repository write, so subscribers may
                // see the request done before the updated group arrives.
                updateRequestsInProgress(groupEid, false)
                // Store the new opt-in state on the changed group
                val groups = groupRepository.observeGroups(groupsCollectionType).blockingFirst()
                // blockingFirst takes the current stored list and blocks this thread until
                // observeGroups emits. Only the group with a matching eid is changed.
                groupRepository.saveGroups(
                    groupsCollectionType, null, groups.map { model ->
                        if (model.eid == groupEid) {
                            // A group with no metadata gets a new one with empty strings and the
                            // new flag, so the flag is always recorded.
                            model.copy(
                                endUserMetadata = model.endUserMetadata?.copy(isOptedIn = newValue)
                                    ?: GroupModel.EndUserMetadata("", "", newValue)
                            )
                        } else {
                            model
                        }
                    }
                )
            }
            .doOnError { updateRequestsInProgress(groupEid, false) }
            .toObservable<GroupNotificationSettingsResult>()
            .concatWith(
                if (newValue) {
                    // Chosen by newValue so the screen can tell which toggle finished.
                    GroupNotificationSettingsResult.NotificationEnabled
                } else {
                    GroupNotificationSettingsResult.NotificationDisabled
                }
            )
            .onErrorReturn { GroupNotificationSettingsResult.Error(it) }
    }

    /**
     * Wraps a configure-all call with header state handling: mark it pending, apply or roll back
     * the wrapper, then save every group's flag.
     */
    private fun Completable.handleConfiguringAllNotification(
        type: GroupsCollectionType,
        currentStatus: AllSelectedResult,
        newValue: Boolean
    ): Observable<GroupNotificationSettingsResult> {
        // Sets isOptedIn to newValue on every stored group of the collection, not only the visible
        // ones, after blocking for the current list.
        fun saveGroupsForType(type: GroupsCollectionType) {
            val groups = groupRepository.observeGroups(type).blockingFirst()
            groupRepository.saveGroups(
                type, null, groups.map { model ->
                    val endUserMetadata = model.endUserMetadata?.copy(
                        isOptedIn = newValue
                    ) ?: GroupModel.EndUserMetadata("", "", newValue)

                    model.copy(
                        endUserMetadata = endUserMetadata
                    )
                }
            )
        }

        // Applies toMetaWrapper using the status from before the toggle. When the holder has no
        // wrapper for the type, the lambda yields null.
        fun applyAllSelectedResult(groupsCollectionType: GroupsCollectionType) {
            groupAllSelectedHolder.changeAllSelected(groupsCollectionType) {
                it?.let { wrapper -> toMetaWrapper(currentStatus, wrapper) }
            }
        }

        // Keeps the existing meta and only raises the inProgress flag.
        fun clearAllSelectedResult(groupsCollectionType: GroupsCollectionType) {
            groupAllSelectedHolder.changeAllSelected(groupsCollectionType) {
                it?.copy(inProgress = true)
            }
        }

        // Undoes the pending state on failure, based on the status before the toggle; see
        // rollback.
        fun rollbackAllSelectedResult(groupsCollectionType: GroupsCollectionType) {
            groupAllSelectedHolder.changeAllSelected(groupsCollectionType) {
                it?.let { wrapper -> rollback(currentStatus, wrapper) }
            }
        }

        // Order: the holder is marked in progress when the chain is subscribed, then 200 ms pass,
        // then the use-case request starts. On success the wrapper is applied and the groups are
        // saved.
        return this
            .startWith(
                // Marks the selection as in progress before the request runs
                Completable
                    .fromCallable { clearAllSelectedResult(type) }
                    .delay(200L, TimeUnit.MILLISECONDS, timerScheduler)
            )
            .doOnComplete {
                // The wrapper is updated before the groups are saved, so the header may change
                // before the list does.
                applyAllSelectedResult(type)
                saveGroupsForType(type)
            }
            .doOnError { rollbackAllSelectedResult(type) }
            .toObservable<GroupNotificationSettingsResult>()
            .concatWith(GroupNotificationSettingsResult.LoadingFinished)
            .onErrorReturn { GroupNotificationSettingsResult.Error(it) }
    }

    /**
     * Builds the type parameter for the configure-all use case; search collection types throw
     * IllegalArgumentException.
     */
    private fun toParameter(groupsCollectionType: GroupsCollectionType): String =
        when (groupsCollectionType) {
            GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED -> "basic"
            // This collection sends two comma-separated values in a single string.
            GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED -> "business_unit,local_department"
            GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED -> "department"
            else -> throw IllegalArgumentException("shouldn't happen")
        }

    /**
     * Final wrapper after a successful configure-all, keyed by the status before the toggle.
     * Example: toggling from ENABLED stores meta.max(), and toggling from NEUTRAL or DISABLED
     * stores meta.min(); all three clear inProgress.
     */
    private fun toMetaWrapper(currentStatus: AllSelectedResult, wrapper: MetaWrapper): MetaWrapper = when (currentStatus) {
        AllSelectedResult.NEUTRAL -> MetaWrapper(
            wrapper.meta.min(),
            false
        )
        AllSelectedResult.ENABLED -> MetaWrapper(
            wrapper.meta.max(),
            false
        )
        AllSelectedResult.DISABLED -> MetaWrapper(
            wrapper.meta.min(),
            false
        )
        // IN_PROGRESS keeps the meta unchanged and leaves inProgress true.
        AllSelectedResult.IN_PROGRESS -> MetaWrapper(
            wrapper.meta,
            true
        )
    }

    /**
     * Wrapper after a failed configure-all, keyed by the status before the toggle. It swaps min
     * and max compared with toMetaWrapper for ENABLED and DISABLED, and clears inProgress except
     * for IN_PROGRESS.
     */
    private fun rollback(previousStatus: AllSelectedResult, wrapper: MetaWrapper): MetaWrapper =
        when (previousStatus) {
            // NEUTRAL keeps the meta as it was and only drops the pending flag.
            AllSelectedResult.NEUTRAL -> MetaWrapper(wrapper.meta, false)
            AllSelectedResult.ENABLED -> MetaWrapper(wrapper.meta.min(), false)
            AllSelectedResult.DISABLED -> MetaWrapper(wrapper.meta.max(), false)
            AllSelectedResult.IN_PROGRESS -> MetaWrapper(wrapper.meta, true)
        }
}
