/*
 * Turns drilldown search actions into result events for one search item type. The public action
 * processor splits the incoming actions by type, sends each kind to its own processor and merges
 * what they emit. A query subject holds the current query: SubmitQuery writes it, Load and
 * LoadMore read it to start remote searches, and Subscribe pairs it with stored results and the
 * feedback toggle to build Loaded states. Navigation actions map a tapped item to a target,
 * looking up media and documents in the stored results and downloading documents after a
 * permission check.
 */
package com.vallelix.ui.globalsearch.drilldown

import android.Manifest
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.GroupType
import com.vallelix.model.domain.MessageModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository
import com.vallelix.storage.repository.search.GlobalSearchAllResultsRepository
import com.vallelix.ui.globalsearch.SearchItemUiModel
import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.ui.globalsearch.toDomainModel
import com.vallelix.usecase.CheckPermissionsUseCase
import com.vallelix.usecase.DownloadFileRxUseCase
import com.vallelix.usecase.GetFeedbackFormUrlUseCase
import com.vallelix.usecase.GetLocalizedGroupUseCase
import com.vallelix.usecase.model.SearchDocumentModel
import com.vallelix.usecase.model.SearchImageModel
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchVideoModel
import com.vallelix.usecase.search.GlobalSearchForAllResultsUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.util.concatWith
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject

/**
 * Implements Interactor, so actionProcessor is the only entry point; the other members are private
 * wiring between processors.
 */
