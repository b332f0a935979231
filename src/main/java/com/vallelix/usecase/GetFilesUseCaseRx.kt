/*
 * Fetches one page of files for a network folder, or for the recent-files list, and stores it in
 * the files cache. It reports whether another page is likely to exist. Callers page through
 * results by passing larger offsets; the first page replaces the cached list and later pages are
 * appended to it.
 */
package com.vallelix.usecase

import com.vallelix.api.FilesService
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.LegacyFileModel
import com.vallelix.storage.repository.FilesRepository
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

private const val PAGE_SIZE = 30
/**
 * A parent folder eid equal to this marker means the recent-files endpoint is called instead of a
 * folder listing.
 */
private const val RECENT_FILES_LINK = "recent_files"

/**
 * @return true if next page exists
 */
class GetFilesUseCaseRx @Inject constructor(
    private val api: FilesService,
    private val filesRepository: FilesRepository,
    @IoScheduler private val scheduler: Scheduler
) {

    fun execute(
        networkEid: String,
        parentFolderEid: String,
        search: String? = null,
        offset: Int = 0,
        count: Int = PAGE_SIZE
    ): Single<Boolean> {
        val request = if (parentFolderEid == RECENT_FILES_LINK) {
            api.getRecentFiles(
                network = networkEid,
                search = search,
                offset = offset,
                count = count
            )
        } else {
            // A search in a folder also looks in its subfolders; browsing without a search lists
            // only the folder itself.
            val recursive = !search.isNullOrBlank()
            api.getFiles(
                network = networkEid,
                folderEid = parentFolderEid,
                search = search,
                recursive = recursive,
                offset = offset,
                count = count
            )
        }

        // A missing embedded block counts as an empty page. The page is reported as full when it
        // holds at least count items: with count 30, 30 items gives true and 12 gives false.
        return request.subscribeOn(scheduler)
            .map { it.embedded?.messages.orEmpty().map(::LegacyFileModel) }
            .doOnSuccess {
                // The cache key joins the folder and the search text, so each search keeps its own
                // list apart from plain browsing.
                val fileKey = filesRepository.createCompoundKey(parentFolderEid, search)
                // Offset 0 means a fresh first page, so it replaces the cached list.
                if (offset == 0) {
                    filesRepository.saveFiles(fileKey, it)
                } else {
                    filesRepository.addFiles(fileKey, it)
                }
            }
            .map { it.size >= count }
            .defaultIfEmpty(false)
    }
}
