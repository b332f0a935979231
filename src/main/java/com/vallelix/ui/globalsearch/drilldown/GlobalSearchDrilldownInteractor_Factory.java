/*
 * Builds a GlobalSearchDrilldownInteractor from eight dependencies, mostly use cases and
 * repositories plus a Scheduler. The constructor stores one provider per dependency. get() pulls a
 * value from each provider and passes them all to newInstance, which calls the interactor's
 * constructor. newInstance can also be called directly with ready objects, skipping the providers
 * entirely.
 */
package com.vallelix.ui.globalsearch.drilldown;

import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.storage.repository.search.GlobalSearchAllResultsRepository;
import com.vallelix.usecase.CheckPermissionsUseCase;
import com.vallelix.usecase.DownloadFileRxUseCase;
import com.vallelix.usecase.GetFeedbackFormUrlUseCase;
import com.vallelix.usecase.GetLocalizedGroupUseCase;
import com.vallelix.usecase.search.GlobalSearchForAllResultsUseCase;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class GlobalSearchDrilldownInteractor_Factory implements Factory<GlobalSearchDrilldownInteractor> {
  /**
   * One provider per constructor argument of the interactor. All eight are final and set once, in
   * the constructor.
   */
  private final Provider<GlobalSearchForAllResultsUseCase> globalSearchForAllResultsUseCaseProvider;

  private final Provider<GlobalSearchAllResultsRepository> globalSearchAllResultsRepositoryProvider;

  private final Provider<GetFeedbackFormUrlUseCase> getFeedbackFormUrlUseCaseProvider;

  private final Provider<FeatureToggleRepository> featureToggleRepositoryProvider;

  private final Provider<CheckPermissionsUseCase> checkPermissionsUseCaseProvider;

  private final Provider<DownloadFileRxUseCase> downloadFileUseCaseProvider;

  private final Provider<GetLocalizedGroupUseCase> getLocalizedGroupUseCaseProvider;

  /**
   * Supplies the Scheduler passed on as ioScheduler. Here it is an ordinary dependency; nothing in
   * this class chooses or switches threads.
   */
  private final Provider<Scheduler> ioSchedulerProvider;

  public GlobalSearchDrilldownInteractor_Factory(
      Provider<GlobalSearchForAllResultsUseCase> globalSearchForAllResultsUseCaseProvider,
      Provider<GlobalSearchAllResultsRepository> globalSearchAllResultsRepositoryProvider,
      Provider<GetFeedbackFormUrlUseCase> getFeedbackFormUrlUseCaseProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<CheckPermissionsUseCase> checkPermissionsUseCaseProvider,
      Provider<DownloadFileRxUseCase> downloadFileUseCaseProvider,
      Provider<GetLocalizedGroupUseCase> getLocalizedGroupUseCaseProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    this.globalSearchForAllResultsUseCaseProvider = globalSearchForAllResultsUseCaseProvider;
    this.globalSearchAllResultsRepositoryProvider = globalSearchAllResultsRepositoryProvider;
    this.getFeedbackFormUrlUseCaseProvider = getFeedbackFormUrlUseCaseProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
    this.checkPermissionsUseCaseProvider = checkPermissionsUseCaseProvider;
    this.downloadFileUseCaseProvider = downloadFileUseCaseProvider;
    this.getLocalizedGroupUseCaseProvider = getLocalizedGroupUseCaseProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  @Override
  public GlobalSearchDrilldownInteractor get() {
    // Java evaluates these arguments left to right, so the providers are asked in field order,
    // from the search use case to the scheduler. If one throws, the ones before it have already
    // run and no interactor is created. Each call yields a new interactor, since newInstance
    // always uses new.
    return newInstance(globalSearchForAllResultsUseCaseProvider.get(), globalSearchAllResultsRepositoryProvider.get(), getFeedbackFormUrlUseCaseProvider.get(), featureToggleRepositoryProvider.get(), checkPermissionsUseCaseProvider.get(), downloadFileUseCaseProvider.get(), getLocalizedGroupUseCaseProvider.get(), ioSchedulerProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor. The argument order must match it, and
   * because all eight types are distinct, a misplaced provider will not compile.
   */
  public static GlobalSearchDrilldownInteractor_Factory create(
      Provider<GlobalSearchForAllResultsUseCase> globalSearchForAllResultsUseCaseProvider,
      Provider<GlobalSearchAllResultsRepository> globalSearchAllResultsRepositoryProvider,
      Provider<GetFeedbackFormUrlUseCase> getFeedbackFormUrlUseCaseProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider,
      Provider<CheckPermissionsUseCase> checkPermissionsUseCaseProvider,
      Provider<DownloadFileRxUseCase> downloadFileUseCaseProvider,
      Provider<GetLocalizedGroupUseCase> getLocalizedGroupUseCaseProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    return new GlobalSearchDrilldownInteractor_Factory(globalSearchForAllResultsUseCaseProvider, globalSearchAllResultsRepositoryProvider, getFeedbackFormUrlUseCaseProvider, featureToggleRepositoryProvider, checkPermissionsUseCaseProvider, downloadFileUseCaseProvider, getLocalizedGroupUseCaseProvider, ioSchedulerProvider);
  }

  /**
   * Parameter order mirrors the interactor's constructor. Adding or reordering a constructor
   * parameter needs the same change here, in get(), in create() and in the constructor of this
   * factory.
   */
  public static GlobalSearchDrilldownInteractor newInstance(
      GlobalSearchForAllResultsUseCase globalSearchForAllResultsUseCase,
      GlobalSearchAllResultsRepository globalSearchAllResultsRepository,
      GetFeedbackFormUrlUseCase getFeedbackFormUrlUseCase,
      FeatureToggleRepository featureToggleRepository,
      CheckPermissionsUseCase checkPermissionsUseCase,
      DownloadFileRxUseCase downloadFileUseCase,
      GetLocalizedGroupUseCase getLocalizedGroupUseCase, Scheduler ioScheduler) {
    return new GlobalSearchDrilldownInteractor(globalSearchForAllResultsUseCase, globalSearchAllResultsRepository, getFeedbackFormUrlUseCase, featureToggleRepository, checkPermissionsUseCase, downloadFileUseCase, getLocalizedGroupUseCase, ioScheduler);
  }
}
