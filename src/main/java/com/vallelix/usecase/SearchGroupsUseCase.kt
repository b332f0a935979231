/*
 * Runs a group search for one of four search collection types and returns it as a Single of
 * GroupMetaModel. A non-empty query goes to the service's searchGroups call. An empty query lists
 * groups through the legacy repository under a matching structured type. Each page that arrives is
 * written to the storage repository under the requested search type, then mapped with
 * GroupsMetaMapper and observed on the injected IO scheduler. Callback-style APIs from Retrofit
 * and the legacy repository are adapted into Singles with Single.create and their emitters.
 */
package com.vallelix.usecase

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Group
import com.vallelix.model.GroupsCollection
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.model.domain.toModel
import com.vallelix.storage.repository.group.GroupRepository
import com.vallelix.util.tryOnSuccess
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import javax.inject.Inject

class SearchGroupsUseCase @Inject constructor(
    private val api: VallelixService,
    private val legacyRepository: GroupRepository,
    private val groupRepository: com.vallelix.storage.repository.GroupRepository,
    @IoScheduler private val scheduler: Scheduler
) {

    fun execute(
        networkEid: String,
        query: String,
        offset: Int = 0,
        count: Int = 20,
        groupsType: GroupsCollectionType
    ): Single<GroupMetaModel> {
        // The check runs when execute is called, not on subscription, so any other type throws
        // IllegalAccessException straight to the caller instead of reaching the Single's error
        // path.
        if (
            groupsType != GroupsCollectionType.MY_BASIC_GROUPS_SEARCH
            && groupsType != GroupsCollectionType.SEARCH
            && groupsType != GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH
            && groupsType != GroupsCollectionType.MY_DEPARTMENTS_SEARCH
        ) {
            throw IllegalAccessException(
                "For getting groups use ${GetGroupsUseCaseRx::class.java.canonicalName}"
            )
        }

        // Used only by the empty-query path: each "my" search type lists its structured
        // counterpart, and plain SEARCH lists NON_ENTERPRISE_GROUPS.
        val groupsCollectionType = when (groupsType) {
            GroupsCollectionType.MY_BASIC_GROUPS_SEARCH -> GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED
            GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH -> GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED
            GroupsCollectionType.MY_DEPARTMENTS_SEARCH -> GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED
            else -> GroupsCollectionType.NON_ENTERPRISE_GROUPS
        }

        // An empty query lists the matching structured groups instead of searching
        return if (query.isEmpty()) {
            loadAllGroups(networkEid, offset, count, groupsCollectionType)
        } else {
            // loadSearch takes count before offset, the same order as the searchGroups call it
            // makes.
            loadSearch(networkEid, query, count, offset, groupsType)
        }
            .doOnSuccess { groups ->
                if (offset == 0) {
                    groupRepository.saveGroups(
                        type = groupsType,
                        parentEid = null,
                        groups = groups.map { it.toModel() }
                    )
                } else {
                    groupRepository.addGroups(
                        type = groupsType,
                        parentEid = null,
                        groups = groups.map { it.toModel() }
                    )
                }
            }
            .map(GroupsMetaMapper(count))
            .observeOn(scheduler)
    }

    /**
     * Plain SEARCH calls searchGroups without filters. The other types add type and scope
     * parameters, which getTypeAndScope cannot build for SEARCH.
     */
    private fun loadSearch(
        networkEid: String,
        query: String,
        count: Int,
        offset: Int,
        groupsType: GroupsCollectionType
    ): Single<List<Group>> = Single.create { emitter ->
        if (groupsType == GroupsCollectionType.SEARCH) {
            val call = api.searchGroups(networkEid, query, count, offset)
            call.enqueue(getCallback(emitter))
        } else {
            val typeAndScope = getTypeAndScope(groupsType)
            val call = api.searchGroups(networkEid, query, count, offset, typeAndScope)
            call.enqueue(getCallback(emitter))
        }
    }

    /**
     * Builds the extra query parameters for the three "my" search types. Each one restricts scope
     * to my_groups, and business units ask for two types as one comma-separated value. Any other
     * type throws IllegalArgumentException.
     */
    private fun getTypeAndScope(type: GroupsCollectionType): HashMap<String, String> {
        return when (type) {
            GroupsCollectionType.MY_BASIC_GROUPS_SEARCH -> {
                hashMapOf(
                    Pair("type", "basic"),
                    Pair("scope", "my_groups")
                )
            }

            GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH -> {
                hashMapOf(
                    Pair("type", "business_unit,local_department"),
                    Pair("scope", "my_groups")
                )
            }

            GroupsCollectionType.MY_DEPARTMENTS_SEARCH -> {
                hashMapOf(
                    Pair("type", "department"),
                    Pair("scope", "my_groups")
                )
            }

            else -> throw IllegalArgumentException("Wrong group type $type")
        }
    }

    /**
     * Lists groups of the structured type with scope my_groups and no parent, one offset and count
     * page at a time. The repository's meta is dropped and only the items are emitted; errors are
     * passed on through GroupsErrorListener.
     */
    private fun loadAllGroups(
        networkEid: String,
        offset: Int,
        count: Int,
        groupsType: GroupsCollectionType
    ): Single<List<Group>> = Single.create { emitter ->
        legacyRepository.getGroups(
            networkEid,
            groupsType,
            null,
            "my_groups",
            count,
            offset,
            object : GroupRepository.GroupsListener {
                override fun onSuccess(
                    items: MutableList<Group>,
                    meta: GroupsCollection.Meta?
                ) {
                    emitter.tryOnSuccess(items)
                }
            },
            GroupsErrorListener(emitter)
        )
    }.observeOn(scheduler)

    private fun getCallback(emitter: SingleEmitter<List<Group>>): retrofit2.Callback<GroupsCollection> {
        return object : Callback<GroupsCollection> {
            override fun onFailure(call: Call<GroupsCollection>, error: Throwable) {
                emitter.tryOnError(error)
            }

            override fun onResponse(
                call: Call<GroupsCollection>,
                response: Response<GroupsCollection>
            ) {
                // Any HTTP response counts as success, and a missing body or embedded list yields
                // an empty list, so the Single errors only through onFailure.
                emitter.tryOnSuccess(response.body()?.embedded?.groups ?: listOf())
            }
        }
    }
}
