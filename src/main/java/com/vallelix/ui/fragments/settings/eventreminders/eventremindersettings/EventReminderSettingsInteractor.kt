/*
 * Turns event reminder screen actions into results by sending each action type through its own Rx
 * transformer on the IO scheduler. The chosen reminder minutes for each message eid are kept in an
 * in-memory map. A unit subject is pulsed after each change, so the Subscribe stream re-reads the
 * map and emits a new RemindersLoaded together with the network's default reminders. LoadData runs
 * the defaults use case and also fills the map from the stored message. SelectEventReminder edits
 * the map, and SetEventReminder hands the current entry to a use case.
 */
package com.vallelix.ui.fragments.settings.eventreminders.eventremindersettings

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.HasRemindersModel
import com.vallelix.model.domain.ReminderModel
import com.vallelix.storage.repository.DefaultEventRemindersRepository
import com.vallelix.storage.repository.MessageRepository
import com.vallelix.ui.fragments.settings.eventreminders.EventReminderAction
import com.vallelix.ui.fragments.settings.eventreminders.EventReminderResult
import com.vallelix.usecase.LoadDefaultEventReminderSettingsUseCase
import com.vallelix.usecase.SetEventRemindersUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject

/**
 * The map and subject below are shared by every stream that actionProcessor builds from this
 * instance.
 */
