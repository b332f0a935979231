/*
 * Runs one page of global search for a single result type, stores the page in the all-results
 * repository and reports whether another page may follow. globalSearchQueryProvider supplies the
 * embed, type filter and allow list for the request, and globalSearchMapper converts the response
 * into a SearchModel.
 */
package com.vallelix.usecase.search

import com.vallelix.api.SearchService
import com.vallelix.dagger.IoScheduler
import com.vallelix.storage.repository.search.GlobalSearchAllResultsRepository
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModel
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GlobalSearchForAllResultsUseCase @Inject internal constructor(
    private val searchService: SearchService,
    private val searchAllResultsRepository: GlobalSearchAllResultsRepository,
    private val globalSearchQueryProvider: GlobalSearchQueryProvider,
    private val globalSearchMapper: GlobalSearchMapper,
    @IoScheduler private val scheduler: Scheduler,
) {
    /**
     * Emits true when the page came back full, so a caller can go on to the next offset. For
     * example, with count 20, a page of 20 results gives true and a page of 12 gives false.
     */
    fun execute(
        networkEid: String,
        query: String?,
        type: SearchItemType,
        offset: Int = 0,
        count: Int = 20,
    ): Single<Boolean> =
        when {
            // A null or blank query skips the network and yields an empty model, and that model is
            // still stored by the step below.
            query.isNullOrBlank() -> Single.just(SearchModel(emptyList(), 0, type))
            else ->
                searchService.search(
                    networkEid = networkEid,
                    query = query,
                    count = count,
                    offset = offset,
                    embed = globalSearchQueryProvider.provideEmbed(type),
                    types = globalSearchQueryProvider.provideType(type),
                    allowedEids = globalSearchQueryProvider.provideAllowList(),
                ).map {
                    globalSearchMapper.mapToSearchModelByType(type, it.meta.numberOfHits, it.embedded)
                }
        }
            .doOnSuccess {
                // Offset 0 replaces the stored results for this type, and any other offset appends
                // to them. The observeOn below changes only where later steps are delivered, not
                // the thread this save runs on.
                if (offset == 0) searchAllResultsRepository.saveSearchResults(type, it)
                else searchAllResultsRepository.addSearchResults(type, it)
            }.map { searchModel ->
                searchModel.results.size == count
            }
            .observeOn(scheduler)
}
