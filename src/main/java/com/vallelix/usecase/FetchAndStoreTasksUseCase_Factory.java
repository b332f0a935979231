/*
 * Dagger factory that builds FetchAndStoreTasksUseCase from a task service, a task repository and
 * an IO scheduler. create only stores the providers; get resolves one value from each on every
 * call and passes them through newInstance to the constructor in that same order.
 */
package com.vallelix.usecase;

import com.vallelix.api.TaskService;
import com.vallelix.storage.repository.task.TaskRepository;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class FetchAndStoreTasksUseCase_Factory implements Factory<FetchAndStoreTasksUseCase> {
  private final Provider<TaskService> taskServiceProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  private final Provider<Scheduler> ioSchedulerProvider;

  public FetchAndStoreTasksUseCase_Factory(Provider<TaskService> taskServiceProvider,
      Provider<TaskRepository> taskRepositoryProvider, Provider<Scheduler> ioSchedulerProvider) {
    this.taskServiceProvider = taskServiceProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  @Override
  public FetchAndStoreTasksUseCase get() {
    // Three dependencies are resolved again on every call, not cached by this factory.
    return newInstance(taskServiceProvider.get(), taskRepositoryProvider.get(), ioSchedulerProvider.get());
  }

  public static FetchAndStoreTasksUseCase_Factory create(
      Provider<TaskService> taskServiceProvider, Provider<TaskRepository> taskRepositoryProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    return new FetchAndStoreTasksUseCase_Factory(taskServiceProvider, taskRepositoryProvider, ioSchedulerProvider);
  }

  public static FetchAndStoreTasksUseCase newInstance(TaskService taskService,
      TaskRepository taskRepository, Scheduler ioScheduler) {
    // Argument order must match the use case constructor: service, repository, then scheduler.
    return new FetchAndStoreTasksUseCase(taskService, taskRepository, ioScheduler);
  }
}
