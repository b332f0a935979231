/*
 * Holds the drilldown screen's UI state: result models, loading, paging and empty flags, an
 * optional error, and OneShot events.
 */
package com.vallelix.ui.globalsearch.drilldown

import com.vallelix.ui.globalsearch.SearchNavigation
import com.vallelix.ui.globalsearch.SearchUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

/**
 * Each construction, copies included, creates its own UiStateWithIdDelegate, which stays outside
 * equals and copy.
 */
data class GlobalSearchDrilldownState(
    val results: List<SearchUiModel>,
    val isLoading: Boolean,
    val isLastPage: Boolean,
    val isInitialScreen: Boolean,
    val isEmptyContent: Boolean,
    val error: Throwable?,
    val navigateTo: OneShot<SearchNavigation?>,
    val requestStoragePermission: OneShot<Unit>,
    val showSnackbar: OneShot<String>
) : UiStateWithId by UiStateWithIdDelegate()
