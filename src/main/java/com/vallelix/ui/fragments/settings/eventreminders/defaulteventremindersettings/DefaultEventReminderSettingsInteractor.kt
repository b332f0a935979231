/*
 * Turns settings-screen actions into results by sending each action type to its own transformer
 * and merging what they emit. A shared BehaviorSubject holds the set of enabled minutes-before
 * values. Observing the repository refills that set from stored reminders, and toggling a reminder
 * changes it before the save runs. Results on the observed path pair the stored reminders with the
 * current set, so local toggles show up before saving finishes. Subscribe has to run for stored
 * data to reach the set; a toggle made before that starts from the empty default.
 */
package com.vallelix.ui.fragments.settings.eventreminders.defaulteventremindersettings

import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.ReminderModel
import com.vallelix.storage.repository.DefaultEventRemindersRepository
import com.vallelix.usecase.LoadDefaultEventReminderSettingsUseCase
import com.vallelix.usecase.SetDefaultEventReminderUseCase
import com.vallelix.util.combineLatestWithPair
import com.vallelix.viewmodel.rx.Interactor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject
import javax.inject.Inject

class DefaultEventReminderSettingsInteractor @Inject constructor(
    private val loadDefaultEventReminderSettingsUseCase: LoadDefaultEventReminderSettingsUseCase,
    private val defaultEventRemindersRepository: DefaultEventRemindersRepository,
    private val setDefaultEventReminderUseCase: SetDefaultEventReminderUseCase,
    @IoScheduler private val ioScheduler: Scheduler
) : Interactor<DefaultEventReminderSettingsAction, DefaultEventReminderSettingsResult> {

    /**
     * Starting with an empty set means the value!! reads below always find a value. Each
     * repository emission replaces the whole set, including any toggle that has not been saved
     * yet.
     */
    private val selectedDefaultRemindersSubject = BehaviorSubject.createDefault<Set<Int>>(emptySet())

    /**
     * publish lets the three ofType branches share one upstream subscription, so each action
     * reaches only the processor for its type. observeOn moves all processing and subject writes
     * onto the IO scheduler.
     */
    override fun actionProcessor(): ObservableTransformer<in DefaultEventReminderSettingsAction, out DefaultEventReminderSettingsResult> =
        ObservableTransformer { actions ->
            actions.observeOn(ioScheduler).publish { shared ->
                Observable.merge(listOf(
                    shared.ofType(DefaultEventReminderSettingsAction.Subscribe::class.java).compose(subscribeToDataProcessor),
                    shared.ofType(DefaultEventReminderSettingsAction.LoadData::class.java).compose(loadDataProcessor),
                    shared.ofType(DefaultEventReminderSettingsAction.SelectEventReminder::class.java).compose(selectEventReminderProcessor)
                ))
            }
        }

    /**
     * switchMap drops the previous observation when a new Subscribe arrives, so only the latest
     * networkEid is watched.
     */
    private val subscribeToDataProcessor =
        ObservableTransformer<DefaultEventReminderSettingsAction.Subscribe, DefaultEventReminderSettingsResult> { actions ->
            actions.switchMap { subscribe ->
                defaultEventRemindersRepository.observe(subscribe.networkEid)
                    .doOnNext { storedEventReminders ->
                        val selectedDefaultReminders = storedEventReminders
                            .filter { it.enabled }
                            .map { it.minutesBefore }
                            .toSet()
                        // Only enabled rows count. For example, stored rows for 10 (enabled) and
                        // 30 (disabled) give {10}.
                        selectedDefaultRemindersSubject.onNext(selectedDefaultReminders)
                    }
                    .combineLatestWithPair(selectedDefaultRemindersSubject)
                    .distinctUntilChanged()
                    .map { (storedEventReminders, selectedDefaultReminders) ->
                        val cells = selectedDefaultReminders.map { ReminderModel(it) }
                        // Cells are built from the in-memory set, not from the stored list, so a
                        // pending toggle already appears in cells while storedEventReminders still
                        // shows what the repository holds.
                        DefaultEventReminderSettingsResult.RemindersLoaded(storedEventReminders, cells)
                    }
            }
        }

    /**
     * Loads the default event reminder settings of the network.
     */
    private val loadDataProcessor =
        ObservableTransformer<DefaultEventReminderSettingsAction.LoadData, DefaultEventReminderSettingsResult> { actions ->
            actions.switchMap { loadData ->
                loadDefaultEventReminderSettingsUseCase.execute(loadData.networkEid).toObservable<DefaultEventReminderSettingsResult>()
                    .onErrorReturn { DefaultEventReminderSettingsResult.Error(it) }
            }
        }

    /**
     * Adds or removes the reminder from the current selection according to
     * [DefaultEventReminderSettingsAction.SelectEventReminder.isSelected] and saves the new selection.
     * The selection is reverted when saving fails.
     */
    private val selectEventReminderProcessor =
        ObservableTransformer<DefaultEventReminderSettingsAction.SelectEventReminder, DefaultEventReminderSettingsResult> { actions ->
            actions.switchMap { selectEventReminder ->
                Completable.fromCallable {
                    // switchMap disposes a save that is still running when another toggle arrives.
                    // The disposed chain never reaches doOnError, so its local change is kept.
                    val currentReminders = selectedDefaultRemindersSubject.value!!
                    // Set plus and minus ignore duplicates and missing values. Adding 15 to {15,
                    // 60} or removing 30 from it leaves {15, 60}.
                    val newReminders =
                        if (selectEventReminder.isSelected) currentReminders + selectEventReminder.minutesBefore
                        else currentReminders - selectEventReminder.minutesBefore
                    selectedDefaultRemindersSubject.onNext(newReminders)
                }
                    .andThen(Single.fromCallable {
                        // The subject is read after the update, so the whole current selection is
                        // saved, not only the toggled value.
                        selectedDefaultRemindersSubject.value!!.map { minutesBefore ->
                            ReminderModel(minutesBefore)
                        }
                    })
                    .flatMapCompletable {
                        setDefaultEventReminderUseCase.execute(selectEventReminder.networkEid, it)
                    }
                    .toObservable<DefaultEventReminderSettingsResult>()
                    .doOnError {
                        // revert the local selection on error
                        val currentReminders = selectedDefaultRemindersSubject.value!!
                        // Applies the opposite of the earlier toggle to the set as it is now. For
                        // example, selecting 15 on {60} gives {15, 60}, and a failed save turns it
                        // back into {60}.
                        val newReminders =
                            if (!selectEventReminder.isSelected) currentReminders + selectEventReminder.minutesBefore
                            else currentReminders - selectEventReminder.minutesBefore
                        // The reverted set flows through the subject into the observed results.
                        // onErrorReturn still emits Error after this.
                        selectedDefaultRemindersSubject.onNext(newReminders)
                    }
                    .onErrorReturn { DefaultEventReminderSettingsResult.Error(it) }
            }
        }
}
