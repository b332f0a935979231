/*
 * Supplies TasksInteractor objects to Dagger from eight providers of use cases, repositories,
 * storage helpers and schedulers. The constructor and create only store the providers, and nothing
 * is resolved until get(). get() asks each provider once per call, so an error thrown by any
 * provider shows up when an interactor is requested, not when the factory is built. get() then
 * passes the values to newInstance, the one place that calls the TasksInteractor constructor.
 * Callers that already hold resolved dependencies can also call newInstance directly.
 */
package com.vallelix.viewmodel.tasks;

import com.vallelix.storage.repository.UserRepository;
import com.vallelix.storage.repository.task.TaskRepository;
import com.vallelix.usecase.FetchAndStoreTasksUseCase;
import com.vallelix.usecase.ListenForTaskUpdatesUseCase;
import com.vallelix.usecase.UpdateTaskStatusUseCase;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class TasksInteractor_Factory implements Factory<TasksInteractor> {
  private final Provider<FetchAndStoreTasksUseCase> fetchAndStoreTasksUseCaseProvider;

  private final Provider<TaskRepository> tasksRepositoryProvider;

  private final Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider;

  private final Provider<SharedStorageUtils> storageUtilsProvider;

  private final Provider<UpdateTaskStatusUseCase> updateTaskStatusUseCaseProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  /**
   * ioSchedulerProvider and timerSchedulerProvider are both Provider<Scheduler>, so the compiler
   * cannot catch a swap. They must keep the same relative position, as the last two arguments, in
   * the constructor, create, get and newInstance.
   */
  private final Provider<Scheduler> ioSchedulerProvider;

  private final Provider<Scheduler> timerSchedulerProvider;

  public TasksInteractor_Factory(Provider<FetchAndStoreTasksUseCase> fetchAndStoreTasksUseCaseProvider,
                                 Provider<TaskRepository> tasksRepositoryProvider, Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider,
                                 Provider<SharedStorageUtils> storageUtilsProvider, Provider<UpdateTaskStatusUseCase> updateTaskStatusUseCaseProvider,
                                 Provider<UserRepository> userRepositoryProvider, Provider<Scheduler> ioSchedulerProvider,
                                 Provider<Scheduler> timerSchedulerProvider) {
    this.fetchAndStoreTasksUseCaseProvider = fetchAndStoreTasksUseCaseProvider;
    this.tasksRepositoryProvider = tasksRepositoryProvider;
    this.listenForTaskUpdatesUseCaseProvider = listenForTaskUpdatesUseCaseProvider;
    this.storageUtilsProvider = storageUtilsProvider;
    this.updateTaskStatusUseCaseProvider = updateTaskStatusUseCaseProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
    this.timerSchedulerProvider = timerSchedulerProvider;
  }

  @Override
  public TasksInteractor get() {
    // Every provider is called again on each get(), so whether two interactors share a repository
    // or use case object depends on how that provider is bound.
    return newInstance(
        fetchAndStoreTasksUseCaseProvider.get(),
        tasksRepositoryProvider.get(),
        listenForTaskUpdatesUseCaseProvider.get(),
        storageUtilsProvider.get(),
        updateTaskStatusUseCaseProvider.get(),
        userRepositoryProvider.get(),
        ioSchedulerProvider.get(),
        timerSchedulerProvider.get()
    );
  }

  public static TasksInteractor_Factory create(
      Provider<FetchAndStoreTasksUseCase> fetchAndStoreTasksUseCaseProvider,
      Provider<TaskRepository> tasksRepositoryProvider,
      Provider<ListenForTaskUpdatesUseCase> listenForTaskUpdatesUseCaseProvider,
      Provider<SharedStorageUtils> storageUtilsProvider,
      Provider<UpdateTaskStatusUseCase> updateTaskStatusUseCaseProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<Scheduler> ioSchedulerProvider,
      Provider<Scheduler> timerSchedulerProvider) {
    return new TasksInteractor_Factory(
        fetchAndStoreTasksUseCaseProvider,
        tasksRepositoryProvider,
        listenForTaskUpdatesUseCaseProvider,
        storageUtilsProvider,
        updateTaskStatusUseCaseProvider,
        userRepositoryProvider,
        ioSchedulerProvider,
        timerSchedulerProvider
    );
  }

  /**
   * newInstance performs no checks of its own, so each argument reaches the TasksInteractor
   * constructor exactly as given.
   */
  public static TasksInteractor newInstance(FetchAndStoreTasksUseCase fetchAndStoreTasksUseCase,
                                            TaskRepository tasksRepository, ListenForTaskUpdatesUseCase listenForTaskUpdatesUseCase,
                                            SharedStorageUtils storageUtils, UpdateTaskStatusUseCase updateTaskStatusUseCase,
                                            UserRepository userRepository, Scheduler ioScheduler, Scheduler timerScheduler) {
    return new TasksInteractor(
      fetchAndStoreTasksUseCase,
      tasksRepository,
      listenForTaskUpdatesUseCase,
      storageUtils,
      updateTaskStatusUseCase,
      userRepository,
      ioScheduler,
      timerScheduler
    );
  }
}
