/*
 * Dagger factory that builds FetchAndStoreMenuUseCase from five providers: the menu service, menu
 * repository, feature toggle repository, request delayer and IO scheduler. create wraps the
 * providers in a factory. Each get call then asks every provider for a value and hands them to
 * newInstance, which calls the use case constructor directly, so the argument order there must
 * match that constructor.
 */
package com.vallelix.usecase;

import com.vallelix.api.MenuService;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.storage.repository.menu.MenuRepository;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class FetchAndStoreMenuUseCase_Factory implements Factory<FetchAndStoreMenuUseCase> {
  /**
   * Providers are stored instead of their values, so nothing is resolved until get is called.
   */
  private final Provider<MenuService> menuServiceProvider;

  private final Provider<MenuRepository> menuRepositoryProvider;

  private final Provider<FeatureToggleRepository> featureToggleRepositoryProvider;

  /**
   * RequestDelayer is a nested type of the use case itself, so this factory also depends on that
   * inner interface.
   */
  private final Provider<FetchAndStoreMenuUseCase.RequestDelayer> requestDelayerProvider;

  private final Provider<Scheduler> ioSchedulerProvider;

  public FetchAndStoreMenuUseCase_Factory(Provider<MenuService> menuServiceProvider,
      Provider<MenuRepository> menuRepositoryProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<FetchAndStoreMenuUseCase.RequestDelayer> requestDelayerProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    this.menuServiceProvider = menuServiceProvider;
    this.menuRepositoryProvider = menuRepositoryProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
    this.requestDelayerProvider = requestDelayerProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  @Override
  public FetchAndStoreMenuUseCase get() {
    // Each provider is queried on every call in constructor order; whether a call returns a shared
    // or a new object depends on how that binding is scoped in the component.
    return newInstance(menuServiceProvider.get(), menuRepositoryProvider.get(), featureToggleRepositoryProvider.get(), requestDelayerProvider.get(), ioSchedulerProvider.get());
  }

  /**
   * Static entry point that wires the factory from its providers without resolving any of them.
   */
  public static FetchAndStoreMenuUseCase_Factory create(
      Provider<MenuService> menuServiceProvider, Provider<MenuRepository> menuRepositoryProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<FetchAndStoreMenuUseCase.RequestDelayer> requestDelayerProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    return new FetchAndStoreMenuUseCase_Factory(menuServiceProvider, menuRepositoryProvider, featureToggleRepositoryProvider, requestDelayerProvider, ioSchedulerProvider);
  }

  /**
   * Takes ready instances and skips providers entirely, so manual wiring or tests can build the
   * use case with concrete objects.
   */
  public static FetchAndStoreMenuUseCase newInstance(MenuService menuService,
      MenuRepository menuRepository, FeatureToggleRepository featureToggleRepository,
      FetchAndStoreMenuUseCase.RequestDelayer requestDelayer, Scheduler ioScheduler) {
    return new FetchAndStoreMenuUseCase(menuService, menuRepository, featureToggleRepository, requestDelayer, ioScheduler);
  }
}
