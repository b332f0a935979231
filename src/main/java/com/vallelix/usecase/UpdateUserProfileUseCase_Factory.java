/*
 * Builds UpdateUserProfileUseCase objects for Dagger from three stored providers: a scheduler, a
 * GetUserUseCase and a user service. The constructor and create only record the providers. Each
 * get() resolves them in that order and passes the results to newInstance, which constructs a new
 * use case, so no dependency is fetched before the first get().
 */
package com.vallelix.usecase;

import com.vallelix.api.UserService;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class UpdateUserProfileUseCase_Factory
    implements Factory<UpdateUserProfileUseCase> {
  private final Provider<Scheduler> ioSchedulerProvider;

  private final Provider<GetUserUseCase> getUserUseCaseProvider;

  private final Provider<UserService> userServiceProvider;

  public UpdateUserProfileUseCase_Factory(
      Provider<Scheduler> ioSchedulerProvider,
      Provider<GetUserUseCase> getUserUseCaseProvider,
      Provider<UserService> userServiceProvider) {
    this.ioSchedulerProvider = ioSchedulerProvider;
    this.getUserUseCaseProvider = getUserUseCaseProvider;
    this.userServiceProvider = userServiceProvider;
  }

  /**
   * Resolution order follows the constructor parameters: scheduler first, then GetUserUseCase,
   * then the service.
   */
  @Override
  public UpdateUserProfileUseCase get() {
    return newInstance(
        ioSchedulerProvider.get(),
        getUserUseCaseProvider.get(),
        userServiceProvider.get());
  }

  public static UpdateUserProfileUseCase_Factory create(
      Provider<Scheduler> ioSchedulerProvider,
      Provider<GetUserUseCase> getUserUseCaseProvider,
      Provider<UserService> userServiceProvider) {
    return new UpdateUserProfileUseCase_Factory(
        ioSchedulerProvider, getUserUseCaseProvider, userServiceProvider);
  }

  /**
   * Parameter order must match the UpdateUserProfileUseCase constructor, because the arguments are
   * forwarded unchanged.
   */
  public static UpdateUserProfileUseCase newInstance(
      Scheduler ioScheduler, GetUserUseCase getUserUseCase, UserService userService) {
    return new UpdateUserProfileUseCase(ioScheduler, getUserUseCase, userService);
  }
}
