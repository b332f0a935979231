/*
 * Listens on the "dnd:<network eid>" NotificationBus channel once init has run. Each payload
 * carrying both "user" and "enabled" becomes a DND change. The change is stored through
 * DndStatusUseCase, then sent to each registered Listener, then saved in PresenceDndRepository, in
 * that order.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import com.vallelix.model.Network
import com.vallelix.service.NotificationBus.ChannelListener
import com.vallelix.storage.repository.PresenceDndRepository
import com.vallelix.usecase.DndStatusUseCase

import org.json.JSONObject

@Singleton
class DndService @Inject constructor(
    private val notificationBus: NotificationBus,
    private val dndStatusUseCase: DndStatusUseCase,
    private val presenceDndRepository: PresenceDndRepository,
) : ChannelListener {
    interface Listener {
        fun onDndChange(userEid: String, enabled: Boolean)
    }

    /**
     * A listener added twice is called twice for each change.
     */
    private val listeners = mutableListOf<Listener>()

    fun init(network: Network) {
        notificationBus.subscribe(channelId(network.eid), this)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    override fun onNotification(data: JSONObject) {
        // A payload missing either key is dropped. optBoolean yields false when the value is
        // neither a boolean nor the string true or false.
        if (data.has("user") && data.has("enabled")) {
            val userEid = data.optString("user")
            notifyDndChange(userEid, data.optBoolean("enabled"))
        }
    }

    private fun notifyDndChange(userEid: String, enabled: Boolean) {
        dndStatusUseCase.updateDndInStorage(userEid, enabled)
        listeners.forEach { it.onDndChange(userEid, enabled) }
        presenceDndRepository.saveUserDnd(userEid, enabled)
    }

    private fun channelId(networkEid: String) = "$CHANNEL_PREFIX:$networkEid"
}

private const val CHANNEL_PREFIX = "dnd"
