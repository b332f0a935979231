/*
 * Creates TasksViewModel objects for Dagger. The five stored providers are resolved on each get()
 * call and passed to newInstance, which forwards them to the view model constructor in the same
 * order. create builds a factory from providers, while newInstance can be called directly when the
 * dependencies are already resolved.
 */
package com.vallelix.viewmodel.tasks;

import com.vallelix.usecase.StringProvider;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class TasksViewModel_Factory implements Factory<TasksViewModel> {
  private final Provider<TasksInteractor> interactorProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * This field holds a Provider<StringProvider>, and get() calls it to obtain the StringProvider
   * that the view model receives.
   */
  private final Provider<StringProvider> stringProvider;

  /**
   * The UI and reduce scheduler providers share one type. Their order in the constructor, create,
   * get and newInstance is therefore the only thing that keeps each scheduler in its intended
   * parameter.
   */
  private final Provider<Scheduler> uiSchedulerProvider;

  private final Provider<Scheduler> reduceSchedulerProvider;

  public TasksViewModel_Factory(Provider<TasksInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<StringProvider> stringProvider, Provider<Scheduler> uiSchedulerProvider,
      Provider<Scheduler> reduceSchedulerProvider) {
    this.interactorProvider = interactorProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.stringProvider = stringProvider;
    this.uiSchedulerProvider = uiSchedulerProvider;
    this.reduceSchedulerProvider = reduceSchedulerProvider;
  }

  @Override
  public TasksViewModel get() {
    return newInstance(interactorProvider.get(), sharedStorageUtilsProvider.get(), stringProvider.get(), uiSchedulerProvider.get(), reduceSchedulerProvider.get());
  }

  public static TasksViewModel_Factory create(
      Provider<TasksInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<StringProvider> stringProvider, Provider<Scheduler> uiSchedulerProvider,
      Provider<Scheduler> reduceSchedulerProvider) {
    return new TasksViewModel_Factory(interactorProvider, sharedStorageUtilsProvider, stringProvider, uiSchedulerProvider, reduceSchedulerProvider);
  }

  public static TasksViewModel newInstance(TasksInteractor interactor,
      SharedStorageUtils sharedStorageUtils, StringProvider stringProvider, Scheduler uiScheduler,
      Scheduler reduceScheduler) {
    return new TasksViewModel(interactor, sharedStorageUtils, stringProvider, uiScheduler, reduceScheduler);
  }
}
