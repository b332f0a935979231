/*
 * Turns group-list actions into results by sending each action type, on the io scheduler, to its
 * own processor and merging what they emit. LoadData observes stored groups, adds a parent unit or
 * child departments in two cases, and pairs the list with the set of group eids whose join or
 * leave request is running. LoadMore fetches one page and brackets its hasMore flag with loading
 * markers. JoinGroup and LeaveGroup run a request that adds its eid to that shared set while it
 * runs, so the loaded list is re-emitted when a request starts and when it ends.
 */
package com.vallelix.viewmodel.groups

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.storage.repository.GroupRepository
import com.vallelix.usecase.GetGroupsUseCaseRx
import com.vallelix.usecase.GroupMetaModel
import com.vallelix.usecase.JoinGroupUseCaseRx
import com.vallelix.usecase.LeaveGroupUseCaseRx
import com.vallelix.usecase.SearchGroupsUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.groups.GroupsListResult.Error
import com.vallelix.viewmodel.groups.GroupsListResult.HasMoreChanged
import com.vallelix.viewmodel.groups.GroupsListResult.ItemsLoaded
import com.vallelix.viewmodel.groups.GroupsListResult.JoinedGroup
import com.vallelix.viewmodel.groups.GroupsListResult.LeftGroup
import com.vallelix.viewmodel.groups.GroupsListResult.LoadingFinished
import com.vallelix.viewmodel.groups.GroupsListResult.LoadingStarted
import com.vallelix.viewmodel.groups.GroupsListResult.RequestedMembershipGroup
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

