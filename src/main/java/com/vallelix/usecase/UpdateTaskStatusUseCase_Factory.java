/*
 * Builds UpdateTaskStatusUseCase objects for Dagger from a task service provider and a task
 * repository provider. create or the constructor stores the two providers, and each get() resolves
 * both and passes them to newInstance, which constructs a new use case. newInstance can also be
 * called directly with ready-made dependencies.
 */
package com.vallelix.usecase;

import com.vallelix.api.TaskService;
import com.vallelix.storage.repository.task.TaskRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UpdateTaskStatusUseCase_Factory implements Factory<UpdateTaskStatusUseCase> {
  private final Provider<TaskService> taskServiceProvider;

  private final Provider<TaskRepository> taskRepositoryProvider;

  public UpdateTaskStatusUseCase_Factory(
      Provider<TaskService> taskServiceProvider,
      Provider<TaskRepository> taskRepositoryProvider) {
    this.taskServiceProvider = taskServiceProvider;
    this.taskRepositoryProvider = taskRepositoryProvider;
  }

  @Override
  public UpdateTaskStatusUseCase get() {
    // The service provider is asked before the repository provider; a failure in either means no
    // use case is built.
    return newInstance(taskServiceProvider.get(), taskRepositoryProvider.get());
  }

  public static UpdateTaskStatusUseCase_Factory create(
      Provider<TaskService> taskServiceProvider,
      Provider<TaskRepository> taskRepositoryProvider) {
    return new UpdateTaskStatusUseCase_Factory(taskServiceProvider, taskRepositoryProvider);
  }

  public static UpdateTaskStatusUseCase newInstance(
      TaskService taskService, TaskRepository taskRepository) {
    return new UpdateTaskStatusUseCase(taskService, taskRepository);
  }
}
