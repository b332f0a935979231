package com.vallelix.viewmodel.tasks

import com.vallelix.dagger.SingleThreadScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.domain.TaskModel
import com.vallelix.ui.models.TaskUiModel
import com.vallelix.usecase.StringProvider
import com.vallelix.util.SharedStorageUtils
import com.vallelix.viewmodel.rx.OneShot
import com.vallelix.viewmodel.rx.RxViewModel
import io.reactivex.rxjava3.core.Scheduler

class TasksViewModel(
    interactor: TasksInteractor,
    sharedStorageUtils: SharedStorageUtils,
    val stringProvider: StringProvider,
    @UiScheduler uiScheduler: Scheduler,
    @SingleThreadScheduler reduceScheduler: Scheduler,
) : RxViewModel<TasksAction, TasksResult, TasksState>(interactor, uiScheduler, reduceScheduler) {

    /**
     * Rebuilt on each read; loading starts true so the first render shows progress before any
     * result arrives.
     */
    override val defaultState: TasksState
        get() = TasksState(
            items = emptyList(),
            loading = true,
            error = OneShot.empty(),
            newTasksAvailable = OneShot.empty(),
            scrollToTop = OneShot.empty(),
            updateStatusFailed = OneShot.empty()
        )

    /**
     * Read once at construction; throws if the network eid is unset, and later changes in storage
     * are not picked up.
     */
    private var networkEid: String = sharedStorageUtils.networkEid!!

    override fun stateReducer(): (TasksState, TasksResult) -> TasksState = { prevState, result ->
        when (result) {
            TasksResult.NewTasksAvailable -> {
                prevState.copy(newTasksAvailable = OneShot(Unit))
            }

            TasksResult.LoadingStarted -> prevState.copy(loading = true)
            is TasksResult.LoadingSucceeded -> prevState.copy(
                items = toUiModel(result.tasks, result.activeUserEid),
                scrollToTop = if (result.tasks.size != prevState.items.size) OneShot(Unit) else OneShot.empty()
            )

            is TasksResult.Error -> prevState.copy(loading = false, error = OneShot(result.throwable))
            // Loading is cleared here or on Error, never by LoadingSucceeded.
            TasksResult.LoadingFinished -> prevState.copy(loading = false)
            TasksResult.UpdateStatusFailed -> prevState.copy(updateStatusFailed = OneShot(Unit))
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
            val meAssigned = it.recipients.any { i -> i.eid == activeUserEid }
            // Null when the task has no recipients.
            val firstRecipientName = it.recipients.firstOrNull()?.name
            // False when nobody completed the task, since activeUserEid is non-null.
            val completedByMe = it.completedBy?.eid == activeUserEid
            val completedByName = it.completedBy?.name?.fullName

            TaskUiModel(
                eid = it.eid,
                title = it.title,
                completed = it.isCompleted,
                assignee = stringProvider.getTaskAssigneeLabel(it.taskType, meAssigned, firstRecipientName),
                completedBy = stringProvider.getTaskCompletedByLabel(it.taskType, completedByMe, it.numAssignees, it.numCompleted, completedByName),
                canBeUpdated = it.permissions.contains("change_task_status")
            )
        }
}
