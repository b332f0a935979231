/*
 * Turns a stream of task actions into a stream of task results for the tasks screen. Each LoadData
 * fans out to six transformers. One fetches and stores tasks, framed by loading markers. One opens
 * the emitter channel. One watches the active user together with the stored tasks. Three listen
 * for created, completed and ongoing task events. UpdateStatus actions go to a separate
 * transformer that runs them one at a time. Failures inside each transformer become Error results,
 * so one failed inner stream ends only itself while the merged result stream keeps running.
 */
package com.vallelix.viewmodel.tasks

import javax.inject.Inject
import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.api.emitter.TaskEmitterPayload.EventType
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.TimerScheduler
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.task.TaskRepository
import com.vallelix.usecase.FetchAndStoreTasksUseCase
import com.vallelix.usecase.ListenForTaskUpdatesUseCase
import com.vallelix.usecase.UpdateTaskStatusUseCase
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.combineLatestWithPair
import com.vallelix.viewmodel.rx.Interactor
import com.vallelix.viewmodel.tasks.TasksAction.LoadData
import com.vallelix.viewmodel.tasks.TasksAction.UpdateStatus
import com.vallelix.viewmodel.tasks.TasksResult.Error
import com.vallelix.viewmodel.tasks.TasksResult.LoadingFinished
import com.vallelix.viewmodel.tasks.TasksResult.LoadingStarted
import com.vallelix.viewmodel.tasks.TasksResult.LoadingSucceeded
import com.vallelix.viewmodel.tasks.TasksResult.NewTasksAvailable
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import java.util.concurrent.TimeUnit