@Suppress("LongParameterList")
class EventReminderSettingsInteractor @Inject constructor(
    private val messageRepository: MessageRepository,
    private val defaultEventRemindersRepository: DefaultEventRemindersRepository,
    private val loadDefaultEventReminderSettingsUseCase: LoadDefaultEventReminderSettingsUseCase,
    private val setEventRemindersUseCase: SetEventRemindersUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<EventReminderAction, EventReminderResult> {

    // Selected reminder minutes per message eid
    private val selectedRemindersMap: ConcurrentHashMap<String, Set<Int>> = ConcurrentHashMap()
    /**
     * The subject carries no data and only signals that the map changed. Its default Unit makes
     * each new subscriber read the map once at the start, so results can appear before any
     * selection.
     */
    private val selectedRemindersSubject: BehaviorSubject<Unit> = BehaviorSubject.createDefault(Unit)

    /**
     * switchMap drops the previous observation when a new Subscribe arrives, so only the latest
     * network and message eids are watched.
     */
    private val subscribedToDataProcessor =
        ObservableTransformer<EventReminderAction.Subscribe, EventReminderResult> { actions ->
            actions.switchMap { action ->
                val defaultRemindersObservable = defaultEventRemindersRepository
                    .observe(networkEid = action.networkEid)
                    .distinctUntilChanged()
                // The map is read on every pulse, including pulses caused by other message eids.
                // The final distinctUntilChanged drops any result equal to the previous one.
                val selectedRemindersObservable = selectedRemindersSubject.map {
                    selectedRemindersMap[action.messageEid] ?: emptySet()
                }

                defaultRemindersObservable.combineLatestWithPair(selectedRemindersObservable)
                    .map { (defaultReminders, selectedReminderMinutes) ->
                        EventReminderResult.RemindersLoaded(
                            defaultReminders = defaultReminders,
                            selectedReminders = selectedReminderMinutes
                                .map(::ReminderModel)
                        )
                    }
                    .distinctUntilChanged()
            }
        }

    /**
     * Errors become LoadDataFailed instead of ending the merged stream, and a load still running
     * is cancelled by a newer LoadData.
     */
    private val loadDataProcessor =
        ObservableTransformer<EventReminderAction.LoadData, EventReminderResult> { actions ->
            actions.switchMap { action ->
                loadDefaultEventReminderSettingsUseCase.execute(action.networkEid)
                    .toObservable<EventReminderResult>()
                    .onErrorReturn { e -> EventReminderResult.LoadDataFailed(e) }
            }
        }

    /**
     * flatMap keeps every message observation alive, so a repeated LoadData adds observers rather
     * than replacing them. Empty optionals and messages that are not HasRemindersModel emit
     * nothing. ignoreElements means the UI sees the change only through the subject.
     */
    private val loadSelectedRemindersProcessor =
        ObservableTransformer<EventReminderAction.LoadData, EventReminderResult> { actions ->
            actions.flatMap { action ->
                messageRepository.observeByEid(action.messageEid)
                    .filterSome()
                    .ofType(HasRemindersModel::class.java)
                    .map { message -> message.reminders }
                    .doOnNext { selectedReminders ->
                        selectedRemindersMap[action.messageEid] = selectedReminders.map { reminder ->
                            reminder.minutesBefore
                        }.toSet()
                        // For example, stored reminders of 10, 60 and 10 minutes become the set
                        // {10, 60}, which overwrites any local selection for that eid.
                        selectedRemindersSubject.onNext(Unit)
                    }
                    .ignoreElements()
                    .toObservable<EventReminderResult>()
            }
        }

    /**
     * Sends the map entry as it stands when the action arrives, or an empty list if nothing was
     * loaded or selected. Completion maps to SetEventReminderSuccess and errors to
     * SetEventReminderFailed.
     */
    private val setEventReminderProcessor =
        ObservableTransformer<EventReminderAction.SetEventReminder, EventReminderResult> { actions ->
            actions.switchMap { action ->
                setEventRemindersUseCase.execute(
                    networkEid = action.networkEid,
                    messageEid = action.messageEid,
                    reminders = (selectedRemindersMap[action.messageEid] ?: emptySet())
                        .map(::ReminderModel)
                )
                    .toObservable()
                    .map<EventReminderResult> { EventReminderResult.SetEventReminderSuccess }
                    .onErrorReturn { e -> EventReminderResult.SetEventReminderFailed(e) }
            }
        }

    /**
     * flatMap applies every toggle, and the edit runs on subscription, which is on the IO thread.
     * No result is emitted here, because the Subscribe stream reports the change.
     */
    private val selectEventReminderProcessor =
        ObservableTransformer<EventReminderAction.SelectEventReminder, EventReminderResult> { actions ->
            actions.flatMap { action ->
                Completable.fromCallable {
                    val selectedReminders = selectedRemindersMap[action.messageEid] ?: emptySet()
                    // For example, from {10, 60}, selecting 30 gives {10, 30, 60} and deselecting
                    // 60 gives {10, 30}. Selecting a value that is already present leaves the set
                    // unchanged.
                    val updatedReminders = when (action.isSelected) {
                        true -> selectedReminders + action.minutesBefore
                        false -> selectedReminders - action.minutesBefore
                    }

                    selectedRemindersMap[action.messageEid] = updatedReminders
                    // The pulse comes after the write, so readers of the map see the new set.
                    selectedRemindersSubject.onNext(Unit)
                }.toObservable<EventReminderResult>()
            }
        }

    /**
     * publish shares one upstream subscription among the five typed branches. LoadData feeds two
     * of these branches.
     */
    override fun actionProcessor() =
        ObservableTransformer<EventReminderAction, EventReminderResult> { actions ->
            actions
                .observeOn(ioScheduler)
                .publish { shared ->
                    Observable.merge(
                        listOf(
                            shared.ofType(EventReminderAction.LoadData::class.java).compose(loadDataProcessor),
                            shared.ofType(EventReminderAction.LoadData::class.java)
                                .compose(loadSelectedRemindersProcessor),
                            shared.ofType(EventReminderAction.Subscribe::class.java).compose(subscribedToDataProcessor),
                            shared.ofType(EventReminderAction.SetEventReminder::class.java)
                                .compose(setEventReminderProcessor),
                            shared.ofType(EventReminderAction.SelectEventReminder::class.java)
                                .compose(selectEventReminderProcessor)
                        )
                    )
                }
        }
}
