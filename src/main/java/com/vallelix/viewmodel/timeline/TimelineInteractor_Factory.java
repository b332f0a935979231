/*
 * Creates TimelineInteractor instances for Dagger by holding one Provider per constructor
 * dependency and resolving them only when an instance is requested. The constructor and the static
 * create only store the fourteen providers. get() calls each provider once, in
 * constructor-parameter order, and passes the results to newInstance, which invokes the
 * TimelineInteractor constructor directly. Nothing is cached here, so every get() call yields a
 * new interactor; whether each dependency is shared is decided by how its provider was bound.
 */
package com.vallelix.viewmodel.timeline;

import com.vallelix.storage.repository.GroupRepository;
import com.vallelix.storage.repository.TimelineRepository;
import com.vallelix.storage.repository.UserRepository;
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepository;
import com.vallelix.storage.repository.network.NetworkRepositoryRx;
import com.vallelix.usecase.GetComposeOptionsUseCase;
import com.vallelix.usecase.ListenForTimelineUpdatesUseCase;
import com.vallelix.usecase.LoadTimelineUseCase;
import com.vallelix.usecase.ToggledGetComposeOptionsUseCase;
import com.vallelix.viewmodel.delegates.event.EventActionsInteractorDelegate;
import com.vallelix.viewmodel.delegates.messageactions.MessageActionsInteractorDelegate;
import com.vallelix.viewmodel.delegates.poll.PollInteractorDelegate;

import dagger.internal.Factory;

import io.reactivex.rxjava3.core.Scheduler;

import javax.inject.Provider;

public final class TimelineInteractor_Factory implements Factory<TimelineInteractor> {
    /**
     * Two Provider<Scheduler> fields exist and are told apart only by position, so the io
     * scheduler must stay first and the timer scheduler second in every parameter list, or the
     * interactor receives them swapped.
     */
    private final Provider<Scheduler> ioSchedulerProvider;

    private final Provider<Scheduler> timerSchedulerProvider;

    private final Provider<TimelineRepository> timelineRepositoryProvider;

    private final Provider<UserRepository> userRepositoryProvider;

    private final Provider<LoadTimelineUseCase> loadTimelineUseCaseProvider;

    private final Provider<ListenForTimelineUpdatesUseCase> listenForTimelineUpdatesUseCaseProvider;

    private final Provider<GroupRepository> groupRepositoryProvider;

    private final Provider<GetComposeOptionsUseCase> getComposeOptionsUseCaseProvider;

    /**
     * Both the plain and the toggled compose-options use cases are supplied side by side, and this
     * factory passes both without choosing between them.
     */
    private final Provider<ToggledGetComposeOptionsUseCase> toggledGetComposeOptionsUseCaseProvider;

    private final Provider<MessageActionsInteractorDelegate> messageActionsInteractorDelegateProvider;

    private final Provider<PollInteractorDelegate> pollInteractorDelegateProvider;

    private final Provider<EventActionsInteractorDelegate> eventActionsInteractorDelegateProvider;

    private final Provider<FeatureToggleRepository> featureToggleRepositoryProvider;

    private final Provider<NetworkRepositoryRx> networkRepositoryRxProvider;

    /**
     * Stores the providers without calling any of them, so building the factory constructs no
     * dependencies; resolution is deferred until get().
     */
    public TimelineInteractor_Factory(Provider<Scheduler> ioSchedulerProvider, Provider<Scheduler> timerSchedulerProvider, Provider<TimelineRepository> timelineRepositoryProvider, Provider<UserRepository> userRepositoryProvider, Provider<LoadTimelineUseCase> loadTimelineUseCaseProvider, Provider<ListenForTimelineUpdatesUseCase> listenForTimelineUpdatesUseCaseProvider, Provider<GroupRepository> groupRepositoryProvider, Provider<GetComposeOptionsUseCase> getComposeOptionsUseCaseProvider, Provider<ToggledGetComposeOptionsUseCase> toggledGetComposeOptionsUseCaseProvider, Provider<MessageActionsInteractorDelegate> messageActionsInteractorDelegateProvider, Provider<PollInteractorDelegate> pollInteractorDelegateProvider, Provider<EventActionsInteractorDelegate> eventActionsInteractorDelegateProvider, Provider<FeatureToggleRepository> featureToggleRepositoryProvider, Provider<NetworkRepositoryRx> networkRepositoryRxProvider) {
        this.ioSchedulerProvider = ioSchedulerProvider;
        this.timerSchedulerProvider = timerSchedulerProvider;
        this.timelineRepositoryProvider = timelineRepositoryProvider;
        this.userRepositoryProvider = userRepositoryProvider;
        this.loadTimelineUseCaseProvider = loadTimelineUseCaseProvider;
        this.listenForTimelineUpdatesUseCaseProvider = listenForTimelineUpdatesUseCaseProvider;
        this.groupRepositoryProvider = groupRepositoryProvider;
        this.getComposeOptionsUseCaseProvider = getComposeOptionsUseCaseProvider;
        this.toggledGetComposeOptionsUseCaseProvider = toggledGetComposeOptionsUseCaseProvider;
        this.messageActionsInteractorDelegateProvider = messageActionsInteractorDelegateProvider;
        this.pollInteractorDelegateProvider = pollInteractorDelegateProvider;
        this.eventActionsInteractorDelegateProvider = eventActionsInteractorDelegateProvider;
        this.featureToggleRepositoryProvider = featureToggleRepositoryProvider;
        this.networkRepositoryRxProvider = networkRepositoryRxProvider;
    }

