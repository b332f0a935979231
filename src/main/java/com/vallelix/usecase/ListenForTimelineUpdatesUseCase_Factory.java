/*
 * Dagger factory that builds ListenForTimelineUpdatesUseCase from a database handler, a timeline
 * watcher, a message repository, a reactive delete-message use case and a scheduler. create stores
 * the five providers; each get call resolves all of them and passes them through newInstance to
 * the constructor in that same order.
 */
package com.vallelix.usecase;

import com.vallelix.service.TimelineWatcher;
import com.vallelix.storage.IDBHandler;
import com.vallelix.storage.repository.message.MessageRepository;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class ListenForTimelineUpdatesUseCase_Factory implements Factory<ListenForTimelineUpdatesUseCase> {
  /**
   * Providers are held rather than values, so nothing is resolved until get is called.
   */
  private final Provider<IDBHandler> dbHandlerProvider;

  private final Provider<TimelineWatcher> timelineWatcherProvider;

  /**
   * This MessageRepository comes from the storage.repository.message package, not the
   * storage.repository one used by the message options factory.
   */
  private final Provider<MessageRepository> messageRepositoryProvider;

  /**
   * Another use case is injected here, so it is built through its own binding whenever this one is
   * built.
   */
  private final Provider<DeleteMessageUseCaseRx> deleteMessageUseCaseRxProvider;

  /**
   * Unlike the other factories, the scheduler is not named as an IO scheduler here; which one it
   * is depends on its binding.
   */
  private final Provider<Scheduler> schedulerProvider;

  public ListenForTimelineUpdatesUseCase_Factory(Provider<IDBHandler> dbHandlerProvider,
      Provider<TimelineWatcher> timelineWatcherProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DeleteMessageUseCaseRx> deleteMessageUseCaseRxProvider,
      Provider<Scheduler> schedulerProvider) {
    this.dbHandlerProvider = dbHandlerProvider;
    this.timelineWatcherProvider = timelineWatcherProvider;
    this.messageRepositoryProvider = messageRepositoryProvider;
    this.deleteMessageUseCaseRxProvider = deleteMessageUseCaseRxProvider;
    this.schedulerProvider = schedulerProvider;
  }

  @Override
  public ListenForTimelineUpdatesUseCase get() {
    // Each provider is queried on every call in constructor order, and a new use case instance is
    // returned each time.
    return newInstance(dbHandlerProvider.get(), timelineWatcherProvider.get(), messageRepositoryProvider.get(), deleteMessageUseCaseRxProvider.get(), schedulerProvider.get());
  }

  public static ListenForTimelineUpdatesUseCase_Factory create(
      Provider<IDBHandler> dbHandlerProvider, Provider<TimelineWatcher> timelineWatcherProvider,
      Provider<MessageRepository> messageRepositoryProvider,
      Provider<DeleteMessageUseCaseRx> deleteMessageUseCaseRxProvider,
      Provider<Scheduler> schedulerProvider) {
    return new ListenForTimelineUpdatesUseCase_Factory(dbHandlerProvider, timelineWatcherProvider, messageRepositoryProvider, deleteMessageUseCaseRxProvider, schedulerProvider);
  }

  /**
   * Takes ready instances and skips providers, for manual wiring or tests; the parameter order
   * must match the use case constructor.
   */
  public static ListenForTimelineUpdatesUseCase newInstance(IDBHandler dbHandler,
      TimelineWatcher timelineWatcher, MessageRepository messageRepository,
      DeleteMessageUseCaseRx deleteMessageUseCaseRx, Scheduler scheduler) {
    return new ListenForTimelineUpdatesUseCase(dbHandler, timelineWatcher, messageRepository, deleteMessageUseCaseRx, scheduler);
  }
}
