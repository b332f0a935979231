/*
 * Serves groups from two sources: the database, which is read again each time the Groups update
 * trigger fires, and in-memory collections keyed by collection type and parent eid. A single-group
 * lookup prefers the database row and falls back to the in-memory map. observeGroupForId also
 * fetches a group that is stored nowhere from the network service into the database. Collections
 * store only eids and resolve them against groupsByEid whenever the collection subject emits, so
 * updating a group refreshes every collection that lists it.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.toOptional
import com.vallelix.api.GroupService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.GroupModel
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.toModel
import com.vallelix.storage.IDBHandler
import com.vallelix.util.SharedStorageUtils
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap

@Singleton
class GroupRepository @Inject constructor(
    private val groupService: GroupService,
    private val sharedStorageUtils: SharedStorageUtils,
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val scheduler: Scheduler
) {
    /**
     * A null parent eid forms its own key, distinct from every non-null one.
     */
    private val groupsCollections =
        BehaviorSubject.createDefault(ConcurrentHashMap<Pair<GroupsCollectionType, String?>, List<String>>())

    private val groupsByEid = ConcurrentHashMap<String, GroupModel>()

    fun observeGroup(eid: String): Observable<Optional<GroupModel>> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Groups)
            .observeOn(scheduler)
            .switchMap {
                // The database read runs again on each trigger; switchMap drops an earlier read's
                // observable when a newer trigger arrives.
                Observable.fromCallable {
                    dbHandler.getGroup(eid)?.toModel().toOptional()
                }
            }
            .map { dbGroup ->
                when (dbGroup) {
                    // This fallback is consulted only when the trigger fires, so updateGroup alone
                    // does not make observeGroup emit.
                    None -> groupsByEid[eid].toOptional()
                    is Some -> dbGroup
                }
            }
            .distinctUntilChanged()

    /**
     * The group as observeGroup gives it; one stored nowhere yet is fetched from the current network and stored,
     * which makes observeGroup emit it. A failed fetch leaves it absent.
     */
    fun observeGroupForId(eid: String): Observable<Optional<GroupModel>> =
        observeGroup(eid).switchMap { stored ->
            if (stored is Some) {
                Observable.just(stored)
            } else {
                // An absent group emits nothing here, not None; if the fetched group gets stored,
                // the next observeGroup emission switches to the first branch. A null network eid
                // makes requireNotNull throw inside switchMap, which errors the whole stream.
                groupService.getGroup(requireNotNull(sharedStorageUtils.networkEid), eid)
                    .doOnSuccess(dbHandler::addGroup)
                    .ignoreElement()
                    .onErrorComplete()
                    .toObservable()
            }
        }

    fun observeGroups(
        type: GroupsCollectionType,
        parentEid: String? = null
    ): Observable<List<GroupModel>> =
        groupsCollections.observeOn(scheduler)
            .map { it.getGroups(type, parentEid) }
            .distinctUntilChanged()

    fun saveGroups(
        type: GroupsCollectionType,
        parentEid: String?,
        groups: List<GroupModel>
    ) {
        val storage = groupsCollections.value!!
        storage[Pair(type, parentEid)] = groups.map { it.eid }
        groups.forEach {
            groupsByEid[it.eid] = it
        }
        groupsCollections.onNext(storage)
    }

    /**
     * Holds the instance monitor so that concurrent addGroups calls cannot interleave their read,
     * append and write steps.
     */
    @Synchronized
    fun addGroups(
        type: GroupsCollectionType,
        parentEid: String?,
        groups: List<GroupModel>
    ) {
        val storage = groupsCollections.value!!

        // Eids with no model in groupsByEid are dropped, and duplicate groups are kept.
        val newGroups = (storage.getGroups(type, parentEid) + groups)
        storage[Pair(type, parentEid)] = newGroups.map { it.eid }
        groups.forEach {
            groupsByEid[it.eid] = it
        }
        groupsCollections.onNext(storage)
    }

    fun updateGroup(group: GroupModel) {
        groupsByEid[group.eid] = group

        // Re-emit the unchanged collections so that observers receive the updated group.
        groupsCollections.onNext(groupsCollections.value!!)
    }

    private fun ConcurrentHashMap<Pair<GroupsCollectionType, String?>, List<String>>.getGroups(
        type: GroupsCollectionType,
        parentEid: String?
    ): List<GroupModel> =
        this[Pair(type, parentEid)]
            ?.mapNotNull { groupsByEid[it] }
            ?: listOf()
}
