/*
 * Supplies TaskService to the dependency graph. The graph calls create() with the module and a
 * Retrofit provider, and each get() asks that provider for a Retrofit and passes it to
 * NetworkModule.provideTaskService.
 */
package com.vallelix.dagger.modules;

import com.vallelix.api.TaskService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetworkModule_ProvideTaskServiceFactory implements Factory<TaskService> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideTaskServiceFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TaskService get() {
    // Nothing is cached: every get() fetches a Retrofit and builds a new service proxy from it.
    return provideTaskService(module, retrofitProvider.get());
  }

  public static NetworkModule_ProvideTaskServiceFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideTaskServiceFactory(module, retrofitProvider);
  }

  public static TaskService provideTaskService(NetworkModule instance, Retrofit retrofit) {
    // Throws NullPointerException with this message if the module returns null, since the binding
    // is not marked @Nullable.
    return Preconditions.checkNotNull(instance.provideTaskService(retrofit), "Cannot return null from a non-@Nullable @Provides method");
  }
}
