/*
 * Dagger factory that builds a MessageTranslationRepository from the Scheduler its provider
 * supplies.
 */
package com.vallelix.storage.repository.message;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class MessageTranslationRepository_Factory implements Factory<MessageTranslationRepository> {
  private final Provider<Scheduler> schedulerProvider;

  public MessageTranslationRepository_Factory(Provider<Scheduler> schedulerProvider) {
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public MessageTranslationRepository get() {
    // Asks the provider on every call, so each get returns a new repository.
    return newInstance(schedulerProvider.get());
  }

  public static MessageTranslationRepository_Factory create(
      Provider<Scheduler> schedulerProvider) {
    return new MessageTranslationRepository_Factory(schedulerProvider);
  }

  /**
   * Builds the repository directly from a given Scheduler, without going through a provider.
   */
  public static MessageTranslationRepository newInstance(Scheduler scheduler) {
    return new MessageTranslationRepository(scheduler);
  }
}
