/*
 * Dagger factory that builds ListenForTaskUpdatesUseCase from a reactive notification bus and a
 * Gson instance. get resolves both providers on each call and passes them to newInstance, which
 * calls the constructor in that order.
 */
package com.vallelix.usecase;

import com.google.gson.Gson;
import com.vallelix.service.NotificationBusRx;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ListenForTaskUpdatesUseCase_Factory implements Factory<ListenForTaskUpdatesUseCase> {
  private final Provider<NotificationBusRx> notificationBusProvider;

  private final Provider<Gson> gsonProvider;

  public ListenForTaskUpdatesUseCase_Factory(Provider<NotificationBusRx> notificationBusProvider,
      Provider<Gson> gsonProvider) {
    this.notificationBusProvider = notificationBusProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public ListenForTaskUpdatesUseCase get() {
    // Both dependencies are fetched again on every call; whether they are shared depends on their
    // binding scope.
    return newInstance(notificationBusProvider.get(), gsonProvider.get());
  }

  public static ListenForTaskUpdatesUseCase_Factory create(
      Provider<NotificationBusRx> notificationBusProvider, Provider<Gson> gsonProvider) {
    return new ListenForTaskUpdatesUseCase_Factory(notificationBusProvider, gsonProvider);
  }

  public static ListenForTaskUpdatesUseCase newInstance(NotificationBusRx notificationBus,
      Gson gson) {
    return new ListenForTaskUpdatesUseCase(notificationBus, gson);
  }
}
