package com.vallelix.ui.globalsearch.results

import android.Manifest
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.search.GlobalSearchRepository
import com.vallelix.storage.repository.search.SearchSuggestionsRepository
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel.SearchItemType.*
import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.usecase.CheckPermissionsUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.GetLocalizedGroupUseCase
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.SearchDocumentModel
import com.vallelix.usecase.model.SearchImageModel
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SearchVideoModel
import com.vallelix.usecase.search.GetSuggestionsUseCase
import com.vallelix.usecase.search.GlobalSearchUseCase
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject

class GlobalSearchResultsInteractor(
    internal val searchUseCase: GlobalSearchUseCase,
    internal val getSuggestionsUseCase: GetSuggestionsUseCase,
    internal val getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
    private val checkPermissionsUseCase: CheckPermissionsUseCase,
    private val downloadFileUseCase: DownloadFileRxUseCase,
    internal val searchRepository: GlobalSearchRepository,
    private val suggestionsRepository: SearchSuggestionsRepository,
    featureToggleRepository: FeatureToggleRepository,
    internal val getLocalizedGroupUseCase: GetLocalizedGroupUseCase,
    @IoScheduler internal val ioScheduler: Scheduler,
) : Interactor<GlobalSearchResultsAction, GlobalSearchResultsResult> {

    /**
     * A BehaviorSubject replays the latest query to each new subscriber, so a resubscribe restarts
     * the current search.
     */
    internal val querySubject = BehaviorSubject.create<Query>()
    internal val resultFlag = BehaviorSubject.create<Optional<Boolean>>()
    /**
     * Starts with an empty set, so subscribers always get a value before any results arrive.
     */
    internal val filtersSubject: BehaviorSubject<Set<FilterModel>> =
        BehaviorSubject.createDefault(emptySet())

    private val searchResultDataObservable = SearchResultDataObservable(this)

    /**
     * For suggestions the middle slot of the Triple is always null.
     */
    private val suggestionDataObservable = { query: Query ->
        suggestionsRepository.observe(query.query)
            .map { suggestions -> Triple(query, null, suggestions) }
    }

    /**
     * Queries are handled on the IO scheduler. A repeated equal query is skipped. switchMap drops
     * the previous query's stream as soon as a new query arrives, so stale results are never mixed
     * in.
     */
    internal val dataObservable = querySubject
        .observeOn(ioScheduler)
        .distinctUntilChanged()
        .switchMap {
            when (it.type) {
                Query.Type.RESULT -> searchResultDataObservable(it)
                Query.Type.SUGGESTION -> suggestionDataObservable(it)
            }
        }

    internal val featureToggleObservable: Observable<FeatureToggleModel> =
        featureToggleRepository.observeCombinedToggles().distinctUntilChanged()

    internal val subscribeProcessor = SubscribeProcessor(interactor = this)

    internal val subscribeToFiltersProcessor = SubscribeToFiltersProcessor(interactor = this)

    internal val loadProcessor = LoadProcessor(interactor = this)

    internal val submitQueryProcessor = SubmitQueryProcessor(interactor = this)

    internal val changeQueryProcessor = ChangeQueryProcessor(interactor = this)

    internal val navigateToDetailProcessor = NavigateToDetailProcessor(interactor = this)

    internal val navigateToDetailFromSuggestionsProcessor = NavigateToDetailFromSuggestionsProcessor(interactor = this)

    internal val navigateToDrilldownProcessor = NavigateToDrilldownProcessor(interactor = this)

    internal val feedbackFormProcessor = FeedbackFormProcessor(interactor = this)

    internal val selectFilterProcessor = SelectFilterProcessor(interactor = this)

    override fun actionProcessor(): ObservableTransformer<in GlobalSearchResultsAction, out GlobalSearchResultsResult> =
        ActionProcessor(interactor = this)

    internal fun findBySearchType(
        filters: Set<FilterModel>,
        type: SearchItemType?
    ): FilterModel? =
        filters.firstOrNull {
            // The All filter matches only a null type. Only the first matching filter is returned.
            when (it) {
                is FilterModel.AllFilterModel -> type == null
                is FilterModel.SearchFilterModel -> type == it.type
            }
        }

    // Moves the selected filter to the front of the set
    internal fun arrangeOrderOfFilters(
        filters: Set<FilterModel>,
        selectedFilter: FilterModel
    ): Set<FilterModel> {
        // Set addition keeps insertion order, so the selected filter comes first. It is added even
        // when it was not in the set. For example, selecting Video in {All, Image, Video} gives
        // {Video, All, Image}.
        val rest = filters - selectedFilter
        return setOf(selectedFilter) + rest
    }

    private fun mapCommentNavigation(eid: String, type: MessageModel.Type?) =
        when (type) {
            // Official announcements open as events, and NORMAL opens the same way as UPDATE.
            MessageModel.Type.OFFICIAL_ANNOUNCEMENT -> SearchNavigation.Event(eid)
            MessageModel.Type.UPDATE -> SearchNavigation.Update(eid)
            MessageModel.Type.POLL -> SearchNavigation.Poll(eid)
            MessageModel.Type.NORMAL -> SearchNavigation.Update(eid)
            MessageModel.Type.NEWS -> SearchNavigation.News(eid)
            else -> null
        }

    private fun getDownloadFileObservable(
        mime: String,
        networkEid: String,
        filename: String,
        fileUrl: String
    ): Observable<GlobalSearchResultsResult> =
        checkPermissionsUseCase.execute(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .flatMapObservable { hasPermission ->
                if (hasPermission) {
                    // Download errors become completion, so a failed download does not terminate
                    // this stream.
                    concatWith(
                        downloadFileUseCase
                            .execute(fileUrl, filename, mime, networkEid)
                            .onErrorComplete()
                            .toObservable<GlobalSearchResultsResult>(),
                        GlobalSearchResultsResult.FileDownloadStarted
                    )
                } else {
                    // Without storage permission nothing is downloaded. The UI is asked to request
                    // the permission instead.
                    Observable.just(GlobalSearchResultsResult.RequestStoragePermission)
                }
            }

    /**
     * filterSome drops absent items and ofType drops items of other model classes. If the item is
     * never present, nothing is emitted.
     */
    private fun findFileByEid(itemEid: String): Observable<SearchDocumentModel> =
        searchRepository.observeSearchItem(itemEid, SearchItemType.DOCUMENT).filterSome()
            .ofType(SearchDocumentModel::class.java)

    private fun findImageByEid(itemEid: String): Observable<SearchImageModel> =
        searchRepository.observeSearchItem(itemEid, SearchItemType.IMAGE).filterSome()
            .ofType(SearchImageModel::class.java)

    private fun toObservable(navigation: SearchNavigation?): Observable<GlobalSearchResultsResult> =
        Observable.just(GlobalSearchResultsResult.Navigate(navigation))

    private fun findVideoByEid(itemEid: String): Observable<SearchVideoModel> =
        searchRepository.observeSearchItem(itemEid, SearchItemType.VIDEO).filterSome()
            .ofType(SearchVideoModel::class.java)

    internal fun toNavigationResult(
        searchItemType: SearchItemUiModel.SearchItemType,
        eid: String,
        commentType: MessageModel.Type? = null,
        networkEid: String
    ): Observable<GlobalSearchResultsResult> =
        when (searchItemType) {
            USER -> toObservable(SearchNavigation.User(eid))
            MESSAGE -> toObservable(SearchNavigation.Update(eid))
            // An unmapped or null comment type still emits Navigate, with a null destination.
            COMMENT -> toObservable(mapCommentNavigation(eid, commentType))
            CONVERSATION -> toObservable(SearchNavigation.Conversation(eid))
            NEWS -> toObservable(SearchNavigation.News(eid))
            FILE ->
                findFileByEid(itemEid = eid).flatMap { file ->
                    val url = file.fileUrl ?: throw IllegalAccessException("fileUrl must not be null")
                    getDownloadFileObservable(file.mimeType, networkEid, file.filename, url)
                }
            EVENT -> toObservable(SearchNavigation.Event(eid))
            IMAGE ->
                findImageByEid(itemEid = eid).flatMap {
                    toObservable(SearchNavigation.Image(it.url, it.name))
                }
            VIDEO ->
                findVideoByEid(itemEid = eid).flatMap {
                    toObservable(SearchNavigation.Video(it.hls, it.url, it.name))
                }
            // All three group kinds open the same group screen.
            GROUP -> toObservable(SearchNavigation.Group(eid))
            GROUP_OFFICIAL -> toObservable(SearchNavigation.Group(eid))
            GROUP_UNOFFICIAL -> toObservable(SearchNavigation.Group(eid))
            POLL -> toObservable(SearchNavigation.Poll(eid))
            // Unsupported items emit nothing and complete at once.
            UNSUPPORTED -> Observable.empty<GlobalSearchResultsResult>()
        }

    /**
     * Suggestion queries never produce filters.
     */
    internal fun getFilterModels(data: Query, searchModels: List<SearchModel>): Set<FilterModel> =
        if (data.type == Query.Type.RESULT) mapToFilterModels(searchModels) else emptySet()

    // Prepends an "all" filter holding the total number of hits when there are any filters
    private fun mapToFilterModels(searchModels: List<SearchModel>): Set<FilterModel> {
        val filters = searchModels.map {
            FilterModel.SearchFilterModel(type = it.searchItemType, numberOfHits = it.numberOfHits)
        }.toSet()

        return if (filters.isEmpty()) {
            filters
        } else {
            // For example, Image with 3 hits and Video with 2 give All(5), placed ahead of them.
            // With no filters, no All entry is added.
            val allHits = filters.sumOf { it.numberOfHits }
            setOf(FilterModel.AllFilterModel(allHits)) + filters
        }
    }
}
