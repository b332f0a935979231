/*
 * Dagger factory that builds GetFeedbackFormUrlUseCase from a reactive network repository and a
 * user repository. create stores the two providers; get resolves each on every call and hands them
 * to newInstance, which passes them to the constructor in that order.
 */
package com.vallelix.usecase;

import com.vallelix.storage.repository.UserRepository;
import com.vallelix.storage.repository.network.NetworkRepositoryRx;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GetFeedbackFormUrlUseCase_Factory implements Factory<GetFeedbackFormUrlUseCase> {
  private final Provider<NetworkRepositoryRx> networkRepositoryRxProvider;

  /**
   * This is the UserRepository from the storage.repository package, not the one in its user
   * subpackage.
   */
  private final Provider<UserRepository> userRepositoryProvider;

  public GetFeedbackFormUrlUseCase_Factory(
      Provider<NetworkRepositoryRx> networkRepositoryRxProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.networkRepositoryRxProvider = networkRepositoryRxProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  @Override
  public GetFeedbackFormUrlUseCase get() {
    // Order must match the constructor: network repository first, then user repository.
    return newInstance(networkRepositoryRxProvider.get(), userRepositoryProvider.get());
  }

  public static GetFeedbackFormUrlUseCase_Factory create(
      Provider<NetworkRepositoryRx> networkRepositoryRxProvider,
      Provider<UserRepository> userRepositoryProvider) {
    return new GetFeedbackFormUrlUseCase_Factory(networkRepositoryRxProvider, userRepositoryProvider);
  }

  public static GetFeedbackFormUrlUseCase newInstance(
      NetworkRepositoryRx networkRepositoryRx, UserRepository userRepository) {
    return new GetFeedbackFormUrlUseCase(networkRepositoryRx, userRepository);
  }
}
