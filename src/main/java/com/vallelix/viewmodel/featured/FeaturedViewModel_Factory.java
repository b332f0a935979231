/*
 * Builds FeaturedViewModel objects for Dagger from four stored providers. Each get() call asks
 * every provider once, in constructor order, and hands the results to newInstance. newInstance can
 * also be called directly with dependencies that are already resolved, while create only wraps the
 * providers in a new factory.
 */
package com.vallelix.viewmodel.featured;

import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class FeaturedViewModel_Factory implements Factory<FeaturedViewModel> {
  private final Provider<FeaturedInteractor> interactorProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * Both scheduler providers have the Scheduler type, so only argument position tells the UI
   * scheduler from the reduce scheduler. Swapping them still compiles but passes the wrong
   * scheduler.
   */
  private final Provider<Scheduler> uiSchedulerProvider;

  private final Provider<Scheduler> reduceSchedulerProvider;

  public FeaturedViewModel_Factory(Provider<FeaturedInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<Scheduler> uiSchedulerProvider, Provider<Scheduler> reduceSchedulerProvider) {
    this.interactorProvider = interactorProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.uiSchedulerProvider = uiSchedulerProvider;
    this.reduceSchedulerProvider = reduceSchedulerProvider;
  }

  @Override
  public FeaturedViewModel get() {
    return newInstance(interactorProvider.get(), sharedStorageUtilsProvider.get(), uiSchedulerProvider.get(), reduceSchedulerProvider.get());
  }

  public static FeaturedViewModel_Factory create(
      Provider<FeaturedInteractor> interactorProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<Scheduler> uiSchedulerProvider, Provider<Scheduler> reduceSchedulerProvider) {
    return new FeaturedViewModel_Factory(interactorProvider, sharedStorageUtilsProvider, uiSchedulerProvider, reduceSchedulerProvider);
  }

  public static FeaturedViewModel newInstance(FeaturedInteractor interactor, SharedStorageUtils sharedStorageUtils, Scheduler uiScheduler, Scheduler reduceScheduler) {
    return new FeaturedViewModel(interactor, sharedStorageUtils, uiScheduler, reduceScheduler);
  }
}
