/*
 * Actions for a tasks screen: load a network's tasks, or set one task's completion.
 */
package com.vallelix.viewmodel.tasks

sealed class TasksAction {
    data class LoadData(val networkEid: String) : TasksAction()
    data class UpdateStatus(val networkEid: String, val taskEid: String, val isCompleted: Boolean) : TasksAction()
}
