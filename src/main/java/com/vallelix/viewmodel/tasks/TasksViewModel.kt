/*
 * Turns task list actions into screen state: loadData and updateTaskStatus post actions that carry
 * the network eid read once at construction, and RxViewModel, which holds the interactor and both
 * schedulers, feeds each TasksResult to stateReducer. The reducer copies the previous state, so
 * fields a result doesn't touch carry over. Loaded tasks become TaskUiModel rows whose labels come
 * from stringProvider. OneShot fields carry events such as errors, scroll resets and redraws, not
 * lasting values.
 */
package com.vallelix.viewmodel.tasks

import javax.inject.Inject
import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.TaskModel
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler

class TasksViewModel @Inject constructor(
    interactor: TasksInteractor,
    sharedStorageUtils: SharedStorageUtils,
    val stringProvider: StringProvider,
    @UiScheduler uiScheduler: Scheduler,
    @SingleThreadScheduler reduceScheduler: Scheduler,
) : RxViewModel<TasksAction, TasksResult, TasksState>(interactor, uiScheduler, reduceScheduler) {

    /**
     * A new state is built on each access, and it starts with isLoading true, so a spinner shows
     * before any result arrives.
     */
    override val defaultState: TasksState
        get() = TasksState(
            items = emptyList(),
            isLoading = true,
            error = OneShot.empty(),
            newInformationAvailable = OneShot.empty(),
            resetScrollPosition = OneShot.empty(),
            refreshUi = OneShot.empty()
        )

    /**
     * The !! throws at construction if shared storage holds no network eid yet.
     */
    private var networkEid: String = sharedStorageUtils.networkEid!!

    override fun stateReducer(): (TasksState, TasksResult) -> TasksState = { prevState, result ->
        when (result) {
            TasksResult.NewTasksAvailable -> {
                prevState.copy(newInformationAvailable = OneShot(Unit))
            }

            // isLoading is cleared only by LoadingFinished or Error, not by LoadingSucceeded.
            TasksResult.LoadingStarted -> prevState.copy(isLoading = true)
            is TasksResult.LoadingSucceeded -> prevState.copy(
                items = toUiModel(result.tasks, result.activeUserEid),
                resetScrollPosition = if (result.tasks.size != prevState.items.size) OneShot(Unit) else OneShot.empty()
            )

            is TasksResult.Error -> prevState.copy(isLoading = false, error = OneShot(result.throwable))
            TasksResult.LoadingFinished -> prevState.copy(isLoading = false)
            // Only a redraw event is raised here; items stay as they are.
            TasksResult.UpdateStatusFailed -> prevState.copy(refreshUi = OneShot(Unit))
        }
    }

    fun loadData() {
        postAction(TasksAction.LoadData(networkEid))
    }

    fun updateTaskStatus(taskEid: String, completed: Boolean) {
        postAction(TasksAction.UpdateStatus(networkEid, taskEid, completed))
    }

    private fun toUiModel(list: List<TaskModel>, activeUserEid: String): List<TaskUiModel> =
        list.map {
            // firstRecipientName is null when a task has no recipients, and completedByMe is false
            // when completedBy is null, because activeUserEid is never null.
            val meAssigned = it.recipients.any { recipient -> recipient.eid == activeUserEid }
            val firstRecipientName = it.recipients.firstOrNull()?.name
            val completedByMe = it.completedBy?.eid == activeUserEid
            val completedByName = it.completedBy?.name?.fullName

            TaskUiModel(
                eid = it.eid,
                title = it.title,
                isCompleted = it.isCompleted,
                assignedToLabel = stringProvider.getTaskAssigneeLabel(it.taskType, meAssigned, firstRecipientName),
                completedByLabel = stringProvider.getTaskCompletedByLabel(it.taskType, completedByMe, it.numAssignees, it.numCompleted, completedByName),
                isAssignedToMe = it.permissions.contains("change_task_status")
            )
        }
}
