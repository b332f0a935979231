/*
 * Builds MoreMenuInteractor objects for Dagger from eight providers covering user, network,
 * database, memberships, menu, menu fetching, feature toggles and a scheduler. The constructor or
 * create only stores the providers. get resolves all eight and passes them to newInstance, which
 * calls the interactor constructor. newInstance can also be called directly with ready objects,
 * which skips the providers entirely.
 */
package com.vallelix.ui.activities.more;

import com.vallelix.service.MembershipsService;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.UserRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.storage.repository.menu.MenuRepository;
import com.vallelix.storage.repository.network.NetworkRepositoryRx;
import com.vallelix.usecase.FetchAndStoreMenuUseCase;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

/**
 * Keeps no cache, so each get call returns a new interactor; sharing one instance is not done
 * here.
 */
public final class MoreMenuInteractor_Factory implements Factory<MoreMenuInteractor> {
  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<NetworkRepositoryRx> networkRepositoryRxProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<MembershipsService> membershipsServiceProvider;

  private final Provider<MenuRepository> menuRepositoryProvider;

  private final Provider<FetchAndStoreMenuUseCase> fetchAndStoreMenuUseCaseProvider;

  private final Provider<FeatureToggleRepository> toggleRepositoryProvider;

  /**
   * Typed only as Scheduler, so which scheduler arrives depends on how this provider is bound, not
   * on this class.
   */
  private final Provider<Scheduler> ioSchedulerProvider;

  public MoreMenuInteractor_Factory(Provider<UserRepository> userRepositoryProvider,
      Provider<NetworkRepositoryRx> networkRepositoryRxProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<MembershipsService> membershipsServiceProvider,
      Provider<MenuRepository> menuRepositoryProvider,
      Provider<FetchAndStoreMenuUseCase> fetchAndStoreMenuUseCaseProvider,
      Provider<FeatureToggleRepository> toggleRepositoryProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    this.userRepositoryProvider = userRepositoryProvider;
    this.networkRepositoryRxProvider = networkRepositoryRxProvider;
    this.dbHandlerProvider = dbHandlerProvider;
    this.membershipsServiceProvider = membershipsServiceProvider;
    this.menuRepositoryProvider = menuRepositoryProvider;
    this.fetchAndStoreMenuUseCaseProvider = fetchAndStoreMenuUseCaseProvider;
    this.toggleRepositoryProvider = toggleRepositoryProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  /**
   * Resolves the providers in constructor-parameter order, one get per dependency per call. A
   * provider that throws stops the build before any interactor is created.
   */
  @Override
  public MoreMenuInteractor get() {
    return newInstance(userRepositoryProvider.get(), networkRepositoryRxProvider.get(), dbHandlerProvider.get(), membershipsServiceProvider.get(), menuRepositoryProvider.get(), fetchAndStoreMenuUseCaseProvider.get(), toggleRepositoryProvider.get(), ioSchedulerProvider.get());
  }

  /**
   * Static entry that mirrors the constructor, so the factory can be built without naming the
   * constructor.
   */
  public static MoreMenuInteractor_Factory create(
      Provider<UserRepository> userRepositoryProvider,
      Provider<NetworkRepositoryRx> networkRepositoryRxProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<MembershipsService> membershipsServiceProvider,
      Provider<MenuRepository> menuRepositoryProvider,
      Provider<FetchAndStoreMenuUseCase> fetchAndStoreMenuUseCaseProvider,
      Provider<FeatureToggleRepository> toggleRepositoryProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    return new MoreMenuInteractor_Factory(userRepositoryProvider, networkRepositoryRxProvider, dbHandlerProvider, membershipsServiceProvider, menuRepositoryProvider, fetchAndStoreMenuUseCaseProvider, toggleRepositoryProvider, ioSchedulerProvider);
  }

  /**
   * Argument order must match the MoreMenuInteractor constructor exactly. Every parameter type
   * here differs, so a mismatch fails to compile rather than silently swapping values.
   */
  public static MoreMenuInteractor newInstance(UserRepository userRepository,
      NetworkRepositoryRx networkRepositoryRx, IDBHandler dbHandler,
      MembershipsService membershipsService, MenuRepository menuRepository,
      FetchAndStoreMenuUseCase fetchAndStoreMenuUseCase, FeatureToggleRepository toggleRepository,
      Scheduler ioScheduler) {
    return new MoreMenuInteractor(userRepository, networkRepositoryRx, dbHandler, membershipsService, menuRepository, fetchAndStoreMenuUseCase, toggleRepository, ioScheduler);
  }
}
