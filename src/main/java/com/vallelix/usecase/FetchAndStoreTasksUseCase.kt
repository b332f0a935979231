/*
 * Builds a Completable that, once subscribed, fetches a network's tasks with their messages,
 * recipients, authors and completers included, saves the messages to the task repository on the io
 * scheduler and logs failures.
 */
package com.vallelix.usecase

import com.vallelix.api.TaskService
import com.vallelix.api.error.ApiError
import com.vallelix.dagger.IoScheduler
import com.vallelix.extensions.isClientErrors
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.util.Logger

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject

class FetchAndStoreTasksUseCase @Inject constructor(
        private val taskService: TaskService,
        private val taskRepository: TaskRepository,
        @param:IoScheduler private val ioScheduler: Scheduler
) {

    /**
     * Unlike the menu use case, errors are logged and still passed on to the subscriber, and
     * nothing is saved when the call fails.
     */
    fun execute(networkEid: String): Completable {
        return taskService.getTasks(networkEid, "messages,messages.recipients,messages.author,messages.completedBy", "EID")
                .subscribeOn(ioScheduler)
                .observeOn(ioScheduler)
                .doOnSuccess { taskRepository.save(networkEid, it.messages) }
                .doOnError { logError(it) }
                .ignoreElement()
    }
    private fun logError(e: Throwable) {
        if (e is ApiError && e.code.isClientErrors()) {
            Logger.reportWarning(TAG, throwable = e)
        } else {
            Logger.debug(TAG, e.localizedMessage.orEmpty())
        }
    }

    companion object {
        private val TAG = FetchAndStoreTasksUseCase::class.java.simpleName
    }
}
