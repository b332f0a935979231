/*
 * Loads one page of a network's feature announcements from the service, stores it in the
 * repository and reports whether another page may exist. Storing happens as a side effect before
 * the Boolean is derived from the same response.
 */
package com.vallelix.usecase

import com.vallelix.api.AnnouncementsService
import com.vallelix.storage.repository.FeatureAnnouncementRepository
import io.reactivex.rxjava3.core.Maybe
import javax.inject.Inject

/**
 * This use case is responsible for getting the feature announcements of a given network eid.
 */
class GetFeatureAnnouncementsUseCase @Inject constructor(
    private val announcementRepository: FeatureAnnouncementRepository,
    private val announcementsService: AnnouncementsService
) {
    fun execute(
        networkEid: String,
        offset: Int = 0,
        count: Int = 20
    ): Maybe<Boolean> {
        return announcementsService.getAnnouncements(
            networkEid,
            count,
            offset,
            "announcements"
        )
            .doOnSuccess {
                // Offset zero replaces what is stored for the network, and any later offset
                // appends. A missing list is stored as an empty one either way.
                if (offset == 0) {
                    announcementRepository.saveAnnouncements(
                        networkEid,
                        it.embedded?.announcements.orEmpty()
                    )
                } else {
                    announcementRepository.addAnnouncements(
                        networkEid,
                        it.embedded?.announcements.orEmpty()
                    )
                }
            }
            .map {
                val announcements = it.embedded?.announcements
                // True only when a full page came back, for example 20 items for a count of 20.
                // Getting 7 of 20, or no list at all, gives false.
                announcements != null && count == announcements.size
            }
    }
}
