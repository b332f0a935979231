/*
 * Builds SendMessageUseCase objects for Dagger's dependency injection by pairing six dependency
 * providers with the use case's constructor. The constructor or the static create method only
 * stores the providers. Each later get call pulls one value from every provider, in a fixed order,
 * and passes them to newInstance, which calls the constructor. The factory keeps no state besides
 * the six provider references, which never change after construction.
 */
package com.vallelix.usecase;

import com.facebook.react.ReactInstanceManager;
import com.vallelix.api.MessageService;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.ComposeRepository;
import com.vallelix.storage.repository.message.MessageDetailEmbedProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SendMessageUseCase_Factory implements Factory<SendMessageUseCase> {
  /**
   * Providers are stored rather than their values, so no dependency is resolved until get runs,
   * and each get asks every provider again.
   */
  private final Provider<ComposeRepository> composeRepositoryProvider;

  private final Provider<MessageService> messageServiceProvider;

  private final Provider<MessageDetailEmbedProvider> messageEmbedProvider;

  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<GetMessageContainerIdsUseCase> getMessageContainerIdsUseCaseProvider;

  private final Provider<ReactInstanceManager> reactInstanceManagerProvider;

  public SendMessageUseCase_Factory(Provider<ComposeRepository> composeRepositoryProvider,
      Provider<MessageService> messageServiceProvider,
      Provider<MessageDetailEmbedProvider> messageEmbedProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<GetMessageContainerIdsUseCase> getMessageContainerIdsUseCaseProvider,
      Provider<ReactInstanceManager> reactInstanceManagerProvider) {
    this.composeRepositoryProvider = composeRepositoryProvider;
    this.messageServiceProvider = messageServiceProvider;
    this.messageEmbedProvider = messageEmbedProvider;
    this.dbHandlerProvider = dbHandlerProvider;
    this.getMessageContainerIdsUseCaseProvider = getMessageContainerIdsUseCaseProvider;
    this.reactInstanceManagerProvider = reactInstanceManagerProvider;
  }

  @Override
  public SendMessageUseCase get() {
    // Arguments go in the same order as the SendMessageUseCase constructor's parameters, so each
    // get builds a new use case. Whether the six dependencies are shared between calls depends
    // only on what each provider returns.
    return newInstance(composeRepositoryProvider.get(), messageServiceProvider.get(), messageEmbedProvider.get(), dbHandlerProvider.get(), getMessageContainerIdsUseCaseProvider.get(), reactInstanceManagerProvider.get());
  }

  /**
   * Only wraps the providers; none of them is called here.
   */
  public static SendMessageUseCase_Factory create(
      Provider<ComposeRepository> composeRepositoryProvider,
      Provider<MessageService> messageServiceProvider,
      Provider<MessageDetailEmbedProvider> messageEmbedProvider,
      Provider<IDBHandler> dbHandlerProvider,
      Provider<GetMessageContainerIdsUseCase> getMessageContainerIdsUseCaseProvider,
      Provider<ReactInstanceManager> reactInstanceManagerProvider) {
    return new SendMessageUseCase_Factory(composeRepositoryProvider, messageServiceProvider, messageEmbedProvider, dbHandlerProvider, getMessageContainerIdsUseCaseProvider, reactInstanceManagerProvider);
  }

  /**
   * Takes values that are already resolved, for callers that hold instances instead of providers;
   * it adds no checks of its own.
   */
  public static SendMessageUseCase newInstance(ComposeRepository composeRepository,
      MessageService messageService, MessageDetailEmbedProvider messageDetailEmbedProvider,
      IDBHandler dbHandler, GetMessageContainerIdsUseCase getMessageContainerIdsUseCase,
      ReactInstanceManager reactInstanceManager) {
    return new SendMessageUseCase(composeRepository, messageService, messageDetailEmbedProvider, dbHandler, getMessageContainerIdsUseCase, reactInstanceManager);
  }
}
