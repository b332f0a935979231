package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.EventModel
import com.vallelix.model.domain.HasEventModel.EventResponse
import com.vallelix.model.domain.toMessageRsvpStatus
import kotlinx.android.synthetic.main.activity_message_detail.*
import nl.vallelix.socrates.R
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.FormatStyle

/** An event: when and where, the user's answer to the invitation, and how the audience answered. */
class EventDetailActivity : MessageDetailActivity<EventModel>() {

    private lateinit var detailViewModel: EventDetailViewModel

    override fun createViewModel(provider: ViewModelProvider) = provider[EventDetailViewModel::class.java].also { detailViewModel = it }

    override fun renderDetails(message: EventModel) {
        val format = if (message.isAllDay) DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
        val info = listOfNotNull(
            getString(R.string.MESSAGE_EVENT_CANCELLED).takeIf { message.isCancelled },
            "${format.format(message.startDate)} – ${format.format(message.endDate)}",
            getString(R.string.EVENT_DATE_ALLDAY).takeIf { message.isAllDay },
            message.location.description?.takeIf { it.isNotBlank() }
        )
        detailInfoTextView.text = info.joinToString("\n")
        detailInfoTextView.setVisible(true)
        if (!message.isCancelled) {
            RESPONSES.forEach { (response, label) ->
                addAction(getString(label), message.response == response) {
                    detailViewModel.respond(networkEid, messageEid, response)
                }
            }
        }
        // Each counter opens the people who gave that answer.
        detailCountersTextView.text = SpannableStringBuilder().apply {
            RESPONSES.forEach { (response, label) ->
                if (isNotEmpty()) append(" · ")
                val start = length
                append("${getString(label)}: ${message.respondersCount[response] ?: 0}")
                setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = startActivity(
                        AudienceListActivity.getIntent(this@EventDetailActivity, networkEid, messageEid, response.toMessageRsvpStatus())
                    )
                }, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        detailCountersTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        private val RESPONSES = listOf(
            EventResponse.ATTEND to R.string.EVENT_FILTER_PRESENCE_ATTENDING,
            EventResponse.MAYBE to R.string.EVENT_FILTER_PRESENCE_MAYBE,
            EventResponse.NOT_ATTEND to R.string.EVENT_FILTER_PRESENCE_DECLINED
        )

        @JvmStatic
        fun getIntent(context: Context, networkEid: String, messageEid: String, pinned: Boolean): Intent =
            Intent(context, EventDetailActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
                .putExtra(MESSAGE_EID, messageEid)
                .putExtra(PINNED, pinned)
    }
}
