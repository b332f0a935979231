/*
 * Supplies MenuService to the dependency graph. The graph calls create() with the module and a
 * Retrofit provider, and each get() asks that provider for a Retrofit and passes it to
 * NetworkModule.provideMenuService.
 */
package com.vallelix.dagger.modules;

import com.vallelix.api.MenuService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideMenuServiceFactory implements Factory<MenuService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideMenuServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public MenuService get() {
    // Nothing is cached: every get() fetches a Retrofit and builds a new service proxy from it.
    return provideMenuService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideMenuServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideMenuServiceFactory(module, retrofitProvider);
  }

  public static MenuService provideMenuService(NetworkModule instance, Retrofit retrofit) {
    // Throws NullPointerException with this message if the module returns null, since the binding
    // is not marked @Nullable.
    return Preconditions.checkNotNull(instance.provideMenuService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
