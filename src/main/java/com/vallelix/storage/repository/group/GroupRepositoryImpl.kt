package com.vallelix.storage.repository.group

import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.GroupsCollection
import com.vallelix.model.domain.GroupsCollectionType
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.deliver
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

/**
 * Fetches a page of groups by turning the collection type, scope and parent into API query
 * options. The response is reported on the ui scheduler and, for the user's own groups, also
 * stored locally.
 */
class GroupRepositoryImpl @Inject constructor(
    private val vallelixService: VallelixService,
    private val dbHandler: IDBHandler,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : GroupRepository {

    /** The user's own groups are also stored locally. */
    override fun getGroups(
        networkEid: String,
        type: GroupsCollectionType,
        parentEid: String?,
        scope: String,
        count: Int,
        offset: Int,
        listener: GroupRepository.GroupsListener,
        errorListener: GroupRepository.ErrorListener
    ) {
        val options = HashMap<String, String>()
        // Types with no filter send no type option, so the server returns groups of every type.
        groupTypes(type)?.let { options["type"] = it }
        // The list of all groups asks for every group the user may see, not only the user's own.
        options["scope"] = if (type == GroupsCollectionType.NON_ENTERPRISE_GROUPS) "relevant_groups" else scope
        parentEid?.let { options["parent"] = it }
        vallelixService.getGroups(networkEid, count, offset, options).deliver(io, ui, { collection ->
            val groups = collection?.embedded?.groups.orEmpty()
            // Only the my_groups scope writes to the store; other scopes, such as searches, leave
            // it untouched.
            if (scope == MY_GROUPS_SCOPE) dbHandler.addGroups(groups)
            // Without meta in the body, the total is taken as this page's size; for example, a
            // page of 20 groups with no meta reports a total of 20.
            listener.onSuccess(groups, collection?.meta ?: GroupsCollection.Meta(total = groups.size))
        }, errorListener::onFailure)
    }

    /** The API's groupType filter; business units come with their local departments. */
    private fun groupTypes(type: GroupsCollectionType): String? = when (type) {
        // The when has no else, so a new GroupsCollectionType stops compilation until it is mapped
        // here.
        GroupsCollectionType.SEARCH, GroupsCollectionType.MY_GROUPS -> null
        GroupsCollectionType.NON_ENTERPRISE_GROUPS, GroupsCollectionType.MY_NON_ENTERPRISE_GROUPS,
        GroupsCollectionType.MY_BASIC_GROUPS_STRUCTURED, GroupsCollectionType.MY_BASIC_GROUPS_SEARCH -> "basic"
        GroupsCollectionType.MY_BUSINESS_UNITS -> "business_unit"
        GroupsCollectionType.MY_LOCAL_DEPARTMENTS -> "local_department"
        // The comma-joined value asks for both types in one request.
        GroupsCollectionType.MY_BUSINESS_UNITS_STRUCTURED, GroupsCollectionType.MY_BUSINESS_UNITS_SEARCH -> "business_unit,local_department"
        GroupsCollectionType.MY_DEPARTMENTS, GroupsCollectionType.MY_DEPARTMENTS_STRUCTURED, GroupsCollectionType.MY_DEPARTMENTS_SEARCH -> "department"
    }

    private companion object {
        const val MY_GROUPS_SCOPE = "my_groups"
    }
}