    /**
     * Each call resolves every provider anew and builds a fresh TimelineInteractor; if any
     * provider throws, the exception propagates and no interactor is created.
     */
    @Override
    public TimelineInteractor get() {
        // The order of provider calls here must match newInstance's parameter order exactly;
        // because the two schedulers share a type, swapping them would still compile and silently
        // misroute work.
        return newInstance(ioSchedulerProvider.get(), timerSchedulerProvider.get(), timelineRepositoryProvider.get(), userRepositoryProvider.get(), loadTimelineUseCaseProvider.get(), listenForTimelineUpdatesUseCaseProvider.get(), groupRepositoryProvider.get(), getComposeOptionsUseCaseProvider.get(), toggledGetComposeOptionsUseCaseProvider.get(), messageActionsInteractorDelegateProvider.get(), pollInteractorDelegateProvider.get(), eventActionsInteractorDelegateProvider.get(), featureToggleRepositoryProvider.get(), networkRepositoryRxProvider.get());
    }

    /**
     * Static entry point equivalent to the constructor, so callers can obtain a factory from its
     * fourteen providers without using the constructor.
     */
    public static TimelineInteractor_Factory create(Provider<Scheduler> ioSchedulerProvider, Provider<Scheduler> timerSchedulerProvider, Provider<TimelineRepository> timelineRepositoryProvider, Provider<UserRepository> userRepositoryProvider, Provider<LoadTimelineUseCase> loadTimelineUseCaseProvider, Provider<ListenForTimelineUpdatesUseCase> listenForTimelineUpdatesUseCaseProvider, Provider<GroupRepository> groupRepositoryProvider, Provider<GetComposeOptionsUseCase> getComposeOptionsUseCaseProvider, Provider<ToggledGetComposeOptionsUseCase> toggledGetComposeOptionsUseCaseProvider, Provider<MessageActionsInteractorDelegate> messageActionsInteractorDelegateProvider, Provider<PollInteractorDelegate> pollInteractorDelegateProvider, Provider<EventActionsInteractorDelegate> eventActionsInteractorDelegateProvider, Provider<FeatureToggleRepository> featureToggleRepositoryProvider, Provider<NetworkRepositoryRx> networkRepositoryRxProvider) {
        return new TimelineInteractor_Factory(ioSchedulerProvider, timerSchedulerProvider, timelineRepositoryProvider, userRepositoryProvider, loadTimelineUseCaseProvider, listenForTimelineUpdatesUseCaseProvider, groupRepositoryProvider, getComposeOptionsUseCaseProvider, toggledGetComposeOptionsUseCaseProvider, messageActionsInteractorDelegateProvider, pollInteractorDelegateProvider, eventActionsInteractorDelegateProvider, featureToggleRepositoryProvider, networkRepositoryRxProvider);
    }

    /**
     * Builds an interactor from already-resolved dependencies, bypassing the providers entirely;
     * arguments are forwarded unchanged and in the same order as the TimelineInteractor
     * constructor expects.
     */
    public static TimelineInteractor newInstance(Scheduler ioScheduler, Scheduler timerScheduler, TimelineRepository timelineRepository, UserRepository userRepository, LoadTimelineUseCase loadTimelineUseCase, ListenForTimelineUpdatesUseCase listenForTimelineUpdatesUseCase, GroupRepository groupRepository, GetComposeOptionsUseCase getComposeOptionsUseCase, ToggledGetComposeOptionsUseCase toggledGetComposeOptionsUseCase, MessageActionsInteractorDelegate messageActionsInteractorDelegate, PollInteractorDelegate pollInteractorDelegate, EventActionsInteractorDelegate eventActionsInteractorDelegate, FeatureToggleRepository featureToggleRepository, NetworkRepositoryRx networkRepositoryRx) {
        return new TimelineInteractor(ioScheduler, timerScheduler, timelineRepository, userRepository, loadTimelineUseCase, listenForTimelineUpdatesUseCase, groupRepository, getComposeOptionsUseCase, toggledGetComposeOptionsUseCase, messageActionsInteractorDelegate, pollInteractorDelegate, eventActionsInteractorDelegate, featureToggleRepository, networkRepositoryRx);
    }
}
