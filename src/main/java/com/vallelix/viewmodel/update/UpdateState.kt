/*
 * Holds what the update screen renders: loading and error flags, the tile models, and
 * OneShot-wrapped error and navigation values.
 */
package com.vallelix.viewmodel.update

import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.delegates.messageactions.NavigateTo
import com.vallelix.viewmodel.rx.OneShot

/**
 * The delegate expression runs at each construction, so copy() also gets a fresh
 * UiStateWithIdDelegate.
 */
data class UpdateState(
    val isLoading: Boolean,
    val isError: Boolean,
    val update: UpdateTileUiModel?,
    val appUpdate: AppUpdateTileUiModel?,
    val error: OneShot<Throwable>,
    val navigateTo: OneShot<NavigateTo>,
) : UiStateWithId by UiStateWithIdDelegate()
