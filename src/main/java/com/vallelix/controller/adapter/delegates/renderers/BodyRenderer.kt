/*
 * Binds a message body into a row view: it shows or hides the body and "read more" views, makes
 * links tappable, and turns each user mention range into a clickable span. Taps on the whole body
 * and taps on a mention both go to one shared debouncer, which hands the value to either the
 * message listener or the user listener. Link colour is set once at construction, and everything
 * else is set again on every render call.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.vallelix.extensions.ViewUtils
import com.vallelix.ui.models.HasBody
import com.vallelix.ui.models.Message
import com.vallelix.ui.view.Debouncer
import com.vallelix.ui.view.customView.htmlTextView.HtmlTextView
import com.vallelix.util.NetworkColors
import nl.vallelix.vallelix.R

/**
 * Both listeners default to no-op lambdas, so callers can pass only the ones they need.
 */
class BodyRenderer(
    private val layout: View,
    private val userClickListener: (eid: String) -> Unit = {},
    private val messageClickListener: (item: Message) -> Unit = {}
) : Rendererer<HasBody> {

    // Wraps the two kinds of tap in one type so a single debouncer can carry both.
    private sealed class BodyClicked {
        data class SimpleClick(val item: HasBody) : BodyClicked()
        data class MentionClick(val eid: String) : BodyClicked()
    }

    // Shared by body and mention taps; onActivated routes SimpleClick to messageClickListener,
    // casting its item to Message, and routes MentionClick to userClickListener.
    private val bodyClickDebouncer = object : Debouncer<BodyClicked>(CLICK_DEBOUNCER_TIME) {
        override fun onActivated(value: BodyClicked) {
            when (value) {
                is BodyClicked.SimpleClick -> messageClickListener(value.item as Message)
                is BodyClicked.MentionClick -> userClickListener(value.eid)
            }
        }
    }

    companion object {
        /**
         * Also used, minus one, as the postDelayed delay in milliseconds for mention taps.
         */
        const val CLICK_DEBOUNCER_TIME = 50L
    }

    init {
        NetworkColors.getInstance().run {
            with(layout.findViewById<HtmlTextView>(R.id.message_body_text)) {
                setLinkTextColor(networkLinkColor)
            }

            with(layout.findViewById<TextView>(R.id.message_read_more_text)) {
                setLinkTextColor(networkLinkColor)
            }
        }
    }

    // Visibility, the click listener and the text are all set again on each call, so nothing from
    // a previously bound item stays on the view.
    override fun render(item: HasBody) {
        val body = item.body

        with(layout.findViewById<TextView>(R.id.message_read_more_text)) {
            // The "read more" view is shown only when body.isTooLong is true.
            ViewUtils.setVisible(this, body.isTooLong)
        }
        with(layout.findViewById<HtmlTextView>(R.id.message_body_text)) {
            // A blank body such as "   " hides the text view entirely.
            ViewUtils.setVisible(this, body.displayText.isNotBlank())
        }

        // The movement method is applied in a post, on a later UI-thread pass; LinkMovementMethod
        // is what lets ClickableSpans react to touches.
        layout.findViewById<HtmlTextView>(R.id.message_body_text).post {
            layout.findViewById<HtmlTextView>(R.id.message_body_text).movementMethod =
                LinkMovementMethod.getInstance()
        }

        with(layout.findViewById<HtmlTextView>(R.id.message_body_text)) {
            setOnClickListener {
                bodyClickDebouncer.debounce(BodyClicked.SimpleClick(item))
            }
        }

        // When the text is blank it is not replaced, so the hidden view keeps its old text.
        if (body.displayText.isNotBlank()) {
            if (body.userMentions.isEmpty()) {
                layout.findViewById<HtmlTextView>(R.id.message_body_text).setText(
                    body.displayText,
                    TextView.BufferType.SPANNABLE
                )
            } else {
                val colors = NetworkColors.getInstance()
                // Each mention marks the range [start, start + length); for example, start 6 and
                // length 5 covers characters 6 to 10. A range past the text end makes setSpan
                // throw.
                val spannable = SpannableString(body.displayText)
                body.userMentions.forEach { mention ->
                    val clickableSpan = object : ClickableSpan() {
                        override fun onClick(textView: View) {
                            // The mention value reaches the debouncer 49 ms after the tap (50 -
                            // 1).
                            layout.findViewById<HtmlTextView>(R.id.message_body_text)
                                .postDelayed(
                                    Runnable {
                                        bodyClickDebouncer.debounce(BodyClicked.MentionClick(mention.eid))
                                    },
                                    CLICK_DEBOUNCER_TIME - 1
                                )
                        }

                        // Mentions are drawn without an underline and in the network link colour.
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            ds.color = colors.networkLinkColor
                        }
                    }

                    // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the mention
                    // span.
                    spannable.setSpan(
                        clickableSpan,
                        mention.start,
                        mention.start + mention.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                layout.findViewById<HtmlTextView>(R.id.message_body_text).setText(
                    spannable,
                    TextView.BufferType.SPANNABLE
                )
            }
        }
    }
}
