/*
 * Downloads featured links for a network or for one of its groups and stores them through
 * FeaturedRepository. execute picks the endpoint by whether a group eid is given. Inside a
 * Completable it converts each response link with toModel and saves the list, so the Completable
 * finishes only after the save.
 */
package com.vallelix.usecase

import com.vallelix.api.FeaturedService
import com.vallelix.api.models.FeaturedResponse
import com.vallelix.model.domain.LinkModel
import com.vallelix.model.domain.LinkValue
import com.vallelix.storage.repository.featured.FeaturedRepository
import com.vallelix.util.Logger
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class LoadFeaturedUseCase @Inject constructor(
    private val featuredRepository: FeaturedRepository,
    private val featuredService: FeaturedService,
    private val logger: Logger
) {

    init {
        logger.setTag(LoadFeaturedUseCase::class.java.simpleName)
    }

    /**
     * A null groupEid selects the network-wide list, and that same null is handed on to save.
     */
    fun execute(networkEid: String, groupEid: String? = null): Completable {
        val observable = when (groupEid) {
            null -> featuredService.getForNetwork(networkEid)
            else -> featuredService.getForGroup(networkEid, groupEid)
        }

        return observable.flatMapCompletable { remoteResponseFeatured ->
            Completable.fromCallable {
                featuredRepository.save(
                    networkEid,
                    groupEid,
                    remoteResponseFeatured.links.mapNotNull { toModel(it) }
                )
            }
        }
    }

    /**
     * Maps "link" to a UrlModel built from value, and "fileLink" to a FileModel built from
     * fileInfo and dateModified. Because these fields are read with !!, a missing one throws
     * inside fromCallable and errors the Completable.
     */
    private fun toModel(remoteFeaturedLink: FeaturedResponse.Link): LinkModel? = when (remoteFeaturedLink.linkType) {
        TYPE_LINK, TYPE_FILE -> LinkModel(
            remoteFeaturedLink.linkId,
            remoteFeaturedLink.title,
            when (remoteFeaturedLink.linkType) {
                TYPE_LINK -> LinkValue.UrlModel(remoteFeaturedLink.linkId, remoteFeaturedLink.value!!)
                TYPE_FILE -> LinkValue.FileModel(
                    remoteFeaturedLink.linkId,
                    remoteFeaturedLink.fileInfo!!.EID,
                    remoteFeaturedLink.fileInfo.originalName,
                    remoteFeaturedLink.fileInfo.mimeType,
                    remoteFeaturedLink.fileInfo.url,
                    remoteFeaturedLink.dateModified!!.time
                )
                else -> throw IllegalStateException("Checked earlier. Not possible.")
            }
        )
        else -> {
            // Unknown types are reported to the logger and yield null instead of throwing.
            logger.report("Unexpected response", IllegalArgumentException("Unknown link type: ${remoteFeaturedLink.linkType}"))
            null
        }
    }

    companion object {
        const val TYPE_LINK = "link"
        const val TYPE_FILE = "fileLink"
    }
}
