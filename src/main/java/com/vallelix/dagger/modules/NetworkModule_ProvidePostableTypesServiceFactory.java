/*
 * Supplies PostableTypesService to the dependency graph. The graph calls create() with the module
 * and a Retrofit provider, and each get() asks that provider for a Retrofit and passes it to
 * NetworkModule.providePostableTypesService to build the service.
 */
package com.vallelix.dagger.modules;

import com.vallelix.api.PostableTypesService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvidePostableTypesServiceFactory implements Factory<PostableTypesService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvidePostableTypesServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PostableTypesService get() {
    // Nothing is cached: every get() fetches a Retrofit and builds a new service proxy from it.
    return providePostableTypesService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvidePostableTypesServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvidePostableTypesServiceFactory(module, retrofitProvider);
  }

  public static PostableTypesService providePostableTypesService(NetworkModule instance,
      Retrofit retrofit) {
    // Throws NullPointerException with this message if the module returns null, since the binding
    // is not marked @Nullable.
    return Preconditions.checkNotNull(instance.providePostableTypesService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
