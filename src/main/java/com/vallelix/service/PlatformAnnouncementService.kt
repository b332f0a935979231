/*
 * Keeps the locally stored platform announcement in step with messages on the
 * "platform_announcement" notification channel. subscribe and unsubscribe pass the same listener
 * instance, so the one registered is the one removed. Each message either clears the stored
 * announcement or is parsed with Gson and handed to the save use case. Messages that fail to parse
 * are logged as warnings and dropped.
 */
package com.vallelix.service

import javax.inject.Inject
import javax.inject.Singleton
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.vallelix.model.PlatformAnnouncementResponse
import com.vallelix.storage.repository.PlatformAnnouncementRepository
import com.vallelix.usecase.SaveNewPlatformAnnouncementUseCase
import com.vallelix.util.Logger
import org.json.JSONObject

@Singleton
class PlatformAnnouncementService @Inject constructor(
    private val notificationBus: NotificationBus,
    private val platformAnnouncementRepository: PlatformAnnouncementRepository,
    private val saveNewPlatformAnnouncementUseCase: SaveNewPlatformAnnouncementUseCase,
    private val gson: Gson
) {

    companion object {
        private val TAG: String = PlatformAnnouncementService::class.java.simpleName
    }

    fun subscribe() {
        notificationBus.subscribe("platform_announcement", channelListener)
    }

    fun unsubscribe() {
        notificationBus.unsubscribe("platform_announcement", channelListener)
    }

    private fun clearLocalAnnouncement() {
        platformAnnouncementRepository.clear()
    }

    private fun saveAnnouncement(data: JSONObject) {
        try {
            // The JSONObject is turned back into text so Gson can map it. Only JsonSyntaxException
            // is caught, so any exception from the use case reaches the caller.
            val announcement = gson.fromJson(data.toString(), PlatformAnnouncementResponse::class.java)
            saveNewPlatformAnnouncementUseCase.execute(announcement)
        } catch (e: JsonSyntaxException) {
            Logger.reportWarning(TAG, "Unexpected message received by Emitter", e)
        }
    }

    /**
     * A single instance is created with the service, so unsubscribe removes exactly what subscribe
     * added.
     */
    private val channelListener: NotificationBus.ChannelListener = object : NotificationBus.ChannelListener {
        override fun onNotification(data: JSONObject) {
            // isNull is true both for a missing key and for a JSON null. Both {"id": null, "type":
            // "banner"} and a message with no "type" clear the stored announcement.
            if (data.isNull("id") || data.isNull("type")) {
                clearLocalAnnouncement()
            } else {
                saveAnnouncement(data)
            }
        }
    }
}
