/*
 * Builds ToggledGetComposeOptionsUseCase objects for Dagger from five stored providers. The
 * constructor, or the equivalent static create, only keeps the providers, so nothing is looked up
 * until get() runs. Each get() asks every provider for a value, in constructor parameter order,
 * and hands them to newInstance, which calls the use case constructor, so each call yields a new
 * use case object. Whether the dependencies inside it are shared or fresh is decided by each
 * provider, not here. Code that already holds the dependencies can call newInstance directly and
 * skip the providers.
 */
package com.vallelix.usecase;

import com.vallelix.api.PostableTypesService;
import com.vallelix.storage.repository.UserRepository;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class ToggledGetComposeOptionsUseCase_Factory
    implements Factory<ToggledGetComposeOptionsUseCase> {
  private final Provider<PostableTypesService> postableTypesServiceProvider;

  private final Provider<UserRepository> userRepositoryRxProvider;

  private final Provider<GetUserUseCase> getUserUseCaseProvider;

  private final Provider<GetNetworkUseCase> getNetworkUseCaseProvider;

  private final Provider<Scheduler> ioSchedulerProvider;

  public ToggledGetComposeOptionsUseCase_Factory(
      Provider<PostableTypesService> postableTypesServiceProvider,
      Provider<UserRepository> userRepositoryRxProvider,
      Provider<GetUserUseCase> getUserUseCaseProvider,
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    this.postableTypesServiceProvider = postableTypesServiceProvider;
    this.userRepositoryRxProvider = userRepositoryRxProvider;
    this.getUserUseCaseProvider = getUserUseCaseProvider;
    this.getNetworkUseCaseProvider = getNetworkUseCaseProvider;
    this.ioSchedulerProvider = ioSchedulerProvider;
  }

  /**
   * Providers are resolved in parameter order; if one throws, the later ones are not asked and no
   * use case is built.
   */
  @Override
  public ToggledGetComposeOptionsUseCase get() {
    return newInstance(
        postableTypesServiceProvider.get(),
        userRepositoryRxProvider.get(),
        getUserUseCaseProvider.get(),
        getNetworkUseCaseProvider.get(),
        ioSchedulerProvider.get());
  }

  /**
   * Equivalent to the constructor; taking providers instead of values keeps every lookup deferred
   * until get().
   */
  public static ToggledGetComposeOptionsUseCase_Factory create(
      Provider<PostableTypesService> postableTypesServiceProvider,
      Provider<UserRepository> userRepositoryRxProvider,
      Provider<GetUserUseCase> getUserUseCaseProvider,
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<Scheduler> ioSchedulerProvider) {
    return new ToggledGetComposeOptionsUseCase_Factory(
        postableTypesServiceProvider,
        userRepositoryRxProvider,
        getUserUseCaseProvider,
        getNetworkUseCaseProvider,
        ioSchedulerProvider);
  }

  /**
   * Argument order must match the ToggledGetComposeOptionsUseCase constructor exactly, because the
   * values are passed straight through.
   */
  public static ToggledGetComposeOptionsUseCase newInstance(
      PostableTypesService postableTypesService,
      UserRepository userRepositoryRx,
      GetUserUseCase getUserUseCase,
      GetNetworkUseCase getNetworkUseCase,
      Scheduler ioScheduler) {
    return new ToggledGetComposeOptionsUseCase(
        postableTypesService,
        userRepositoryRx,
        getUserUseCase,
        getNetworkUseCase,
        ioScheduler);
  }
}
