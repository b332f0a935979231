/*
 * Holds the featured screen's immutable state: loading and error flags, link and file lists, and
 * one-shot events for navigation and failures.
 */
package com.vallelix.viewmodel.featured

import com.vallelix.ui.models.FileUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class FeaturedState(
    val isLoading: Boolean,
    val links: List<LinkUiModel>,
    val files: List<FileUiModel>,
    val isError: Boolean,
    val navigateToUrl: OneShot<String>,
    val fileDownloadFailed: OneShot<Unit>,
    val nonValidUrl: OneShot<String>
) : UiStateWithId by UiStateWithIdDelegate() {
    /**
     * Evaluated at construction, so each copy() recomputes it.
     */
    val isEmpty: Boolean = files.isEmpty() && links.isEmpty()
}
