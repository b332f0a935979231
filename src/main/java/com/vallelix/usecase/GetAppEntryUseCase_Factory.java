/*
 * Dagger factory that builds GetAppEntryUseCase from an apps service provider and a database
 * handler provider. get resolves both on each call and passes them to newInstance, which calls the
 * constructor in that order.
 */
package com.vallelix.usecase;

import com.vallelix.api.AppsService;
import com.vallelix.storage.IDBHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetAppEntryUseCase_Factory implements Factory<GetAppEntryUseCase> {
  private final Provider<AppsService> appsServiceProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  public GetAppEntryUseCase_Factory(Provider<AppsService> appsServiceProvider,
      Provider<IDBHandler> dbHandlerProvider) {
    this.appsServiceProvider = appsServiceProvider;
    this.dbHandlerProvider = dbHandlerProvider;
  }

  @Override
  public GetAppEntryUseCase get() {
    // Both dependencies are fetched again on every call; sharing depends on the binding scope, not
    // on this factory.
    return newInstance(appsServiceProvider.get(), dbHandlerProvider.get());
  }

  public static GetAppEntryUseCase_Factory create(Provider<AppsService> appsServiceProvider,
      Provider<IDBHandler> dbHandlerProvider) {
    return new GetAppEntryUseCase_Factory(appsServiceProvider, dbHandlerProvider);
  }

  public static GetAppEntryUseCase newInstance(AppsService appsService, IDBHandler dbHandler) {
    return new GetAppEntryUseCase(appsService, dbHandler);
  }
}
