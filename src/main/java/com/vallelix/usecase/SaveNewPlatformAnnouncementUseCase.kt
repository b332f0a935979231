/*
 * Stores a platform announcement from a response unless the stored one already has the same id, so
 * an announcement already held keeps its dismissed state. Any exception from the repository or the
 * mapping is caught and only logged at debug level.
 */
package com.vallelix.usecase

import com.gojuno.koptional.Some
import com.vallelix.model.PlatformAnnouncementResponse
import com.vallelix.model.domain.PlatformAnnouncementModel
import com.vallelix.model.domain.PlatformAnnouncementType
import com.vallelix.storage.repository.PlatformAnnouncementRepository
import com.vallelix.util.Logger
import javax.inject.Inject

class SaveNewPlatformAnnouncementUseCase @Inject constructor(
        private val platformAnnouncementRepository: PlatformAnnouncementRepository) {

    fun execute(platformAnnouncementResponse: PlatformAnnouncementResponse) {
        try {
            val oldPlatformAnnouncement = platformAnnouncementRepository.getPlatformAnnouncement()
            // An id match means it is the same announcement, and saving it again would reset
            // isDismissed to false.
            if (oldPlatformAnnouncement is Some &&
                    platformAnnouncementResponse.id == oldPlatformAnnouncement.value.id) {
                return
            }
            platformAnnouncementRepository.save(platformAnnouncementResponse.toModel())
        } catch (e: Exception) {
            Logger.debug(TAG, "Error on saving platform announcement")
        }
    }

    /**
     * Every new model starts undismissed, and date is null when the response has no message
     * parameters.
     */
    fun PlatformAnnouncementResponse.toModel(): PlatformAnnouncementModel =
            PlatformAnnouncementModel(
                    id = id,
                    type = PlatformAnnouncementType.fromString(type),
                    date = messageParameters?.date,
                    linkUrl = linkUrl,
                    isDismissed = false)

    /**
     * TAG is the class's simple name, used to label log entries.
     */
    companion object {
        private val TAG = SaveNewPlatformAnnouncementUseCase::class.java.simpleName
    }
}
