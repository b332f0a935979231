/*
 * Abstract presenter that turns a Message carrying an event into calls on an EventView.
 * handleMessage caches the message, then pushes the title, header image, dates, location,
 * recipient label, counters, like state, cancelled/past/RSVP state, commentable state and options
 * menu. The view is held only between bind and unbind, and every view call is null-safe, so
 * updates that arrive after unbind are dropped. Subclasses supply handleCounters and
 * updateLocation and feed handleMessage and handleError. Like and delete go through use cases
 * whose failures are routed to handleError.
 */
package com.vallelix.ui.view.message.event

import com.vallelix.api.error.ApiError
import com.vallelix.model.Message
import com.vallelix.usecase.DeleteMessageUseCase
import com.vallelix.usecase.LikeMessageUseCase
import com.vallelix.usecase.StringProvider
import com.vallelix.util.PermissionUtil
import com.vallelix.util.isSingleDay
import org.threeten.bp.Clock
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.TextStyle
import java.util.Locale

abstract class EventPresenter(
    private val likeMessageUseCase: LikeMessageUseCase,
    private val deleteMessageUseCase: DeleteMessageUseCase,
    protected var stringProvider: StringProvider,
    protected var clock: Clock,
    private val permissionUtil: PermissionUtil
) {
    var networkEid: String? = null
    var eventEid: String? = null
    /**
     * Set only by handleMessage; the click handlers read it, so calling them before a message
     * arrives throws UninitializedPropertyAccessException.
     */
    lateinit var message: Message
    private var view: EventView? = null

    fun bind(view: EventView) {
        this.view = view
    }

    open fun unbind() {
        this.view = null
    }

    protected fun handleMessage(message: Message) {
        this.message = message
        view?.updateTitle(message.title)
        view?.updateHeaderImage(message.headerBackgroundUrl)
        val event = message.event
        if (event != null) {
            updateDateAndTime(event)
            updateLocation(message)
            updateRecipientLabel(message)
            handleCounters(message)
            handleLikeStatus(message.endUserMetadata.hasLiked())

            // Short-circuit: a cancelled event skips the past check, and the RSVP button is shown
            // only when the event is neither cancelled nor already ended.
            if (!handleCancelledStatus(event) && !handlePastEvent(event)) {
                updateRsvpStatus(message.endUserMetadata.rsvp)
            }

            handleStateDisabled(message)
            handlePermissions(message)
        }
    }

    /**
     * Not-found and lost-scope errors also report eventEid as deleted so the view can drop the
     * event; any other error only shows a generic error.
     */
    protected fun handleError(t: Throwable) {
        if (t is ApiError) {
            when (t.code) {
                ApiError.Code.NOT_FOUND -> {
                    view?.showEventNotFoundError()
                    view?.showDeleted(eventEid)
                }
                ApiError.Code.INSUFFICIENT_SCOPE -> {
                    view?.showLostAccessToEventError()
                    view?.showDeleted(eventEid)
                }
                else -> view?.showError(t)
            }
        } else {
            view?.showError(t)
        }
    }

    private fun handleStateDisabled(message: Message) {
        if (!message.isCommentable) {
            view?.hideLikeAndCommentButton()
            view?.hideCounters()
        } else {
            view?.showLikeAndCommentButton()
        }
    }

    private fun updateDateAndTime(event: Message.Event) {
        var start = event.start.dateTime
        var end = event.end.dateTime
        val startMonth = start.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
        val startDay = start.dayOfMonth.toString()
        val allDay = event.isAllDay

        // Multi-day all-day events show their end one day earlier, e.g. an end of Mar 5 is
        // labelled Mar 4.
        if (isSingleDay(start, end, allDay)) {
            view?.showDate(startMonth, startDay)
        } else {
            if (allDay) {
                end = end.minusDays(1)
            }
            val endMonth = end.month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
            val endDay = end.dayOfMonth.toString()
            view?.showDateRange(startMonth, startDay, endMonth, endDay)
        }

        // For an all-day event the time text is the fixed all-day string, so the shifted end only
        // affects the date label.
        view?.setTime(generateTimeString(start, end, allDay))
    }

    /**
     * Formats both ends with "h:mm a", e.g. 14:05 becomes 2:05 PM, then joins them through
     * stringProvider.
     */
    private fun generateTimeString(start: ZonedDateTime, end: ZonedDateTime, allDay: Boolean): String {
        val startTime: String
        val endTime: String
        val dateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

        if (allDay) {
            return stringProvider.getEventAllDayString()
        } else {
            startTime = start.format(dateTimeFormatter)
            endTime = end.format(dateTimeFormatter)
            return stringProvider.getTimeRangeString(startTime, endTime)
        }
    }

    private fun handlePermissions(message: Message) {
        // The menu appears if the user holds at least one of the cancel, delete or reinstate
        // permissions.
        if (permissionUtil.hasAnyPermission(message, "cancel",  "delete", "reinstate")) {
            view?.showOptionsMenu()
        } else {
            view?.hideOptionsMenu()
        }
    }

    private fun updateRsvpStatus(status: Message.RsvpStatus) {
        when (status) {
            Message.RsvpStatus.YES -> view?.showAttendingButton()
            Message.RsvpStatus.NO -> view?.showDeclinedButton()
            Message.RsvpStatus.MAYBE -> view?.showMaybeButton()
            Message.RsvpStatus.UNSPECIFIED -> view?.showNotRespondedButton()
        }
    }

    @Suppress("unused")
    fun onLikeClicked(liked: Boolean) {
        // Updates the UI before the request completes; on failure it re-applies the like state
        // that the listener reports and adjusts the count again.
        updateLikeIndicator(!liked, message)

        this.likeMessageUseCase.likeMessage(
            networkEid, eventEid, !liked,
            object : LikeMessageUseCase.Listener {
                override fun onFailure(e: Throwable, isLiked: Boolean) {
                    handleError(e)
                    updateLikeIndicator(isLiked, message)
                }
            })
    }

    private fun updateLikeIndicator(liked: Boolean, message: Message) {
        // Mutates the cached message in place; liking adds one (4 becomes 5) and unliking
        // subtracts one.
        message.numLikes = if (liked) message.numLikes + 1 else message.numLikes - 1
        handleLikeStatus(liked)
        handleCounters(message)
    }

    private fun updateRecipientLabel(message: Message) {
        // Private and network-addressed events never show a label, and neither do messages without
        // embedded recipients.
        if (message.isPrivateEvent || message.isNetworkAddressed) {
            view?.hideRecipientLabel()
            return
        }

        val recipients = message.embedded?.recipients
            ?: run {
                view?.hideRecipientLabel()
                return
            }

        if (recipients.isNotEmpty()) {
            // A first name longer than 20 characters keeps its first 20 and gets an ellipsis; with
            // numRecipients 4 and the name Design, the label reads "Design + 3".
            val length = 20

            var firstRecipient = recipients[0].name ?: ""

            firstRecipient = if (firstRecipient.length > length)
                stringProvider.getEllipsis(firstRecipient.substring(0, length))
            else
                firstRecipient

            val recipientInfo = message.numRecipients

            val builder = StringBuilder(firstRecipient)
            if (recipientInfo > 1) {
                builder.append(" + ")
                builder.append((recipientInfo - 1).toString())
            }

            // The length passed is that of the possibly shortened name, so the view can tell where
            // the name part ends.
            view?.showRecipientLabel(builder.toString(), firstRecipient.length)
        } else {
            view?.hideRecipientLabel()
        }
    }

    protected abstract fun handleCounters(message: Message)

    protected abstract fun updateLocation(message: Message)

    private fun handleLikeStatus(liked: Boolean) {
        if (liked) {
            view?.showMessageLiked()
        } else {
            view?.showMessageNotLiked()
        }
    }

    private fun handleCancelledStatus(event: Message.Event): Boolean {
        if (event.isCanceled) {
            view?.showCancelledMessage()
            view?.hideRsvpStatus()
            view?.hideAttendingCount()
        } else {
            view?.hideCancelledMessage()
        }

        return event.isCanceled
    }

    private fun handlePastEvent(event: Message.Event): Boolean {
        // Uses the injected clock, so an event counts as past once its end time is before that
        // clock's now.
        val isPast = event.end.dateTime.isBefore(ZonedDateTime.now(clock))
        if (isPast) {
            view?.hideRsvpStatus()
        }

        return isPast
    }

    @Suppress("unused")
    fun onOptionsClicked() {
        view?.openEventOptions(message.endUserMetadata.permissions)
    }

    fun onDeleteClicked() {
        view?.displayDeletionConfirmation()
    }

    fun onCancelClicked() {
        view?.displayCancellingConfirmation()
    }

    @Suppress("unused")
    fun onLikesCounterClicked() {
        view?.navigateToLikersScreen(networkEid, message.eid)
    }

    @Suppress("unused")
    fun onRecipientsClicked() {
        // With more than one recipient it opens the full list; otherwise it opens the first
        // recipient's group, or does nothing if the list is missing or empty.
        if (message.numRecipients > 1) {
            view?.navigateToRecipientsScreen(networkEid, message.eid)
        } else {
            val group = message.embedded?.recipients ?: return
            if (group.isNotEmpty()) {
                group.getOrNull(0)?.let {
                    view?.navigateToGroupScreen(networkEid, it.eid)
                }
            }
        }
    }

    fun onDeleteConfirmed() {
        // On success, eventEid is reported as deleted, just as in handleError's not-found case;
        // failures go through handleError.
        deleteMessageUseCase.deleteMessage(
            networkEid, eventEid,
            object : DeleteMessageUseCase.Listener {
                override fun onSuccess() {
                    view?.showDeleted(eventEid)
                }

                override fun onFailure(e: Throwable) {
                    handleError(e)
                }
            })
    }
}