class GlobalSearchDrilldownInteractor @Inject internal constructor(
    private val globalSearchForAllResultsUseCase: GlobalSearchForAllResultsUseCase,
    private val globalSearchAllResultsRepository: GlobalSearchAllResultsRepository,
    private val getFeedbackFormUrlUseCase: GetFeedbackFormUrlUseCase,
    private val featureToggleRepository: FeatureToggleRepository,
    private val checkPermissionsUseCase: CheckPermissionsUseCase,
    private val downloadFileUseCase: DownloadFileRxUseCase,
    private val getLocalizedGroupUseCase: GetLocalizedGroupUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<GlobalSearchDrilldownAction, GlobalSearchDrilldownResult> {

    /**
     * Created with no initial value, so the load, load-more and subscribe paths emit nothing until
     * the first SubmitQuery has pushed a query. Later subscribers get the latest query at once,
     * which is what firstOrError relies on to read the current query.
     */
    private val querySubject: BehaviorSubject<String> = BehaviorSubject.create()

    /**
     * A new Subscribe action replaces the previous subscription through switchMap. Each emission
     * of stored results is paired with the query current at that moment, so a Loaded result names
     * the query it was built for.
     */
    private val subscribeProcessor: ObservableTransformer<GlobalSearchDrilldownAction.Subscribe, GlobalSearchDrilldownResult> =
        ObservableTransformer { subscribeAction ->
            subscribeAction.switchMap { action ->
                val searchResultsObservable = globalSearchAllResultsRepository.observeSearchResults(action.type.toDomainModel())
                    .switchMapSingle { searchModel ->
                        // Get the most recent query when new results are received
                        querySubject
                            .observeOn(ioScheduler)
                            .firstOrError()
                            .map { latestQuery -> latestQuery to searchModel }
                    }
                    .distinctUntilChanged()

                // Only changes of the search feedback flag pass through, so other toggle changes
                // don't rebuild the Loaded state.
                val feedbackState = featureToggleRepository.observeCombinedToggles()
                    .map { it.searchFeedback }
                    .distinctUntilChanged()

                // A change on either side yields a new pair, and distinctUntilChanged drops pairs
                // equal to the last one. Any error, including from the group lookups below, ends
                // this inner stream with one Error until another Subscribe action restarts it.
                searchResultsObservable.combineLatestWithPair(feedbackState)
                    .distinctUntilChanged()
                    .map<GlobalSearchDrilldownResult> { (searchData, isFeedbackEnabled) ->
                        val (query, searchModel) = searchData
                        // The business unit and department names are looked up for the action's
                        // network on every emission, waiting synchronously for each answer before
                        // the Loaded result is built.
                        GlobalSearchDrilldownResult.Loaded(
                            query = query,
                            results = searchModel.results,
                            isFeedbackActive = isFeedbackEnabled,
                            numberOfHits = searchModel.numberOfHits,
                            searchItemType = searchModel.searchItemType,
                            localizedBusinessUnit = getLocalizedGroupUseCase.execute(
                                action.networkEid,
                                GroupType.BUSINESS_UNIT.type
                            ).blockingGet()!!,
                            localizedDepartment = getLocalizedGroupUseCase.execute(
                                action.networkEid,
                                GroupType.DEPARTMENT.type
                            ).blockingGet()!!,
                        )
                    }
                    .onErrorReturn { GlobalSearchDrilldownResult.Error(it) }
            }
        }

    /**
     * Every distinct query starts a new search from offset 0. switchMap cancels the earlier
     * search when the query changes.
     */
    private val loadProcessor: ObservableTransformer<GlobalSearchDrilldownAction.Load, GlobalSearchDrilldownResult> =
        ObservableTransformer { loadAction ->
            loadAction.switchMap { action ->
                querySubject
                    .observeOn(ioScheduler)
                    .distinctUntilChanged()
                    .switchMap {
                        // For example, submitting "cats" then "dogs" cancels the "cats" request
                        // and starts "dogs" at offset 0, while submitting "dogs" again starts
                        // nothing. An error ends only this inner search, so later queries still
                        // trigger searches.
                        getSearchObservable(
                            networkEid = action.networkEid,
                            query = it,
                            type = action.type.toDomainModel(),
                            offset = 0
                        )
                    }
            }
        }

    /**
     * Reads the current query once and fetches from the action's offset, e.g. offset 20 for query
     * "dogs". A new LoadMore cancels an unfinished one, and a later query change does not restart
     * this page load.
     */
    private val loadMoreProcessor: ObservableTransformer<GlobalSearchDrilldownAction.LoadMore, GlobalSearchDrilldownResult> =
        ObservableTransformer { loadMoreAction ->
            loadMoreAction.switchMap { action ->
                querySubject
                    .observeOn(ioScheduler)
                    .distinctUntilChanged()
                    .firstOrError()
                    .flatMapObservable {
                        getSearchObservable(
                            networkEid = action.networkEid,
                            query = it,
                            type = action.type.toDomainModel(),
                            offset = action.offset
                        )
                    }
            }
        }

    /**
     * Only updates the query subject and emits no result of its own; the Load and Subscribe
     * streams react to the new value. A null query is stored as an empty string.
     */
    private val submitQueryProcessor: ObservableTransformer<GlobalSearchDrilldownAction.SubmitQuery, GlobalSearchDrilldownResult> =
        ObservableTransformer { submitQueryAction ->
            submitQueryAction.switchMap { action ->
                Completable.fromCallable { querySubject.onNext(action.query.orEmpty()) }
                    .toObservable()
            }
        }

    /**
     * Uses flatMap, so navigations for several taps run side by side instead of cancelling one
     * another. Errors become Error results per action and do not end the processor.
     */
    private val navigateToDetailProcessor: ObservableTransformer<GlobalSearchDrilldownAction.NavigateToDetail, GlobalSearchDrilldownResult> =
        ObservableTransformer { openDetailAction ->
            openDetailAction.flatMap { action ->
                val item = action.searchItemUiModel
                // Most item types navigate by the target eid at once; document, image and video
                // items first need their stored search model for URLs and names.
                when (item.type) {
                    SearchItemUiModel.SearchItemType.USER -> toObservable(SearchNavigation.User(item.targetEid))

                    SearchItemUiModel.SearchItemType.UPDATE -> toObservable(SearchNavigation.Update(item.targetEid))

                    // The target depends on the comment's parent message type; parent types
                    // without a case give a Navigate result with a null target.
                    SearchItemUiModel.SearchItemType.COMMENT ->
                        toObservable(mapCommentNavigation(item.targetEid, item.parentType))

                    SearchItemUiModel.SearchItemType.PRIVATE_MESSAGE ->
                        toObservable(SearchNavigation.Conversation(item.targetEid))

                    SearchItemUiModel.SearchItemType.NEWS -> toObservable(SearchNavigation.News(item.targetEid))

                    // The stored item keeps being observed, so each emission of a matching
                    // document model starts another permission check and download.
                    SearchItemUiModel.SearchItemType.DOCUMENT -> findFileByEid(action.searchItemUiModel.targetEid)
                        .flatMap {
                            getDownloadFileObservable(
                                mimeType = it.mimeType,
                                networkEid = action.networkEid,
                                fileName = it.filename,
                                url = it.fileUrl!!
                            )
                        }

                    SearchItemUiModel.SearchItemType.EVENT -> toObservable(SearchNavigation.Event(item.targetEid))

                    // Emits one Image navigation per matching image model the repository emits,
                    // and nothing while the item is absent.
                    SearchItemUiModel.SearchItemType.IMAGE -> findImageByEid(item.targetEid)
                        .flatMap {
                            toObservable(
                                SearchNavigation.Image(
                                    url = it.url,
                                    alt = it.name
                                )
                            )
                        }

                    SearchItemUiModel.SearchItemType.VIDEO -> findVideoByEid(item.targetEid)
                        .flatMap {
                            toObservable(
                                SearchNavigation.Video(
                                    hlsUrl = it.hls,
                                    videoUrl = it.url,
                                    alt = it.name
                                )
                            )
                        }

                    SearchItemUiModel.SearchItemType.GROUP -> toObservable(SearchNavigation.Group(item.targetEid))

                    // Business units and departments open the same group navigation as ordinary
                    // groups, keyed by the target eid.
                    SearchItemUiModel.SearchItemType.BUSINESS_UNIT -> toObservable(SearchNavigation.Group(item.targetEid))

                    SearchItemUiModel.SearchItemType.DEPARTMENT -> toObservable(SearchNavigation.Group(item.targetEid))

                    SearchItemUiModel.SearchItemType.POLL -> toObservable(SearchNavigation.Poll(item.targetEid))

                    // Unknown items produce no result at all.
                    SearchItemUiModel.SearchItemType.UNKNOWN -> Observable.empty<GlobalSearchDrilldownResult>()
                }
                    .onErrorReturn { GlobalSearchDrilldownResult.Error(it) }
            }
        }

    private val feedbackFormProcessor: ObservableTransformer<GlobalSearchDrilldownAction.NavigateToFeedback, GlobalSearchDrilldownResult> =
        ObservableTransformer { navigateAction ->
            navigateAction.flatMap {
                // Requests the feedback form URL under a fixed form identifier and wraps it in a
                // Feedback navigation.
                getFeedbackFormUrlUseCase.execute("HkHTl6eI")
                    .toObservable()
                    .map<GlobalSearchDrilldownResult> { feedbackUrl ->
                        GlobalSearchDrilldownResult.Navigate(navigation = SearchNavigation.Feedback(feedbackUrl))
                    }
                    .onErrorReturn { GlobalSearchDrilldownResult.Error(it) }
            }
        }

    /**
     * Actions move to the IO scheduler, then publish shares one upstream subscription among the
     * six ofType branches, so each action reaches just the processor for its type. Results are
     * merged as they arrive, with no ordering between processors.
     */
    override fun actionProcessor(): ObservableTransformer<in GlobalSearchDrilldownAction, out GlobalSearchDrilldownResult> =
        ObservableTransformer { action ->
            action.observeOn(ioScheduler).publish { selector ->
                Observable.merge(
                    listOf(
                        selector.ofType(GlobalSearchDrilldownAction.Load::class.java).compose(loadProcessor),
                        selector.ofType(GlobalSearchDrilldownAction.LoadMore::class.java).compose(loadMoreProcessor),
                        selector.ofType(GlobalSearchDrilldownAction.Subscribe::class.java).compose(
                            subscribeProcessor
                        ),
                        selector.ofType(GlobalSearchDrilldownAction.SubmitQuery::class.java).compose(
                            submitQueryProcessor
                        ),
                        selector.ofType(GlobalSearchDrilldownAction.NavigateToDetail::class.java).compose(
                            navigateToDetailProcessor
                        ),
                        selector.ofType(GlobalSearchDrilldownAction.NavigateToFeedback::class.java).compose(
                            feedbackFormProcessor
                        )
                    )
                )
            }
        }

    /**
     * Application updates open like regular updates. Any other parent type, including null, maps
     * to null.
     */
    private fun mapCommentNavigation(targetEid: String, parentType: MessageModel.Type?): SearchNavigation? =
        when (parentType) {
            MessageModel.Type.EVENT -> SearchNavigation.Event(targetEid)
            MessageModel.Type.UPDATE -> SearchNavigation.Update(targetEid)
            MessageModel.Type.POLL -> SearchNavigation.Poll(targetEid)
            MessageModel.Type.APP_UPDATE -> SearchNavigation.Update(targetEid)
            MessageModel.Type.NEWS -> SearchNavigation.News(targetEid)
            else -> null
        }

    /**
     * Emits LoadingStarted, then the use case's value wrapped in HasMoreChanged, then
     * LoadingFinished. On failure the stream ends with one Error instead, so LoadingFinished is
     * not emitted.
     */
    private fun getSearchObservable(
        networkEid: String,
        query: String,
        type: SearchItemType,
        offset: Int
    ): Observable<GlobalSearchDrilldownResult> = globalSearchForAllResultsUseCase
        .execute(
            networkEid = networkEid,
            query = query,
            type = type,
            offset = offset
        )
        .map<GlobalSearchDrilldownResult> { GlobalSearchDrilldownResult.HasMoreChanged(it) }
        .toObservable()
        .startWithItem(GlobalSearchDrilldownResult.LoadingStarted)
        .concatWith(Observable.just(GlobalSearchDrilldownResult.LoadingFinished))
        .onErrorReturn { GlobalSearchDrilldownResult.Error(it) }

    /**
     * Absent values are dropped by filterSome and non-document models by ofType, so the stream may
     * stay silent for an eid.
     */
    private fun findFileByEid(eid: String): Observable<SearchDocumentModel> =
        globalSearchAllResultsRepository.observeSearchItem(
            SearchItemType.DOCUMENT,
            eid
        )
            .filterSome()
            .ofType(SearchDocumentModel::class.java)

    /**
     * Same lookup as findFileByEid, for stored image results.
     */
    private fun findImageByEid(eid: String): Observable<SearchImageModel> =
        globalSearchAllResultsRepository.observeSearchItem(
            SearchItemType.IMAGE,
            eid
        )
            .filterSome()
            .ofType(SearchImageModel::class.java)

    /**
     * Same lookup as findFileByEid, for stored video results.
     */
    private fun findVideoByEid(eid: String): Observable<SearchVideoModel> =
        globalSearchAllResultsRepository.observeSearchItem(
            SearchItemType.VIDEO,
            eid
        )
            .filterSome()
            .ofType(SearchVideoModel::class.java)

    /**
     * Checks the storage write permission before each download attempt and lets the answer choose
     * between downloading and asking for the permission.
     */
    private fun getDownloadFileObservable(
        mimeType: String,
        networkEid: String,
        fileName: String,
        url: String
    ): Observable<GlobalSearchDrilldownResult> {
        return checkPermissionsUseCase.execute(
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).flatMapObservable { permissionGranted ->
            if (permissionGranted) {
                // FileDownloadStarted is emitted once the download Completable succeeds. A failed
                // download emits an Error result instead.
                downloadFileUseCase.execute(
                    url = url,
                    fileName = fileName,
                    mimeType = mimeType,
                    networkEid = networkEid
                )
                    .toObservable<GlobalSearchDrilldownResult>()
                    .concatWith(GlobalSearchDrilldownResult.FileDownloadStarted)
                    .onErrorReturn { GlobalSearchDrilldownResult.Error(it) }
            } else {
                // Without the permission nothing is downloaded and only RequestStoragePermission
                // is emitted.
                Observable.just<GlobalSearchDrilldownResult>(GlobalSearchDrilldownResult.RequestStoragePermission)
            }
        }
    }

    /**
     * Wraps a possibly null navigation target in a single Navigate result.
     */
    private fun toObservable(navigation: SearchNavigation?): Observable<GlobalSearchDrilldownResult> =
        Observable.just(GlobalSearchDrilldownResult.Navigate(navigation))
}
