/*
 * Implements the callback user operations over the user, auth and general services and the local
 * store, handing each request to deliver with the io and ui schedulers. User lists arrive either
 * as Singles or as Retrofit Calls; Calls are wrapped by single so every list passes through
 * deliverUsers. When a fetched user or DnD belongs to the active profile, the stored profile is
 * replaced before the listener is called, so getCurrentUser already reads the new data.
 */
package com.vallelix.storage.repository.user

import com.vallelix.api.AuthService
import com.vallelix.api.UserService
import com.vallelix.api.VallelixService
import com.vallelix.api.models.DndRequestBody
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Dnd
import com.vallelix.model.Presence
import com.vallelix.model.User
import com.vallelix.model.UsersCollectionResponse
import com.vallelix.model.api.request.UserProfileRequest
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.deliver
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Call
import retrofit2.HttpException

@Singleton
class UserRepositoryImpl @Inject constructor(
    private val userService: UserService,
    private val vallelixService: VallelixService,
    private val authService: AuthService,
    private val dbHandler: IDBHandler,
    @IoScheduler private val io: Scheduler,
    @UiScheduler private val ui: Scheduler,
) : UserRepository {

    override fun getCurrentUser(): User? = dbHandler.activeProfileUser

    /**
     * currentUser here calls getCurrentUser, so the store is read again; null when no profile is
     * active.
     */
    override fun getCurrentUserId(): String? = currentUser?.eid

    override fun getUser(networkEid: String, userEid: String, zoneId: String, listener: UserRepository.UserListener, errorListener: UserRepository.ErrorListener) {
        // The fetched user is stored only if it is the active profile (see storeIfCurrent), and
        // that happens before listener is called.
        userService.getUser(networkEid, userEid)
            .doOnSuccess(::storeIfCurrent)
            .deliver(io, ui, listener::onSuccess, errorListener::onFailure)
    }

    /** Sends the changes, then reloads the user, who is stored as the active profile. */
    override fun updateUserInfo(networkEid: String, request: UserProfileRequest, zoneId: String, listener: UserRepository.UserListener, errorListener: UserRepository.ErrorListener) {
        // The update's own answer is dropped: only after it succeeds is the user fetched again,
        // and that copy is stored if its eid is the active profile's, then delivered.
        userService.updateUserProfile(networkEid, request.eid, request)
            .flatMap { userService.getUser(networkEid, request.eid) }
            .doOnSuccess(::storeIfCurrent)
            .deliver(io, ui, listener::onSuccess, errorListener::onFailure)
    }

    override fun forgotPassword(email: String, listener: UserRepository.PasswordRequestListener, errorListener: UserRepository.ErrorListener) {
        // Whatever the auth service returns is ignored; the listener only learns that the request
        // succeeded.
        authService.forgotPassword(email).deliver(io, ui, { listener.onSuccess() }, errorListener::onFailure)
    }

    override fun getPresenceStatus(networkEid: String, userEid: String, listener: UserRepository.SuccessListener<Presence>, errorListener: UserRepository.ErrorListener) {
        vallelixService.getPresence(networkEid, userEid).deliver(io, ui, { listener.onSuccess(it ?: Presence()) }, errorListener::onFailure)
    }

    override fun getDndStatus(networkEid: String, userEid: String, listener: UserRepository.SuccessListener<Dnd>, errorListener: UserRepository.ErrorListener) =
        deliverDnd(vallelixService.getDnd(networkEid, userEid), userEid, listener, errorListener)

    override fun setDndStatus(networkEid: String, userEid: String, body: DndRequestBody, listener: UserRepository.SuccessListener<Dnd>, errorListener: UserRepository.ErrorListener) =
        deliverDnd(vallelixService.setDnd(networkEid, userEid, body), userEid, listener, errorListener)

    override fun setDndSchedule(networkEid: String, userEid: String, dnd: Dnd, listener: UserRepository.SuccessListener<Dnd>, errorListener: UserRepository.ErrorListener) =
        deliverDnd(vallelixService.setDndSchedule(networkEid, userEid, dnd), userEid, listener, errorListener)

    /** The answer is the user's DnD as the server now has it; the active user's is stored. */
    private fun deliverDnd(call: Call<Dnd>, userEid: String, listener: UserRepository.SuccessListener<Dnd>, errorListener: UserRepository.ErrorListener) {
        call.deliver(io, ui, {
            // A missing body becomes a default Dnd, which is then stored and delivered like any
            // other.
            val dnd = it ?: Dnd()
            // Storing comes before the listener, so a listener reading getCurrentUser already sees
            // the new DnD; nothing is written when userEid is not the active profile's.
            setDndOfActiveUserInStorage(dnd, userEid)
            listener.onSuccess(dnd)
        }, errorListener::onFailure)
    }

    override fun setDndOfActiveUserInStorage(dnd: Dnd, userEid: String) {
        // Replaces the stored active user with a copy carrying the new dnd; with no active user,
        // or another user's eid, nothing is written.
        currentUser?.takeIf { it.eid == userEid }?.let { dbHandler.replaceUser(it.copy(dnd = dnd), true) }
    }

    /**
     * The same request as getUsers without a group: group and the next two filters are empty
     * strings, and a null query is sent as empty.
     */
    override fun getNetworkUsers(networkEid: String, query: String?, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) =
        deliverUsers(userService.getUsers(networkEid, "", "", "", query.orEmpty(), offset, limit), listener, errorListener)

    override fun getGroupMembers(networkEid: String, groupEid: String, query: String?, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) =
        deliverUsers(userService.getGroupMembers(networkEid, groupEid, query.orEmpty(), offset, limit), listener, errorListener)

    /**
     * A null groupEid is sent as an empty string, which makes this the same request as
     * getNetworkUsers.
     */
    override fun getUsers(networkEid: String, groupEid: String?, query: String?, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) =
        deliverUsers(userService.getUsers(networkEid, groupEid.orEmpty(), "", "", query.orEmpty(), offset, limit), listener, errorListener)

    override fun getLikers(networkEid: String, parentEid: String, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) =
        deliverUsers(userService.getMessageLikers(networkEid, parentEid, offset, limit), listener, errorListener)

    override fun getAddressees(networkEid: String, parentEid: String, type: UserRepository.AddresseesType, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) {
        // The when covers every AddresseesType, so a new type must be handled here before this
        // compiles. Each pair's boolean is true for the HAVE_ type, e.g. HAVE_NOT_ACKNOWLEDGED
        // asks getAcknowledgers with false.
        val users = when (type) {
            UserRepository.AddresseesType.HAVE_READ, UserRepository.AddresseesType.HAVE_NOT_READ ->
                userService.getMessageReaders(networkEid, parentEid, type == UserRepository.AddresseesType.HAVE_READ, offset, limit)
            // Acknowledgers and assignees come as Retrofit Calls and go through single; readers
            // already come as a Single.
            UserRepository.AddresseesType.HAVE_ACKNOWLEDGED, UserRepository.AddresseesType.HAVE_NOT_ACKNOWLEDGED ->
                single(vallelixService.getAcknowledgers(networkEid, parentEid, type == UserRepository.AddresseesType.HAVE_ACKNOWLEDGED, offset, limit))
            UserRepository.AddresseesType.HAVE_COMPLETED, UserRepository.AddresseesType.HAVE_NOT_COMPLETED ->
                single(vallelixService.getAssignees(networkEid, parentEid, type == UserRepository.AddresseesType.HAVE_COMPLETED, offset, limit))
        }
        deliverUsers(users, listener, errorListener)
    }

    override fun getAssignees(networkEid: String, parentEid: String, completed: Boolean, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) =
        deliverUsers(single(vallelixService.getAssignees(networkEid, parentEid, completed, offset, limit)), listener, errorListener)

    override fun getMessageAudience(networkEid: String, parentEid: String, rsvpStatus: String?, offset: Int, limit: Int, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) =
        deliverUsers(userService.getAudience(networkEid, parentEid, rsvpStatus.orEmpty(), offset, limit), listener, errorListener)

    /**
     * The Call runs synchronously when the Single is subscribed; a Retrofit Call can be executed
     * only once, so this Single must be subscribed only once. A non-2xx status throws
     * HttpException into the error path, and an empty body becomes a default
     * UsersCollectionResponse.
     */
    private fun single(call: Call<UsersCollectionResponse>): Single<UsersCollectionResponse> =
        Single.fromCallable {
            val response = call.execute()
            if (!response.isSuccessful) throw HttpException(response)
            response.body() ?: UsersCollectionResponse()
        }

    private fun deliverUsers(users: Single<UsersCollectionResponse>, listener: UserRepository.UserCollectionListener, errorListener: UserRepository.ErrorListener) {
        users.deliver(io, ui, { listener.onSuccess(it.users, it.total) }, errorListener::onFailure)
    }

    private fun storeIfCurrent(user: User) {
        // Only the active profile is stored. A fetched user with no dnd keeps the stored one:
        // fetched null and stored D give a stored user with D, so reloading never clears a DnD.
        if (user.eid == currentUserId) dbHandler.replaceUser(user.copy(dnd = user.dnd ?: currentUser?.dnd), true)
    }
}
