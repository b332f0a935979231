/*
 * Builds FilesListViewModel objects for Dagger from six providers held in final fields. get()
 * resolves every provider on each call and passes the values, in a fixed order, to newInstance,
 * which calls the view model constructor. create is a static shortcut for the factory constructor.
 * Whether repeated get() calls share dependency objects depends on how each provider is bound, not
 * on this class.
 */
package com.vallelix.viewmodel.files;

import com.vallelix.usecase.FilesStringProvider;
import com.vallelix.usecase.StringProvider;
import com.vallelix.util.SharedStorageUtils;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class FilesListViewModel_Factory implements Factory<FilesListViewModel> {
  private final Provider<FilesListInteractor> interactorProvider;

  /**
   * uischedulerProvider and computationSchedulerProvider have the same type, so only their
   * position links them to constructor parameters. Keeping that order the same in create, the
   * constructor, get and newInstance is what keeps each scheduler in its own parameter.
   */
  private final Provider<Scheduler> uischedulerProvider;

  private final Provider<Scheduler> computationSchedulerProvider;

  private final Provider<SharedStorageUtils> sharedStorageUtilsProvider;

  /**
   * FilesStringProvider and StringProvider are separate types, so unlike the two schedulers,
   * mixing these up fails to compile.
   */
  private final Provider<FilesStringProvider> filesStringProvider;

  private final Provider<StringProvider> stringProvider;

  public FilesListViewModel_Factory(Provider<FilesListInteractor> interactorProvider,
      Provider<Scheduler> uischedulerProvider, Provider<Scheduler> computationSchedulerProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<FilesStringProvider> filesStringProvider, Provider<StringProvider> stringProvider) {
    this.interactorProvider = interactorProvider;
    this.uischedulerProvider = uischedulerProvider;
    this.computationSchedulerProvider = computationSchedulerProvider;
    this.sharedStorageUtilsProvider = sharedStorageUtilsProvider;
    this.filesStringProvider = filesStringProvider;
    this.stringProvider = stringProvider;
  }

  @Override
  public FilesListViewModel get() {
    return newInstance(interactorProvider.get(), uischedulerProvider.get(), computationSchedulerProvider.get(), sharedStorageUtilsProvider.get(), filesStringProvider.get(), stringProvider.get());
  }

  public static FilesListViewModel_Factory create(
      Provider<FilesListInteractor> interactorProvider, Provider<Scheduler> uischedulerProvider,
      Provider<Scheduler> computationSchedulerProvider,
      Provider<SharedStorageUtils> sharedStorageUtilsProvider,
      Provider<FilesStringProvider> filesStringProvider,
      Provider<StringProvider> stringProvider) {
    return new FilesListViewModel_Factory(interactorProvider, uischedulerProvider, computationSchedulerProvider, sharedStorageUtilsProvider, filesStringProvider, stringProvider);
  }

  public static FilesListViewModel newInstance(FilesListInteractor interactor, Scheduler uischeduler, Scheduler computationScheduler, SharedStorageUtils sharedStorageUtils, FilesStringProvider filesStringProvider, StringProvider stringProvider) {
    return new FilesListViewModel(interactor, uischeduler, computationScheduler, sharedStorageUtils, filesStringProvider, stringProvider);
  }
}
