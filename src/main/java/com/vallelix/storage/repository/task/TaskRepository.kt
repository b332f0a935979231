/*
 * Keeps each network's task list in the local store and serves it as a stream. observe re-reads
 * the store on the io scheduler whenever the Tasks update trigger fires, turns a missing list into
 * an empty one, and skips a list equal to the one just emitted. save writes straight away on the
 * calling thread.
 */
package com.vallelix.storage.repository.task

import com.vallelix.dagger.IoScheduler
import com.vallelix.model.Message
import com.vallelix.model.User
import com.vallelix.model.domain.TaskModel
import com.vallelix.model.domain.toTasksModelList
import com.vallelix.storage.IDBHandler
import com.vallelix.storage.repository.DBUpdateTrigger
import com.vallelix.storage.repository.DBUpdateTriggerIndex
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import javax.inject.Inject
import javax.inject.Singleton

/** The user's tasks per network, kept in the local store. */
@Singleton
class TaskRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler private val scheduler: Scheduler,
) {
    /** The stored tasks in their saved order, again after every change. */
    fun observe(networkEid: String): Observable<List<TaskModel>> =
        dbUpdateTrigger.observe(DBUpdateTriggerIndex.Tasks)
            .observeOn(scheduler)
            .map { dbHandler.getTasks(networkEid).orEmpty().toTasksModelList() }
            .distinctUntilChanged()

    /** Makes the messages the network's whole task list. */
    fun save(networkEid: String, messages: List<Message>) = dbHandler.saveTasks(networkEid, messages)

    /**
     * Nothing is written until the Completable is subscribed, and the write then runs on the io
     * scheduler; completedBy stays null unless given.
     */
    fun updateTaskStatus(networkEid: String, taskEid: String, completed: Boolean, completedBy: User? = null): Completable =
        Completable.fromAction { dbHandler.updateTaskStatus(networkEid, taskEid, completed, completedBy) }.subscribeOn(scheduler)
}
