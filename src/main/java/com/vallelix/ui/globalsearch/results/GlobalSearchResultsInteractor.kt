package com.vallelix.ui.globalsearch.results

import com.gojuno.koptional.Optional
import com.gojuno.koptional.rxjava3.filterSome
import com.gojuno.koptional.toOptional
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.ui.globalsearch.toDomainModel
import com.vallelix.usecase.model.FilterModel
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchModel
import com.vallelix.usecase.model.SuggestionModel
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Provider

class GlobalSearchResultsInteractor(
    private val featureTogglesInteractor: Provider<FeatureTogglesInteractor>,
    private val searchRepository: SearchRepository,
    private val genericGroupRepository: GenericGroupRepository,
    private val ioScheduler: Scheduler
) {

    /**
     * This starts empty and never holds null, so reading value below needs no null check.
     */
    private val filtersSubject = BehaviorSubject.createDefault<Set<FilterModel>>(LinkedHashSet())

    /**
     * This has no default, so Subscribe results and drilldown navigation wait until the first
     * SubmitQuery arrives.
     */
    private val querySubject = BehaviorSubject.create<Query>()

    /**
     * Only Some(true) reaches the repository stream. Some(false) switches to an empty stream and
     * cancels any earlier repository subscription.
     */
    private val resultFlag = BehaviorSubject.create<Optional<Boolean>>()

    /**
     * The suggestion slot is always null here, so a SUGGESTION query yields an empty suggestion
     * list.
     */
    private val searchResultDataObservable: (Query) -> Observable<Triple<Query, List<SearchModel>?, List<SuggestionModel>?>> =
        { query ->
            resultFlag
                .filterSome()
                .switchMap { hasNextFlag ->
                    if (hasNextFlag) {
                        searchRepository.observeSearchModels()
                            .map { models ->
                                Triple(query, models, null)
                            }
                    } else {
                        Observable.empty()
                    }
                }
        }

    private val subscribeProcessor =
        ObservableTransformer<GlobalSearchResultsAction.Subscribe, GlobalSearchResultsResult> { actions ->
            actions.switchMap {
                // combineLatest emits only after both a search result and the feature toggles
                // exist. A new Subscribe drops the previous chain and fetches the toggles again.
                Observable.combineLatest(
                    querySubject.switchMap { query -> searchResultDataObservable(query) },
                    featureTogglesInteractor.get().getFeatureToggles().toObservable(),
                    BiFunction<Triple<Query, List<SearchModel>?, List<SuggestionModel>?>, FeatureToggleModel,
                            Pair<Triple<Query, List<SearchModel>?, List<SuggestionModel>?>, FeatureToggleModel>> { triple, featureToggles ->
                        triple to featureToggles
                    }
                )
                    .switchMap { (queryToSearchOrSuggestionTriple, featureToggles) ->
                        Observable.zip(
                            genericGroupRepository.getLocalizedBusinessUnit(),
                            genericGroupRepository.getLocalizedDepartment(),
                            BiFunction<GenericGroup, GenericGroup, Pair<GenericGroup, GenericGroup>> { businessUnit, department ->
                                businessUnit to department
                            }
                        ).map<GlobalSearchResultsResult> { (localizedBusinessUnit, localizedDepartment) ->
                            val query = queryToSearchOrSuggestionTriple.first
                            when (query.type) {
                                Query.Type.RESULT -> GlobalSearchResultsResult.Loaded(
                                    queryToSearchOrSuggestionTriple.second ?: emptyList(),
                                    query.query,
                                    featureToggles.searchFeedback,
                                    localizedBusinessUnit,
                                    localizedDepartment,
                                    3
                                )
                                Query.Type.SUGGESTION -> GlobalSearchResultsResult.SuggestionsLoaded(
                                    query.query,
                                    queryToSearchOrSuggestionTriple.third ?: emptyList()
                                )
                            }
                        }
                    }
                    .onErrorReturn { GlobalSearchResultsResult.Error(it) }
            }
        }

    private val submitQueryProcessor =
        ObservableTransformer<GlobalSearchResultsAction.SubmitQuery, GlobalSearchResultsResult> { actions ->
            actions.switchMap { action ->
                Completable.fromCallable {
                    // A null query is sent as an empty string. The Completable emits no result;
                    // this action only feeds querySubject.
                    querySubject.onNext(Query(Query.Type.RESULT, action.query ?: ""))
                }.toObservable<GlobalSearchResultsResult>()
            }
        }

    private val selectFilterProcessor =
        ObservableTransformer<GlobalSearchResultsAction.SelectFilter, GlobalSearchResultsResult> { actions ->
            actions.flatMap { action ->
                Observable
                    .fromCallable {
                        val filters = filtersSubject.value
                        val filterModel = findBySearchType(
                            filters,
                            action.filterPillUiModel.type?.toDomainModel()
                        )
                        // When no filter matches, the set is left untouched and the filterSome
                        // below emits nothing.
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

    private val navigateToDrilldownProcessor =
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

    private val navigateToDetailProcessor =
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

    /**
     * publish shares one upstream subscription among all branches, so each action is routed only
     * to the processor for its type.
     */
    val actionProcessor =
        ObservableTransformer<GlobalSearchResultsAction, GlobalSearchResultsResult> { actions ->
            actions.publish { shared ->
                shared
                    .ofType(GlobalSearchResultsAction.Subscribe::class.java)
                    .compose(subscribeProcessor)
                    .mergeWith(shared
                        .ofType(GlobalSearchResultsAction.SubmitQuery::class.java)
                        .compose(submitQueryProcessor)
                    )
                    .mergeWith(shared
                        .ofType(GlobalSearchResultsAction.SelectFilter::class.java)
                        .compose(selectFilterProcessor)
                    )
                    .mergeWith(shared
                        .ofType(GlobalSearchResultsAction.NavigateToDrilldown::class.java)
                        .compose(navigateToDrilldownProcessor)
                    )
                    .mergeWith(shared
                        .ofType(GlobalSearchResultsAction.NavigateToDetail::class.java)
                        .compose(navigateToDetailProcessor)
                    )
            }
        }

    // Moves the selected filter to the end of the set
    internal fun arrangeOrderOfFilters(filters: Set<FilterModel>, filterModel: FilterModel): Set<FilterModel> {
        // Kotlin set plus and minus keep insertion order. For {A, B, C} with A the result is {B,
        // C, A}. A filter that is not in the set is appended, for example {B} with A gives {B, A}.
        return if (filters.contains(filterModel).not()) {
            filters + filterModel
        } else {
            (filters - filterModel) + filterModel
        }
    }

    internal fun findBySearchType(filters: Set<FilterModel>, targetType: SearchModel.Type?): FilterModel? {
        // This returns the first match in iteration order. A null targetType matches a filter
        // whose type is null.
        return filters.firstOrNull { it.type == targetType }
    }
}