class TasksInteractor @Inject constructor(
    private val fetchAndStoreTasksUseCase: FetchAndStoreTasksUseCase,
    private val tasksRepository: TaskRepository,
    private val listenForTaskUpdatesUseCase: ListenForTaskUpdatesUseCase,
    storageUtils: SharedStorageUtils,
    private val updateTaskStatusUseCase: UpdateTaskStatusUseCase,
    private val userRepository: UserRepository,
    @IoScheduler private val ioScheduler: Scheduler,
    @TimerScheduler private val timerScheduler: Scheduler
) : Interactor<TasksAction, TasksResult> {


    /**
     * The outer distinctUntilChanged stops an equal repeated LoadData from restarting the
     * observation, and switchMap drops the old network's observation when a new one arrives.
     * combineLatest emits only once both sources have emitted, and filterSome drops an absent
     * user, so nothing appears until a user is active. The inner distinctUntilChanged suppresses
     * repeated identical (user, tasks) pairs.
     */
    private val subscribeToDataProcessor = ObservableTransformer<LoadData, TasksResult> { actions ->
        actions.distinctUntilChanged().switchMap { action ->
            combineLatestWithPair(
                userRepository.observeActiveUser().filterSome(),
                tasksRepository.observe(action.networkEid)
            ).subscribeOn(ioScheduler)
                .distinctUntilChanged()
                .map<TasksResult> { (user, tasks) -> LoadingSucceeded(user.eid, tasks) }
                .onErrorReturn { Error(it) }
        }
    }

    /**
     * A CREATED event carries no data into the result; it only signals NewTasksAvailable.
     * switchMap restarts the listener on each LoadData.
     */
    private val subscribeNewTaskProcessor = ObservableTransformer<LoadData, TasksResult> { actions ->
        actions.switchMap { action ->
            listenForTaskUpdatesUseCase
                .observe(storageUtils.accountId!!, EventType.CREATED)
                .map<TasksResult> { NewTasksAvailable }
                .onErrorReturn { Error(it) }
        }
    }

    /**
     * Completed events are written into the repository under the networkEid of the latest
     * LoadData, together with completedBy. This emits no items, only an Error if a write fails,
     * and that ends the listener until the next LoadData.
     */
    private val subscribeCompletedTaskProcessor = ObservableTransformer<LoadData, TasksResult> { actions ->
        actions.switchMap { action ->
            listenForTaskUpdatesUseCase
                .observe(storageUtils.accountId!!, EventType.COMPLETED)
                .flatMapCompletable { tasksRepository.updateTaskStatus(action.networkEid, it.taskEid, true, it.completedBy) }
                .asProcessor()
        }
    }

    /**
     * Mirrors the completed listener but sets the status to false and passes no completedBy.
     */
    private val subscribeOngoingTaskProcessor = ObservableTransformer<LoadData, TasksResult> { actions ->
        actions.switchMap { action ->
            listenForTaskUpdatesUseCase
                .observe(storageUtils.accountId!!, EventType.ONGOING)
                .flatMapCompletable { tasksRepository.updateTaskStatus(action.networkEid, it.taskEid, false) }
                .asProcessor()
        }
    }

    /**
     * Uses flatMapCompletable, not switchMap, so an earlier init is not cancelled when a later
     * LoadData arrives. It emits no results.
     */
    private val subscribeToEmitterChannelProcessor = ObservableTransformer<LoadData, TasksResult> { actions ->
        actions.flatMapCompletable {
            listenForTaskUpdatesUseCase.init(storageUtils.accountId!!)
        }.toObservable()
    }

    /**
     * switchMap cancels an in-flight fetch and its pending LoadingFinished when a new LoadData
     * arrives. The order is LoadingStarted, then the fetch completes, then LoadingFinished. If the
     * fetch fails, Error replaces the rest, so LoadingFinished is not emitted.
     */
    private val loadDataProcessor = ObservableTransformer<LoadData, TasksResult> { actions ->
        actions.switchMap { action ->
            fetchAndStoreTasksUseCase.execute(action.networkEid)
                .toObservable<TasksResult>()
                .startWithItem(LoadingStarted)
                // LoadingFinished follows the completed fetch after a 500 ms delay
                .concatWith(
                    Observable
                        .just(LoadingFinished)
                        .delay(500, TimeUnit.MILLISECONDS, timerScheduler)
                )
                .onErrorReturn { Error(it) }
        }
    }

    /**
     * Each UpdateStatus runs after the previous update has finished, in order.
     */
    private val updateTaskStatusProcessor = ObservableTransformer<UpdateStatus, TasksResult> { actions ->
        actions.concatMap { (networkEid, taskEid, completed) ->
            updateTaskStatusUseCase
                .execute(networkEid, taskEid, completed)
                .subscribeOn(ioScheduler)
                .toObservable<TasksResult>()
                .onErrorResumeNext {
                    // A failed update emits UpdateStatusFailed and then Error. Because the error
                    // does not escape, concatMap goes on to the next queued update.
                    Observable.fromCallable<TasksResult> { Error(it) }
                        .startWithItem(TasksResult.UpdateStatusFailed) }
        }
    }

    /**
     * observeOn moves action handling onto the IO scheduler. publish shares a single upstream
     * subscription among the seven branches, and ofType routes each action to its branches.
     */
    override fun actionProcessor() = ObservableTransformer<TasksAction, TasksResult> { actions ->
        actions
            .observeOn(ioScheduler)
            .publish { shared ->
                Observable.merge(
                    listOf(
                        shared.ofType(LoadData::class.java).compose(loadDataProcessor),
                        shared.ofType(LoadData::class.java).compose(subscribeToEmitterChannelProcessor),
                        shared.ofType(LoadData::class.java).compose(subscribeToDataProcessor),
                        shared.ofType(LoadData::class.java).compose(subscribeNewTaskProcessor),
                        shared.ofType(LoadData::class.java).compose(subscribeCompletedTaskProcessor),
                        shared.ofType(LoadData::class.java).compose(subscribeOngoingTaskProcessor),
                        shared.ofType(UpdateStatus::class.java).compose(updateTaskStatusProcessor))
                )
            }
    }

   /**
    * A Completable has no items, so success gives an empty observable and failure gives a single
    * Error.
    */
   private fun Completable.asProcessor(): Observable<TasksResult> {
        return subscribeOn(ioScheduler)
            .toObservable<TasksResult>()
            .onErrorReturn { Error(it) }
    }
}
