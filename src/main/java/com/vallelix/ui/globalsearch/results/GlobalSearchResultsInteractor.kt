/*
 * Turns global search actions into results by routing each action type through its own RxJava
 * transformer; several transformers are separate classes built with this interactor. Three
 * BehaviorSubjects hold the shared state: querySubject keeps the latest query, resultFlag gates
 * whether search results flow, and filtersSubject keeps the ordered filter set, which starts
 * empty. dataObservable switches to repository results or to suggestions for each new distinct
 * query, and emits triples in which one list slot is null. Navigation actions map the tapped
 * item's type to a SearchNavigation, and documents go through a storage permission check before a
 * download starts.
 */
package com.vallelix.ui.globalsearch.results

import android.Manifest
import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.search.GlobalSearchRepository
import com.vallelix.storage.repository.search.SearchSuggestionsRepository
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchItemUiModel.SearchItemType.*
import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.ui.globalsearch.toDomainModel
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
import com.vallelix.usecase.model.SuggestionModel
import com.vallelix.usecase.search.GetSuggestionsUseCase
import com.vallelix.usecase.search.GlobalSearchUseCase
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject

/**
 * featureToggleRepository is not stored as a field; only the derived featureToggleObservable is
 * kept.
 */
class GlobalSearchResultsInteractor @Inject internal constructor(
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
     * Replays the latest Query to new subscribers, which lets navigateToDrilldownProcessor read
     * the current query text.
     */
    internal val querySubject = BehaviorSubject.create<Query>()
    /**
     * None values are dropped by filterSome, so pushing None neither emits nor cancels an active
     * result stream; only Some(false) does that.
     */
    internal val resultFlag = BehaviorSubject.create<Optional<Boolean>>()
    /**
     * Created with an empty default, so value is present from the start, which the value!! read in
     * selectFilterProcessor depends on.
     */
    internal val filtersSubject: BehaviorSubject<Set<FilterModel>> =
        BehaviorSubject.createDefault(emptySet())

    /**
     * The suggestion slot is always null here. Only Some(true) reaches the repository stream;
     * Some(false) switches to an empty stream and cancels any earlier repository subscription.
     */
    private val searchResultDataObservable: (Query) -> Observable<Triple<Query, List<SearchModel>?, List<SuggestionModel>?>> =
        { query ->
            resultFlag
                .filterSome()
                .switchMap { hasNextFlag ->
                    if (hasNextFlag) {
                        // Each list the repository emits is paired with the query that started
                        // this switch, even if querySubject has since moved on.
                        searchRepository.observeSearchModels()
                            .map { models ->
                                Triple(query, models, null)
                            }
                    } else {
                        Observable.empty()
                    }
                }
        }

    /**
     * Suggestions are not gated by resultFlag; they flow as soon as a SUGGESTION query arrives,
     * keyed by its text, and the results slot is null.
     */
    private val suggestionDataObservable = { query: Query ->
        suggestionsRepository.observe(query.query)
            .map { suggestions -> Triple(query, null, suggestions) }
    }

    /**
     * observeOn comes first, so comparison and switching run on the IO scheduler.
     * distinctUntilChanged drops a query equal to the previous one, so resubmitting the same type
     * and text does not restart the stream. switchMap disposes the older inner stream when a new
     * query arrives.
     */
    internal val dataObservable = querySubject
        .observeOn(ioScheduler)
        .distinctUntilChanged()
        .switchMap {
            // The when is exhaustive over Query.Type, so a new type needs its own branch here.
            when (it.type) {
                Query.Type.RESULT -> searchResultDataObservable(it)
                Query.Type.SUGGESTION -> suggestionDataObservable(it)
            }
        }

    /**
     * Toggle models equal to the previous one are not emitted again.
     */
    internal val featureToggleObservable: Observable<FeatureToggleModel> =
        featureToggleRepository.observeCombinedToggles().distinctUntilChanged()

    internal val subscribeProcessor = SubscribeProcessorTransformer(interactor = this)

    internal val subscribeToFiltersProcessor = SubscribeToFiltersTransformer(interactor = this)

    internal val loadProcessor = LoadProcessorTransformer(interactor = this)

    internal val submitQueryProcessor =
        ObservableTransformer<GlobalSearchResultsAction.SubmitQuery, GlobalSearchResultsResult> { actions ->
            actions.switchMap { action ->
                Completable.fromCallable {
                    // Emits no result; its only effect is the new query. A null query becomes an
                    // empty string, so SubmitQuery(null) pushes Query(RESULT, "").
                    querySubject.onNext(Query(Query.Type.RESULT, action.query ?: ""))
                }.toObservable<GlobalSearchResultsResult>()
            }
        }

    internal val changeQueryProcessor = ChangeQueryProcessorTransformer(interactor = this)

    /**
     * flatMap handles taps concurrently, and the inner onErrorReturn keeps one failing item, such
     * as a document with no fileUrl, from ending the action stream.
     */
    internal val navigateToDetailProcessor =
        ObservableTransformer<GlobalSearchResultsAction.NavigateToDetail, GlobalSearchResultsResult> { actions ->
            actions.flatMap { action ->
                toNavigationResult(
                    action.searchItemUiModel.type,
                    action.searchItemUiModel.targetEid,
                    action.searchItemUiModel.parentType,
                    action.networkEid
                ).onErrorReturn { GlobalSearchResultsResult.Error(it) }
            }
        }

    internal val navigateToDetailFromSuggestionsProcessor = NavigateToDetailFromSuggestionTransformer(interactor = this)

    /**
     * A newer drilldown cancels a pending one. firstOrError takes the current query, or waits for
     * the first one if none was pushed yet.
     */
    internal val navigateToDrilldownProcessor =
        ObservableTransformer<GlobalSearchResultsAction.NavigateToDrilldown, GlobalSearchResultsResult> { actions ->
            actions.switchMap { action ->
                querySubject
                    .observeOn(ioScheduler)
                    .firstOrError()
                    .toObservable()
                    .map { query ->
                        GlobalSearchResultsResult.Navigate(
                            SearchNavigation.AllResults(action.searchItemType, query.query)
                        )
                    }
            }
        }

    internal val feedbackFormProcessor = FeedbackFormProcessorTransformer(interactor = this)

    internal val selectFilterProcessor =
        ObservableTransformer<GlobalSearchResultsAction.SelectFilter, GlobalSearchResultsResult> { actions ->
            actions.flatMap { action ->
                Observable
                    .fromCallable {
                        val filters = filtersSubject.value!!
                        // A pill with no type maps to null, which matches the AllFilterModel.
                        val filterModel = findBySearchType(
                            filters,
                            action.filterPillUiModel.type?.toDomainModel()
                        )
                        // When nothing matches, the subject is left as is and toOptional yields
                        // None, which filterSome drops, so no result is emitted.
                        if (filterModel != null) {
                            filtersSubject.onNext(arrangeOrderOfFilters(filters, filterModel))
                        }
                        filterModel.toOptional()
                    }
                    .filterSome()
                    .map<GlobalSearchResultsResult> { filterModel ->
                        GlobalSearchResultsResult.FilterSelected(filterModel)
                    }
                    .onErrorReturn { GlobalSearchResultsResult.Error(it) }
            }
        }

    /**
     * Each call builds a new transformer around this interactor.
     */
    override fun actionProcessor(): ObservableTransformer<in GlobalSearchResultsAction, out GlobalSearchResultsResult> =
        ActionProcessorTransformer(interactor = this)

    internal fun findBySearchType(
        filters: Set<FilterModel>,
        type: SearchItemType?
    ): FilterModel? =
        filters.firstOrNull {
            // Example: with {All(10), IMAGE(4)}, type IMAGE returns the IMAGE filter and type null
            // returns All(10). firstOrNull picks the first match in set iteration order.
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
        val rest = filters - selectedFilter
        // Relies on Kotlin's setOf and plus keeping insertion order. Example: {All, IMAGE, VIDEO}
        // with VIDEO selected becomes {VIDEO, All, IMAGE}.
        return setOf(selectedFilter) + rest
    }

    /**
     * A null or unlisted type yields null, which toObservable still wraps in Navigate(null).
     */
    private fun mapCommentNavigation(eid: String, type: MessageModel.Type?) =
        when (type) {
            // APP_UPDATE opens the same way as UPDATE.
            MessageModel.Type.EVENT -> SearchNavigation.Event(eid)
            MessageModel.Type.UPDATE -> SearchNavigation.Update(eid)
            MessageModel.Type.POLL -> SearchNavigation.Poll(eid)
            MessageModel.Type.APP_UPDATE -> SearchNavigation.Update(eid)
            MessageModel.Type.NEWS -> SearchNavigation.News(eid)
            else -> null
        }

    /**
     * Permission is checked on every download request. When it is denied, a single
     * RequestStoragePermission result is emitted and nothing is downloaded.
     */
    private fun getDownloadFileObservable(
        mime: String,
        networkEid: String,
        filename: String,
        fileUrl: String
    ): Observable<GlobalSearchResultsResult> =
        checkPermissionsUseCase.execute(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .flatMapObservable { hasPermission ->
                if (hasPermission) {
                    // Download errors become an error result, so a failed download does not terminate
                    // this stream.
                    downloadFileUseCase
                        .execute(fileUrl, filename, mime, networkEid)
                        .toObservable<GlobalSearchResultsResult>()
                        .concatWith(GlobalSearchResultsResult.FileDownloadStarted)
                        .onErrorReturn { GlobalSearchResultsResult.Error(it) }
                } else {
                    // The caller can ask for the permission and repeat the tap.
                    Observable.just(GlobalSearchResultsResult.RequestStoragePermission)
                }
            }

    /**
     * filterSome drops None and ofType drops other model classes, so nothing is emitted until the
     * repository holds a matching document. The image and video lookups below work the same way.
     */
    private fun findFileByEid(itemEid: String): Observable<SearchDocumentModel> =
        searchRepository.observeSearchItem(itemEid, SearchItemType.DOCUMENT).filterSome()
            .ofType(SearchDocumentModel::class.java)

    private fun findImageByEid(itemEid: String): Observable<SearchImageModel> =
        searchRepository.observeSearchItem(itemEid, SearchItemType.IMAGE).filterSome()
            .ofType(SearchImageModel::class.java)

    /**
     * Even a null navigation becomes a Navigate result.
     */
    private fun toObservable(navigation: SearchNavigation?): Observable<GlobalSearchResultsResult> =
        Observable.just(GlobalSearchResultsResult.Navigate(navigation))

    private fun findVideoByEid(itemEid: String): Observable<SearchVideoModel> =
        searchRepository.observeSearchItem(itemEid, SearchItemType.VIDEO).filterSome()
            .ofType(SearchVideoModel::class.java)

    /**
     * commentType is read only for COMMENT items and networkEid only for DOCUMENT items.
     */
    internal fun toNavigationResult(
        searchItemType: SearchItemUiModel.SearchItemType,
        eid: String,
        commentType: MessageModel.Type? = null,
        networkEid: String
    ): Observable<GlobalSearchResultsResult> =
        when (searchItemType) {
            USER -> toObservable(SearchNavigation.User(eid))
            UPDATE -> toObservable(SearchNavigation.Update(eid))
            COMMENT -> toObservable(mapCommentNavigation(eid, commentType))
            PRIVATE_MESSAGE -> toObservable(SearchNavigation.Conversation(eid))
            NEWS -> toObservable(SearchNavigation.News(eid))
            DOCUMENT ->
                findFileByEid(itemEid = eid).flatMap { file ->
                    val url = file.fileUrl ?: throw IllegalAccessException("fileUrl must not be null")
                    // If the repository emits the document again, flatMap starts another
                    // permission check and download.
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
            GROUP -> toObservable(SearchNavigation.Group(eid))
            // BUSINESS_UNIT and DEPARTMENT open the same group navigation as GROUP.
            BUSINESS_UNIT -> toObservable(SearchNavigation.Group(eid))
            DEPARTMENT -> toObservable(SearchNavigation.Group(eid))
            POLL -> toObservable(SearchNavigation.Poll(eid))
            // Unknown items emit nothing and complete at once.
            UNKNOWN -> Observable.empty<GlobalSearchResultsResult>()
        }

    /**
     * SUGGESTION queries yield no filters.
     */
    internal fun getFilterModels(data: Query, searchModels: List<SearchModel>): Set<FilterModel> =
        if (data.type == Query.Type.RESULT) mapToFilterModels(searchModels) else emptySet()

    // Prepends an "all" filter holding the total number of hits when there are any filters
    private fun mapToFilterModels(searchModels: List<SearchModel>): Set<FilterModel> {
        // toSet merges entries that compare equal, so the set can hold fewer filters than there
        // are models.
        val filters = searchModels.map {
            FilterModel.SearchFilterModel(type = it.searchItemType, numberOfHits = it.numberOfHits)
        }.toSet()

        return if (filters.isEmpty()) {
            filters
        } else {
            // Example: IMAGE with 4 hits and VIDEO with 6 hits give allHits 10 and the set
            // {All(10), IMAGE(4), VIDEO(6)}.
            val allHits = filters.sumOf { it.numberOfHits }
            setOf(FilterModel.AllFilterModel(allHits)) + filters
        }
    }
}
