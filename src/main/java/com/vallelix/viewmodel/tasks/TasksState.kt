/*
 * State of a tasks screen: items, a loading flag and one-time OneShot events for errors, new
 * information, scroll reset and refresh; UiStateWithId is delegated to UiStateWithIdDelegate.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.ui.models.TaskUiModel
import com.vallelix.ui.state.UiStateWithId
import com.vallelix.ui.state.UiStateWithIdDelegate
import com.vallelix.viewmodel.rx.OneShot

data class TasksState(

    val items: List<TaskUiModel>,

    val isLoading: Boolean,

    val error: OneShot<Throwable>,

    val newInformationAvailable: OneShot<Unit>,

    val resetScrollPosition: OneShot<Unit>,

    val refreshUi: OneShot<Unit>

) : UiStateWithId by UiStateWithIdDelegate()
