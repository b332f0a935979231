/*
 * Dagger factory that builds GetMessageOptionsUseCase from an IO scheduler, a message repository,
 * a message translation repository, a network use case and a feature toggle repository. create
 * stores the five providers; get resolves each one on every call and passes them to newInstance,
 * which calls the constructor. Unlike the other factories here, the scheduler comes first, so
 * newInstance must keep that order.
 */
package com.vallelix.usecase;

import com.vallelix.storage.repository.MessageRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.storage.repository.message.MessageTranslationRepository;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class GetMessageOptionsUseCase_Factory implements Factory<GetMessageOptionsUseCase> {
  /**
   * The scheduler is the first constructor argument here, unlike the factories where it comes
   * last.
   */
  private final Provider<Scheduler> ioSchedulerProvider;

  /**
   * MessageRepository here comes from the storage.repository package, not from its message
   * subpackage.
   */
  private final Provider<MessageRepository> messageRepositoryProvider;

  private final Provider<MessageTranslationRepository> translationRepositoryProvider;

  /**
   * Another use case is injected as a dependency, so building this one also builds a
   * GetNetworkUseCase through its own binding.
   */
  private final Provider<GetNetworkUseCase> getNetworkUseCaseProvider;

  private final Provider<FeatureToggleRepository> featureToggleRepositoryProvider;

  public GetMessageOptionsUseCase_Factory(Provider<Scheduler> ioSchedulerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessageTranslationRepository> translationRepositoryProvider,
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider) {
    this.ioSchedulerProvider = ioSchedulerProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.translationRepositoryProvider = translationRepositoryProvider;
    this.getNetworkUseCaseProvider = getNetworkUseCaseProvider;
    this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
  }

  @Override
  public GetMessageOptionsUseCase get() {
    // Each provider is queried on every call in constructor order; a new use case instance is
    // returned each time.
    return newInstance(ioSchedulerProvider.get(), messageRepositoryProvider.get(), translationRepositoryProvider.get(), getNetworkUseCaseProvider.get(), featureToggleRepositoryProvider.get());
  }

  public static GetMessageOptionsUseCase_Factory create(Provider<Scheduler> ioSchedulerProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<MessageTranslationRepository> translationRepositoryProvider,
      Provider<GetNetworkUseCase> getNetworkUseCaseProvider,
      Provider<FeatureToggleRepository> featureToggleRepositoryProvider) {
    return new GetMessageOptionsUseCase_Factory(ioSchedulerProvider, messageRepositoryProvider, translationRepositoryProvider, getNetworkUseCaseProvider, featureToggleRepositoryProvider);
  }

  /**
   * Takes ready instances and skips providers, for manual wiring or tests; the parameter order
   * must match the use case constructor.
   */
  public static GetMessageOptionsUseCase newInstance(Scheduler ioScheduler,
      MessageRepository messageRepository, MessageTranslationRepository translationRepository,
      GetNetworkUseCase getNetworkUseCase, FeatureToggleRepository featureToggleRepository) {
    return new GetMessageOptionsUseCase(ioScheduler, messageRepository, translationRepository, getNetworkUseCase, featureToggleRepository);
  }
}
