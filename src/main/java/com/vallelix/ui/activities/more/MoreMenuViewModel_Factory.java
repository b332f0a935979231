/*
 * Builds MoreMenuViewModel objects from four providers: the interactor, the UI mappers and two
 * schedulers. get resolves all four on each call and passes them through newInstance to the view
 * model constructor, so each call yields a new view model.
 */
package com.vallelix.ui.activities.more;

import com.vallelix.ui.models.mappers.MoreMenuUiMappers;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class MoreMenuViewModel_Factory implements Factory<MoreMenuViewModel> {
  private final Provider<MoreMenuInteractor> interactorProvider;

  private final Provider<MoreMenuUiMappers> moreMenuUiMappersProvider;

  private final Provider<Scheduler> uiSchedulerProvider;

  /**
   * Both scheduler providers have the type Provider<Scheduler>, so only their position tells them
   * apart. If uiSchedulerProvider and computationSchedulerProvider were swapped in a call to
   * create, the code would compile and run, but the view model would receive the computation
   * scheduler as its UI one.
   */
  private final Provider<Scheduler> computationSchedulerProvider;

  public MoreMenuViewModel_Factory(Provider<MoreMenuInteractor> interactorProvider,
      Provider<MoreMenuUiMappers> moreMenuUiMappersProvider,
      Provider<Scheduler> uiSchedulerProvider,
      Provider<Scheduler> computationSchedulerProvider) {
    this.interactorProvider = interactorProvider;
    this.moreMenuUiMappersProvider = moreMenuUiMappersProvider;
    this.uiSchedulerProvider = uiSchedulerProvider;
    this.computationSchedulerProvider = computationSchedulerProvider;
  }

  @Override
  public MoreMenuViewModel get() {
    return newInstance(interactorProvider.get(), moreMenuUiMappersProvider.get(), uiSchedulerProvider.get(), computationSchedulerProvider.get());
  }

  public static MoreMenuViewModel_Factory create(
      Provider<MoreMenuInteractor> interactorProvider,
      Provider<MoreMenuUiMappers> moreMenuUiMappersProvider,
      Provider<Scheduler> uiSchedulerProvider,
      Provider<Scheduler> computationSchedulerProvider) {
    return new MoreMenuViewModel_Factory(interactorProvider, moreMenuUiMappersProvider, uiSchedulerProvider, computationSchedulerProvider);
  }

  public static MoreMenuViewModel newInstance(MoreMenuInteractor interactor,
      MoreMenuUiMappers moreMenuUiMappers, Scheduler uiScheduler, Scheduler computationScheduler) {
    return new MoreMenuViewModel(interactor, moreMenuUiMappers, uiScheduler, computationScheduler);
  }
}