class GroupsListInteractor @Inject constructor(
    private val getGroupsUseCase: GetGroupsUseCaseRx,
    private val searchGroupsUseCase: SearchGroupsUseCase,
    private val joinGroupUseCase: JoinGroupUseCaseRx,
    private val leaveGroupUseCase: LeaveGroupUseCaseRx,
    private val groupRepository: GroupRepository,
    @TimerScheduler private val timerScheduler: Scheduler,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<GroupsListAction, GroupsListResult> {

    /**
     * Written only by handleGroupChangeRequest and read by the data processor; the empty default
     * lets the combined list emit before any request has run.
     */
    private val joinRequestsInProgress = BehaviorSubject.createDefault<Set<String>>(emptySet())

    /**
     * publish shares one upstream subscription among the four ofType branches, so each action
     * reaches its branch without subscribing to the source again.
     */
    override fun actionProcessor(): ObservableTransformer<in GroupsListAction, out GroupsListResult> {
        return ObservableTransformer<GroupsListAction, GroupsListResult> { observable ->
            observable.observeOn(ioScheduler).publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(GroupsListAction.LoadMore::class.java).compose(loadMoreProcessor),
                        shared.ofType(GroupsListAction.LoadData::class.java).compose(subscribeToDataProcessor),
                        shared.ofType(GroupsListAction.JoinGroup::class.java).compose(joinGroupProcessor),
                        shared.ofType(GroupsListAction.LeaveGroup::class.java).compose(leaveGroupProcessor)
                    )
                )
            }
        }
    }

    /**
     * The outer switchMap drops the previous repository subscription when a new LoadData arrives,
     * and the inner one drops a pending unit or department load when the group list changes; each
     * distinctUntilChanged suppresses a value equal to the one before it.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<GroupsListAction.LoadData, GroupsListResult> { actions ->
            actions.switchMap { data ->
                groupRepository.observeGroups(data.groupsType, data.parentEid)
                    .distinctUntilChanged()
                    .switchMap { groups ->
                        // A single business unit is shown together with its local departments,
                        // and departments of a given unit together with that unit
                        if (data.groupsType == GroupsCollectionType.MY_BUSINESS_UNITS && groups.size == 1) {
                            // The size check guarantees a unit exists, which
                            // loadDepartmentsForUnit needs because it reads groups.first().
                            loadDepartmentsForUnit(data, groups)
                        } else if (data.groupsType == GroupsCollectionType.MY_LOCAL_DEPARTMENTS && data.parentEid != null) {
                            // The null check here is what makes the non-null assertion in
                            // loadUnitForDepartments hold.
                            loadUnitForDepartments(data, groups)
                        } else {
                            // Each group is tagged with the collection type that was requested.
                            Observable.just(groups.map { it to data.groupsType })
                        }
                    }
                    .distinctUntilChanged()
                    .combineLatestWithPair(joinRequestsInProgress.distinctUntilChanged())
                    .map<GroupsListResult> { (groups, joinRequestsInProgress) ->
                        ItemsLoaded(groups, joinRequestsInProgress)
                    }
            }.distinctUntilChanged()
        }

    /**
     * Emits nothing until the parent unit is present, as filterSome drops empty values; with unit
     * u and departments d1, d2 it gives [(u, MY_BUSINESS_UNITS), (d1, MY_LOCAL_DEPARTMENTS), (d2,
     * MY_LOCAL_DEPARTMENTS)].
     */
    private fun loadUnitForDepartments(data: GroupsListAction.LoadData, groups: List<GroupModel>) =
        groupRepository.observeGroup(data.parentEid!!)
            .filterSome()
            .map { unit ->
                listOf(unit to GroupsCollectionType.MY_BUSINESS_UNITS) +
                    groups.map { it to GroupsCollectionType.MY_LOCAL_DEPARTMENTS }
            }

    /**
     * Fetches the unit's departments first, passing isAdmin as true only when the unit's role is
     * "admin", and then observes the stored departments, so the list is the unit followed by its
     * departments.
     */
    private fun loadDepartmentsForUnit(data: GroupsListAction.LoadData, groups: List<GroupModel>) =
        getGroupsUseCase.execute(
            networkEid = data.networkEid,
            groupsType = GroupsCollectionType.MY_LOCAL_DEPARTMENTS,
            parentEid = groups.first().eid,
            isAdmin = groups.first().endUserMetadata?.role == "admin"
        )
            .onErrorReturn {
                // A failed fetch is turned into an empty result, so observing the stored
                // departments still starts; the fetched value itself is not used.
                GroupMetaModel(emptyList(), false)
            }
            .flatMapObservable {
                // Only the first unit is used as parent, matching the size of one checked by the
                // caller.
                groupRepository.observeGroups(
                    type = GroupsCollectionType.MY_LOCAL_DEPARTMENTS,
                    parentEid = groups.first().eid
                )
            }.map { departments ->
                groups.map { it to GroupsCollectionType.MY_BUSINESS_UNITS } +
                    departments.map { it to GroupsCollectionType.MY_LOCAL_DEPARTMENTS }
            }

    /**
     * switchMap cancels an unfinished page request when a newer LoadMore arrives; a success emits
     * LoadingStarted, then HasMoreChanged, then LoadingFinished after 200 ms on the timer
     * scheduler, and a failure emits Error in place of the rest.
     */
    private val loadMoreProcessor =
        ObservableTransformer<GroupsListAction.LoadMore, GroupsListResult> { observable ->
            observable.switchMap { action ->
                when (action.groupsType) {
                    // A search page is chosen by query and offset only; parent and admin flags are
                    // not passed.
                    GroupsCollectionType.SEARCH -> searchGroupsUseCase.execute(
                        networkEid = action.networkEid,
                        query = action.search,
                        offset = action.offset,
                        groupsType = GroupsCollectionType.SEARCH
                    )
                    else -> getGroupsUseCase.execute(
                        networkEid = action.networkEid,
                        groupsType = action.groupsType,
                        parentEid = action.parentEid,
                        isAdmin = action.isAdmin,
                        offset = action.offset
                    )
                }.map<GroupsListResult> {
                    // Only the hasMore flag of the page is emitted here.
                    HasMoreChanged(it.hasMore)
                }.toObservable()
                    .startWithItem(LoadingStarted)
                    .concatWith(
                        Observable.just(LoadingFinished).delay(
                            200,
                            TimeUnit.MILLISECONDS,
                            timerScheduler
                        )
                    )
                    .onErrorReturn { Error(it) }
            }
        }

    /**
     * flatMap keeps join requests for different groups running side by side instead of cancelling
     * earlier ones.
     */
    private val joinGroupProcessor =
        ObservableTransformer<GroupsListAction.JoinGroup, GroupsListResult> { observable ->
            observable.flatMap { action ->
                handleGroupChangeRequest(
                    completable = joinGroupUseCase.execute(
                        networkEid = action.networkEid,
                        groupEid = action.groupEid
                    ),
                    groupEid = action.groupEid,
                    type = action.groupType,
                    isJoining = true
                )
            }
        }

    /**
     * Uses the same path as joining, with isJoining false, so the group also appears in the
     * in-progress set while leaving.
     */
    private val leaveGroupProcessor =
        ObservableTransformer<GroupsListAction.LeaveGroup, GroupsListResult> { observable ->
            observable.flatMap { action ->
                handleGroupChangeRequest(
                    completable = leaveGroupUseCase.execute(
                        networkEid = action.networkEid,
                        groupEid = action.groupEid
                    ),
                    groupEid = action.groupEid,
                    type = action.groupType,
                    isJoining = false
                )
            }
        }

    /**
     * Any error from the request is turned into an Error result, so the merged action stream stays
     * subscribed.
     */
    private fun handleGroupChangeRequest(
        completable: Completable,
        groupEid: String,
        type: GroupType,
        isJoining: Boolean
    ): Observable<GroupsListResult> {
        // The value is read and a new set pushed in one step; the lock stops two requests from
        // overwriting each other's change.
        val changeInProgress: (String, Boolean) -> Unit = { changedGroupEid, isInProgress ->
            // Requests run at the same time, so their changes to the set are made one at a time.
            synchronized(joinRequestsInProgress) { joinRequestsInProgress.apply {
                onNext(
                    joinRequestsInProgress.value!!.run {
                        if (isInProgress) {
                            plus(changedGroupEid)
                        } else {
                            minus(changedGroupEid)
                        }
                    }
                )
            } }
        }

        // The eid is removed on both completion and error, so it does not stay marked in progress
        // after a failure.
        return completable
            .doOnSubscribe { changeInProgress(groupEid, true) }
            .doOnComplete { changeInProgress(groupEid, false) }
            .doOnError { changeInProgress(groupEid, false) }
            .toObservable<GroupsListResult>()
            .concatWith(
                when {
                    // Leaving always gives LeftGroup, whatever the group type.
                    !isJoining -> LeftGroup
                    // Joining a private or restricted group only requests membership; any other
                    // type counts as joined.
                    type == GroupType.PRIVATE ||
                        type == GroupType.RESTRICTED -> RequestedMembershipGroup
                    else -> JoinedGroup
                }
            )
            .onErrorReturn { Error(it) }
    }
}
