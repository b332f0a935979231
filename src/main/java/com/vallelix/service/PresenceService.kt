/*
 * Turns presence updates into Status values and fans them out. There are two sources:
 * notifications pushed on the "presence:<networkEid>" channel after init, and one-off lookups
 * through getPresenceStatusFromApi. Both go through onPresenceChanged, which accepts only the
 * status names "online", "idle" and "offline". Each accepted change goes to every registered
 * listener first and is then saved in PresenceDndRepository.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.model.Presence
import com.vallelix.storage.repository.PresenceDndRepository
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.util.Logger
import org.json.JSONObject

@Singleton
class PresenceService @Inject constructor(
    private val notificationBus: NotificationBus,
    private val userRepository: UserRepository,
    private val presenceDndRepository: PresenceDndRepository
) : NotificationBus.ChannelListener {

    interface Listener {
        fun onPresenceChange(userEid: String, status: Status)
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and remove takes out only
     * its first occurrence.
     */
    private val listeners = mutableListOf<Listener>()

    /**
     * The channel name embeds the network id; for example, "n42" subscribes to "presence:n42".
     * Nothing here unsubscribes a previous network.
     */
    fun init(networkEid: String) {
        notificationBus.subscribe("presence:$networkEid", this)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * A null Presence yields a null status name, which onPresenceChanged drops. Failures are only
     * logged.
     */
    fun getPresenceStatusFromApi(networkEid: String, userEid: String) {
        userRepository.getPresenceStatus(networkEid, userEid, object : UserRepository.SuccessListener<Presence> {
            override fun onSuccess(presence: Presence?) {
                onPresenceChanged(userEid, presence?.status, presence?.lastOnline)
            }
        }, object : UserRepository.ErrorListener {
            override fun onFailure(e: Throwable) {
                Logger.reportWarning(TAG, e.message)
            }
        })
    }

    private fun onPresenceChanged(userEid: String?, statusName: String?, lastOnline: String?) {
        if (userEid == null) return
        // Only Idle and Offline carry lastOnline. An unknown name such as "away" maps to null, so
        // no one is notified.
        val status: Status? = when (statusName) {
            "online" -> Status.Online
            "idle" -> Status.Idle(lastOnline)
            "offline" -> Status.Offline(lastOnline)
            else -> null
        }
        if (status != null) {
            notifyPresenceChange(userEid, status)
        }
    }

    override fun onNotification(data: JSONObject) {
        // Both keys must be present. A missing "lastOnline" becomes an empty string through
        // optString, not null as it can be on the API path.
        if (!data.has("user") || !data.has("status")) return
        onPresenceChanged(
            data.optString("user"),
            data.optString("status"),
            data.optString("lastOnline")
        )
    }

    /**
     * Listeners run before the status is saved, so a listener that throws also stops it from being
     * saved.
     */
    private fun notifyPresenceChange(userEid: String, status: Status) {
        notifyListeners(userEid, status)
        presenceDndRepository.saveUserPresence(userEid, status)
    }

    private fun notifyListeners(userEid: String, status: Status) {
        for (listener in listeners) {
            listener.onPresenceChange(userEid, status)
        }
    }

    companion object {
        internal val TAG = PresenceService::class.java.simpleName
    }
}
