/*
 * Results for the tasks screen's reducer: loading start and finish, loaded tasks with the active
 * user's eid, a new-tasks notice, errors and failed status updates.
 */
package com.vallelix.viewmodel.tasks

import com.vallelix.model.domain.TaskModel

sealed class TasksResult {
    object LoadingStarted : TasksResult()

    object LoadingFinished : TasksResult()

    data class LoadingSucceeded(
        val activeUserEid: String,
        val tasks: List<TaskModel>
    ) : TasksResult()

    object NewTasksAvailable : TasksResult()

    data class Error(val throwable: Throwable) : TasksResult()

    object UpdateStatusFailed : TasksResult()
}
