/*
 * Routes a request for one page of users to the UserRepository query that matches a
 * UsersCollectionType, and relays the result to a single Listener. The public getUsers checks that
 * the types which need a parentEid or groupEid have one, then its when picks one private helper
 * per repository method. Each helper wraps the caller's Listener in a UserCollectionListener and
 * an ErrorListener, passing entries, totalCount and the Throwable through unchanged. The class
 * keeps no state besides the injected repository.
 */
package com.vallelix.usecase

import com.vallelix.model.Message
import com.vallelix.model.User
import com.vallelix.storage.repository.user.UserRepository
import java.util.Locale
import javax.inject.Inject

/**
 * Use case to get different user collections
 */
class GetUsersUseCase @Inject constructor(
    private val userRepository: UserRepository
) {


    /**
     * Get the current user
     *
     * @return The user
     */
    fun getCurrentUser(): User {
        return userRepository.currentUser
    }

    /**
     * Results come only through the listener, not a return value, and whether they arrive
     * synchronously depends on the repository. Parameters that the chosen type does not use are
     * ignored, and offset and limit are forwarded unchanged.
     */
    fun getUsers(
        networkEid: String?,
        groupEid: String?,
        parentEid: String?,
        status: Message.RsvpStatus?,
        query: String?,
        type: UsersCollectionType?,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        // Only LIKERS and AUDIENCE are checked for a parentEid here. The news and task types also
        // forward parentEid, but they go through without this check.
        val typesUsingParentEid =
            type === UsersCollectionType.LIKERS || type === UsersCollectionType.AUDIENCE
        val typesUsingGroupEid = type === UsersCollectionType.GROUP_MEMBERS || type === UsersCollectionType.GROUP_NON_MEMBERS
        // These checks run before any dispatch, so a missing id makes the call throw to the caller
        // and the listener is never called. For example, LIKERS with a null parentEid throws,
        // while NETWORK with a null parentEid proceeds.
        if (parentEid == null && typesUsingParentEid) {
            throw IllegalArgumentException("Trying to get likers/audience without a parentEid")
        }
        if (groupEid == null && typesUsingGroupEid) {
            throw IllegalArgumentException("Trying to get group members without a groupEid")
        }
        // The null branch lets the when cover the nullable type, so each new UsersCollectionType
        // constant needs its own branch here.
        when (type) {
            UsersCollectionType.GROUP_MEMBERS -> getGroupMembers(networkEid, groupEid, query, offset, limit, listener)
            // These three types share the repository's getUsers. Only GROUP_NON_MEMBERS is
            // guaranteed a groupEid by the check above, so BUSINESS_UNIT and USERS may forward
            // null. The six arguments resolve this call to the private overload, not back to this
            // method.
            UsersCollectionType.GROUP_NON_MEMBERS, UsersCollectionType.BUSINESS_UNIT, UsersCollectionType.USERS -> getUsers(
                networkEid,
                groupEid,
                query,
                offset,
                limit,
                listener
            )
            UsersCollectionType.LIKERS -> getLikers(networkEid, parentEid, offset, limit, listener)
            // The four news types differ only in the AddresseesType passed to the repository's
            // getAddressees.
            UsersCollectionType.NEWS_READERS -> getAddressees(
                networkEid,
                parentEid,
                UserRepository.AddresseesType.HAVE_READ,
                offset,
                limit,
                listener
            )
            UsersCollectionType.NEWS_NON_READERS -> getAddressees(
                networkEid,
                parentEid,
                UserRepository.AddresseesType.HAVE_NOT_READ,
                offset,
                limit,
                listener
            )
            UsersCollectionType.NEWS_ACKNOWLEDGERS -> getAddressees(
                networkEid,
                parentEid,
                UserRepository.AddresseesType.HAVE_ACKNOWLEDGED,
                offset,
                limit,
                listener
            )
            UsersCollectionType.NEWS_NON_ACKNOWLEDGERS -> getAddressees(
                networkEid,
                parentEid,
                UserRepository.AddresseesType.HAVE_NOT_ACKNOWLEDGED,
                offset,
                limit,
                listener
            )
            // The task types also name an AddresseesType, but getAssignees reduces it to a boolean
            // before calling the repository.
            UsersCollectionType.TASK_COMPLETED -> getAssignees(
                networkEid,
                parentEid,
                UserRepository.AddresseesType.HAVE_COMPLETED,
                offset,
                limit,
                listener
            )
            UsersCollectionType.TASK_NOT_COMPLETED -> getAssignees(
                networkEid,
                parentEid,
                UserRepository.AddresseesType.HAVE_NOT_COMPLETED,
                offset,
                limit,
                listener
            )
            // AUDIENCE is the only type whose status argument is used.
            UsersCollectionType.AUDIENCE -> getAudience(
                networkEid,
                parentEid,
                status,
                offset,
                limit,
                listener
            )
            // NETWORK uses neither groupEid nor parentEid, so no check above applies to it.
            UsersCollectionType.NETWORK -> getNetworkUsers(networkEid, query, offset, limit, listener)
            // A null type does nothing, and the listener is never called, so a caller waiting on
            // it gets no answer.
            null -> {}
        }
    }

    private fun getNetworkUsers(
        networkEid: String?,
        query: String?,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        // The two anonymous adapters turn the repository's separate success and error callbacks
        // into the caller's one Listener. Each helper below repeats this pattern.
        userRepository.getNetworkUsers(networkEid,
                query,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    private fun getGroupMembers(
        networkEid: String?,
        groupEid: String?,
        query: String?,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        userRepository.getGroupMembers(networkEid,
                groupEid,
                query,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    /**
     * This overload has six parameters and no type, status or parentEid, which keeps it distinct
     * from the public dispatcher of the same name.
     */
    private fun getUsers(
        networkEid: String?,
        groupEid: String?,
        query: String?,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        userRepository.getUsers(networkEid,
                groupEid,
                query,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    /**
     * The repository's likers query takes no query text, so a search string passed for LIKERS is
     * dropped.
     */
    private fun getLikers(
        networkEid: String?,
        parentEid: String?,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        userRepository.getLikers(networkEid,
                parentEid,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    /**
     * The AddresseesType is passed to the repository as received.
     */
    private fun getAddressees(
        networkEid: String?,
        parentEid: String?,
        addresseesType: UserRepository.AddresseesType,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        userRepository.getAddressees(networkEid,
                parentEid,
                addresseesType,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    private fun getAssignees(
        networkEid: String?,
        parentEid: String?,
        addresseesType: UserRepository.AddresseesType,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        // The flag is true only for HAVE_COMPLETED. Any other value, including HAVE_NOT_COMPLETED,
        // yields false, so TASK_NOT_COMPLETED asks for assignees who have not completed.
        userRepository.getAssignees(networkEid,
                parentEid,
                addresseesType == UserRepository.AddresseesType.HAVE_COMPLETED,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    private fun getAudience(
        networkEid: String?,
        parentEid: String?,
        status: Message.RsvpStatus?,
        offset: Int,
        limit: Int,
        listener: Listener
    ) {
        // The status is sent as the lowercase form of its toString(). Locale.US keeps this case
        // mapping independent of the device's default locale. A null status stays null and is
        // forwarded as null, via the safe calls.
        val apiStatus = status?.toString()?.lowercase(Locale.US)
        userRepository.getMessageAudience(networkEid,
                parentEid,
                apiStatus,
                offset,
                limit,
                object : UserRepository.UserCollectionListener {
                    override fun onSuccess(entries: List<User>, totalCount: Int) {
                        listener.onSuccess(entries, totalCount)
                    }
                },
                object : UserRepository.ErrorListener {
                    override fun onFailure(t: Throwable) {
                        listener.onError(t)
                    }
                })
    }

    /**
     * onSuccess receives the page and totalCount exactly as the repository reported them. onError
     * receives the repository's Throwable; the argument checks in getUsers throw instead of
     * reaching this callback.
     */
    interface Listener {
        fun onSuccess(entries: List<User>, totalCount: Int)
        fun onError(exception: Throwable)
    }

    /**
     * Each of these thirteen constants has its own branch in getUsers, and some share the same
     * helper.
     */
    enum class UsersCollectionType {
        GROUP_MEMBERS, GROUP_NON_MEMBERS, LIKERS, NEWS_READERS, NEWS_NON_READERS, NEWS_ACKNOWLEDGERS, NEWS_NON_ACKNOWLEDGERS, USERS, AUDIENCE, NETWORK, BUSINESS_UNIT, TASK_COMPLETED, TASK_NOT_COMPLETED
    }

}
