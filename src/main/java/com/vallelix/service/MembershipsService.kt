/*
 * Fetches the user's group memberships in a network through Retrofit, stores them locally and
 * keeps the latest list in memory. Every path in fetchGroups ends in onGroupsLoaded, which
 * publishes the list, marks the service initialized and tells each registered listener. A listener
 * added later gets the current list when it is added.
 */
package com.vallelix.service

import com.vallelix.api.VallelixService
import com.vallelix.model.Group
import com.vallelix.model.GroupsCollection
import com.vallelix.storage.IDBHandler
import com.vallelix.util.Logger
import java.util.concurrent.CopyOnWriteArraySet
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The groups the user belongs to in the active network. Listeners hear each completed fetch; one
 * added after a fetch completed hears its result at once.
 */
@Singleton
class MembershipsService @Inject constructor(
    private val vallelixService: VallelixService,
    private val dbHandler: IDBHandler,
) {
    @Volatile
    var groups: List<Group> = emptyList()
        private set

    @Volatile
    private var initialized = false
    private val listeners = CopyOnWriteArraySet<InitializationListener>()

    /** Without a user eid the active profile's is used. A failed fetch keeps the known groups. */
    fun fetchGroups(networkEid: String, userEid: String?) {
        val eid = userEid ?: dbHandler.activeProfileUser?.eid
        // With no user known there is nothing to ask for, so listeners still hear an empty result
        // rather than waiting.
        if (eid == null) {
            onGroupsLoaded(emptyList())
            return
        }
        vallelixService.getMemberships(networkEid, eid).enqueue(object : Callback<GroupsCollection> {
            override fun onResponse(call: Call<GroupsCollection>, response: Response<GroupsCollection>) {
                if (response.isSuccessful) {
                    val loaded = response.body()?.embedded?.groups.orEmpty()
                    dbHandler.addGroups(loaded)
                    onGroupsLoaded(loaded)
                } else {
                    // An HTTP error status goes through the same path as a network failure, so it
                    // is logged and the old groups are republished.
                    onFailure(call, IllegalStateException("Memberships: HTTP ${response.code()}"))
                }
            }

            override fun onFailure(call: Call<GroupsCollection>, t: Throwable) {
                Logger.reportWarning(TAG, "Fetching memberships failed", t)
                // Republishing the known list still completes initialization, so waiting listeners
                // are not left hanging; on a first failure that list is empty.
                onGroupsLoaded(groups)
            }
        })
    }

    fun addInitializationListener(listener: InitializationListener) {
        // add returns false for a listener already registered, so a duplicate add does not replay
        // the result.
        if (listeners.add(listener) && initialized) listener.onGroupsInitialized(groups)
    }

    fun removeInitializationListener(listener: InitializationListener) {
        listeners.remove(listener)
    }

    /** Whether the user belongs to a business unit or department. */
    fun isMemberOfEnterpriseGroup(): Boolean = groups.any { it.groupType in ENTERPRISE_GROUP_TYPES }

    private fun onGroupsLoaded(loaded: List<Group>) {
        groups = loaded
        initialized = true
        listeners.forEach { it.onGroupsInitialized(loaded) }
    }

    interface InitializationListener {
        fun onGroupsInitialized(initializedGroups: List<Group>)
    }

    private companion object {
        const val TAG = "MembershipsService"
        val ENTERPRISE_GROUP_TYPES = setOf("business_unit", "department", "local_department")
    }
}
