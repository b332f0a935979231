/*
 * Fetches one page of groups of a given collection type through the callback-based legacy
 * repository and turns it into an RxJava Single. execute rejects search types, loadGroups picks
 * the scope and issues the request, and requestToSingle connects the success and error listeners
 * to the emitter. Each page is written to the newer repository before it is converted and emitted
 * with its meta.
 */
package com.vallelix.usecase

import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Group
import com.vallelix.model.GroupsCollection
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.toModel
import com.vallelix.storage.repository.group.GroupRepository
import com.vallelix.util.tryOnError
import com.vallelix.util.tryOnSuccess

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

/**
 * Retrieves groups from the server, stores them in the database and returns them back.
 */
class GetGroupsUseCaseRx @Inject constructor(
    private val legacyRepository: GroupRepository,
    private val groupRepository: com.vallelix.storage.repository.GroupRepository,
    @IoScheduler private val scheduler: Scheduler
) {

    @Throws(IllegalAccessException::class)
    fun execute(
        networkEid: String,
        groupsType: GroupsCollectionType,
        parentEid: String? = null,
        isAdmin: Boolean = false,
        offset: Int = 0,
        count: Int = 20
    ): Single<GroupMetaModel> {
        // The exception is thrown directly from execute, before any Single exists, so callers get
        // it at call time rather than as onError.
        if (groupsType == GroupsCollectionType.SEARCH
            || groupsType == GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
            || groupsType == GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
        ) {
            throw IllegalAccessException("For search use ${SearchGroupsUseCase::class.java.canonicalName}")
        }

        // The page is complete when it holds exactly count groups: with count 20, 20 groups give
        // true and 7 give false.
        return loadGroups(networkEid, groupsType, parentEid, isAdmin, count, offset)
            .doOnSuccess { (groups, _) ->
                if (offset == 0) {
                    // The first page, at offset 0, goes through saveGroups, and every later offset
                    // goes through addGroups, both keyed by type and parent.
                    groupRepository.saveGroups(groupsType, parentEid, groups.map { it.toModel() })
                } else {
                    groupRepository.addGroups(groupsType, parentEid, groups.map { it.toModel() })
                }
            }
            .map { (groups, meta) -> GroupMetaModel(groups.map { it.toModel() }, meta, groups.size == count) }
            .observeOn(scheduler)
    }

    private fun loadGroups(
        networkEid: String,
        groupsType: GroupsCollectionType,
        parentEid: String?,
        isAdmin: Boolean,
        count: Int,
        offset: Int
    ): Single<Pair<List<Group>, GroupsCollection.Meta>> =
        requestToSingle { listener, errorListener ->
            val scope = getScope(isAdmin, groupsType)
            legacyRepository.getGroups(networkEid, groupsType, parentEid, scope, count, offset, listener, errorListener)
        }

    /**
     * relevant_groups is used only for an admin asking for MY_LOCAL_DEPARTMENTS, and every other
     * combination uses my_groups.
     */
    private fun getScope(isAdmin: Boolean, groupsType: GroupsCollectionType) =
        if (isAdmin && groupsType == GroupsCollectionType.MY_LOCAL_DEPARTMENTS) "relevant_groups" else "my_groups"

    /**
     * The request lambda runs on each subscription, and its listeners forward the groups-and-meta
     * pair or the error to the emitter.
     */
    private fun requestToSingle(
        request: (listener: GroupRepository.GroupsListener, errorListener: GroupRepository.ErrorListener) -> Unit
    ) =
        Single.create<Pair<List<Group>, GroupsCollection.Meta>> { emitter ->
            request(
                GroupRepository.GroupsListener { groups, meta -> emitter.tryOnSuccess(groups to meta) },
                GroupRepository.ErrorListener { emitter.tryOnError(it) }
            )
        }
}
