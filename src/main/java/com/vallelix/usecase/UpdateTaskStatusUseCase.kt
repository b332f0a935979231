/*
 * Marks a task message completed or ongoing on the server, then records the same status in the
 * local task repository.
 */
package com.vallelix.usecase

import com.vallelix.api.TaskService
import com.vallelix.storage.repository.task.TaskRepository
import io.reactivex.rxjava3.core.Completable
import javax.inject.Inject

class UpdateTaskStatusUseCase @Inject constructor(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository
) {

    fun execute(networkEid: String, messageEid: String, completed: Boolean): Completable {
        // updateTaskStatus is invoked while execute runs, but its Completable is subscribed only
        // after the server call completes, and it is skipped if that call fails.
        return if (completed) {
            taskService.markCompleted(networkEid, messageEid)
        } else {
            taskService.markOngoing(networkEid, messageEid)
        }.andThen(taskRepository.updateTaskStatus(networkEid, messageEid, completed))
    }
}
