/*
 * Defines the closed set of outcomes a global search drilldown can emit: a loaded page, an error,
 * navigation, paging and loading signals, and file download and storage permission requests.
 */
package com.vallelix.ui.globalsearch.drilldown

import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.usecase.model.GenericGroup
import com.vallelix.usecase.model.SearchItemType
import com.vallelix.usecase.model.SearchModelData

sealed class GlobalSearchDrilldownResult {

    /**
     * Bundles the query, its result page, hit count, item type and both localized groups, so one
     * value describes a whole loaded page.
     */
    data class Loaded(
        val query: String,
        val results: List<SearchModelData>,
        val isFeedbackActive: Boolean,
        val numberOfHits: Int,
        val searchItemType: SearchItemType,
        val localizedBusinessUnit: GenericGroup,
        val localizedDepartment: GenericGroup
    ) : GlobalSearchDrilldownResult()

    data class Error(val error: Throwable) : GlobalSearchDrilldownResult()
    /**
     * The navigation target is nullable, so handlers must accept a Navigate that carries no
     * destination.
     */
    data class Navigate(val navigation: SearchNavigation?) : GlobalSearchDrilldownResult()
    data class HasMoreChanged(val hasMore: Boolean) : GlobalSearchDrilldownResult()

    /**
     * Signals without data are singleton objects, so they compare by identity.
     */
    object LoadingStarted : GlobalSearchDrilldownResult()
    object LoadingFinished : GlobalSearchDrilldownResult()
    object FileDownloadStarted : GlobalSearchDrilldownResult()
    object RequestStoragePermission : GlobalSearchDrilldownResult()
}
