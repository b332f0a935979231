/*
 * Runs a global search and stores the outcome. A null or blank query short-circuits to an empty
 * list. Otherwise one response covering every item type is fetched and split into one SearchModel
 * per type through the mapper. The list is then handed to the repository before completing without
 * a value.
 */
package com.vallelix.usecase.search

import com.vallelix.api.SearchService
import com.vallelix.api.models.SearchResponse
import com.vallelix.storage.repository.search.GlobalSearchRepository
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject

class GlobalSearchUseCase @Inject internal constructor(
    private val searchService: SearchService,
    private val searchRepository: GlobalSearchRepository,
    private val searchQueryProvider: GlobalSearchQueryProvider,
    private val globalSearchMapper: GlobalSearchMapper
) {
  /**
   * Callers learn only success or failure, so results must be read back from the repository. A
   * blank query still saves an empty list, which means the save runs on every successful call.
   */
  fun execute(networkEid: String, query: String?, maxItems: Int): Completable =
      if (query.isNullOrBlank()) {
            Single.just(emptyList())
          } else {
            getGlobalSearchApiObservable(networkEid, query, maxItems)
          }
          .doOnSuccess { searchModels: List<SearchModel> ->
            searchRepository.saveSearchModels(searchModels)
          }
          .ignoreElement()

  /**
   * A single request asks for all types at once, using the combined embed and type strings. A
   * service error skips the save and reaches the caller of execute.
   */
  private fun getGlobalSearchApiObservable(
      networkEid: String,
      query: String,
      maxItems: Int
  ): Single<List<SearchModel>> =
      searchService
          .search(
              networkEid = networkEid,
              searchQuery = query,
              maxItems = maxItems,
              embed = searchQueryProvider.provideEmbed(),
              type = searchQueryProvider.provideType(),
              allowList = searchQueryProvider.provideAllowList()
          )
          .flatMap { searchResponse: SearchResponse ->
            val numberOfHits = searchResponse.meta.numberOfHits
            val embedded = searchResponse.embedded

            // Every enum value, UNKNOWN included, goes to the mapper with the same hit counts and
            // embedded data. Each inner source emits synchronously, so the list keeps enum
            // declaration order.
            Observable.fromIterable(SearchItemType.values().toList())
                .flatMap { type ->
                  globalSearchMapper.mapToSearchModelByType(type, numberOfHits, embedded)?.let {
                    // Types the mapper returns null for, or that have zero hits, are dropped. For
                    // example, 5 user hits and 0 group hits yield a user model but no group model.
                    if (it.numberOfHits <= 0) {
                      Observable.empty()
                    } else {
                      Observable.just(it)
                    }
                  }
                      ?: Observable.empty()
                }
                .toList()
          }
}
