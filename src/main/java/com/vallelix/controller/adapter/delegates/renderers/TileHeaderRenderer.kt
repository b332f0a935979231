/*
 * Builds the header line of a message tile. If posting failed, it shows a bold failure notice.
 * Otherwise, when an author id exists, it shows the author name, followed by an arrow icon and the
 * recipient title when there is one; if there is neither, it shows an empty string. For
 * HasUserAuthor items the whole header is clickable and leads to the user listener, or to a toast
 * for anonymized authors. The trailing recipients part carries its own clickable span that calls
 * the recipients listener. The arrow comes from an HTML img tag that is rendered with a tinted
 * drawable.
 */
package com.vallelix.controller.adapter.delegates.renderers

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.getDrawableCompat
import com.vallelix.extensions.setTintCompat
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.HasAuthor
import com.vallelix.ui.models.HasPostingFailed
import com.vallelix.ui.models.HasRecipientTitle
import com.vallelix.ui.models.HasUserAuthor
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.RecipientTitle
import nl.vallelix.vallelix.R

/**
 * T must implement both HasAuthor and HasRecipientTitle.
 */
class TileHeaderRenderer<T>(
    private val layout: View,
    private val userClickListener: (eid: String) -> Unit = {},
    private val recipientsClickListener: (message: Message) -> Unit = {}
) : Rendererer<T> where T : HasAuthor, T : HasRecipientTitle {

    override fun render(item: T) {
        val authorEid = item.authorEid

        // The failure check comes first, so a failed post shows the notice even when an author id
        // is present.
        if (item is HasPostingFailed && item.isPostingFailed) {
            layout.findViewById<TextView>(R.id.messageHeaderTextView).text = getPostingFailedText()
        } else if (authorEid != null) {
            val titleText = getTitleText(item, authorEid)

            layout.findViewById<TextView>(R.id.messageHeaderTextView).setText(
                titleText,
                TextView.BufferType.SPANNABLE
            )
        } else {
            // Clears any header text left from an earlier item when there is no author id.
            layout.findViewById<TextView>(R.id.messageHeaderTextView).text = ""
        }
    }

    private fun getPostingFailedText(): SpannableString {
        val postingFailedString = layout.resources.getString(
            nl.vallelix.socrates.R.string.POST_MESSAGE_TEXT_FAILED
        )
        return SpannableString(postingFailedString).apply {
            // Flags of 0 are enough here because the bold span covers the whole fixed string.
            setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
        }
    }

    private fun getTitleText(item: T, authorEid: String): SpannableString {
        val title = item.recipientTitle

        // With no recipient title, the header is just the author name.
        return (
            if (title != null) {
                getFormattedTitle(
                    item,
                    item.authorName,
                    title
                )
            } else {
                SpannableString(item.authorName)
            }
            ).apply {
            // This span covers the whole text, so the recipients range ends up with two
            // overlapping ClickableSpans.
            if (item is HasUserAuthor) {
                setSpan(
                    NoUnderlineClickableSpan { navigateToAuthor(item, authorEid) },
                    0,
                    length,
                    Spanned.SPAN_MARK_MARK
                )
            }
        }
    }

    private fun <T : HasUserAuthor> navigateToAuthor(item: T, authorEid: String) {
        // Anonymized authors get a long toast instead of navigation.
        if (item.authorState != AuthorState.ANONYMIZED) {
            userClickListener.invoke(authorEid)
        } else {
            Toast.makeText(
                layout.context,
                nl.vallelix.socrates.R.string.CONVERSATION_DELETED_USER_BANNER,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun getFormattedTitle(
        item: T,
        authorName: String,
        title: RecipientTitle
    ): SpannableString {
        // A parent "Team" with recipient "Sales" gives "Team - Sales"; with no parent it gives
        // just "Sales".
        val recipientsString = title.recipientParent?.let { parent ->
            joinWithHyphen(parent, title.recipient)
        } ?: title.recipient

        // Only the trailing recipients text is made clickable, measured by the length of
        // recipientsString.
        return getSpannableClickableAtEnd(
            joinWithHtmlArrow(authorName, recipientsString),
            recipientsString.length,
            item
        )
    }

    private fun getSpannableClickableAtEnd(
        string: CharSequence,
        numEndingCharsClickable: Int,
        item: T
    ): SpannableString {
        val spannableString = SpannableString(string)
        // The span starts at the total length minus the recipients length; for example, a
        // 14-character text with "Sales" (5) gets a span over [9, 14).
        val start = string.length - numEndingCharsClickable
        // The SpannableString copies the text with the same length, so end resolves to
        // string.length.
        val end = if (string.length > spannableString.length) spannableString.length else string.length
        // EXCLUSIVE_INCLUSIVE lets text appended at the end join the recipients span.
        spannableString.setSpan(
            NoUnderlineClickableSpan { recipientsClickListener(item as Message) },
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
        )
        return spannableString
    }

    private fun joinWithHyphen(parent: CharSequence, recipients: CharSequence): String {
        return "$parent - $recipients"
    }

    private fun joinWithHtmlArrow(
        sender: CharSequence,
        recipients: CharSequence
    ): Spanned {
        // The arrow drawable is tinted with the primary message text colour before it is inlined.
        val drawable = layout.context.getDrawableCompat(nl.vallelix.socrates.R.drawable.arrow_right)!!
        drawable.setTintCompat(
            layout.context.getColorCompat(nl.vallelix.socrates.R.color.message_primary_text_color)
        )
        // The sender is HTML-escaped so that characters such as < or & in a name show literally
        // and are not parsed; <img/> is the placeholder for the arrow.
        val stringWithHtmlIcon = "${TextUtils.htmlEncode(sender.toString())}  <img/>"
        return SpannableStringBuilder(getSpanWithIconFromHtml(stringWithHtmlIcon, layout.context, drawable))
            .append(" ")
            .append(recipients)
    }

    private fun getSpanWithIconFromHtml(
        stringWithHtmlIcon: String,
        context: Context,
        drawable: Drawable
    ): Spanned {
        // Every <img/> tag in the text is rendered with the given drawable
        val imageGetter = object : Html.ImageGetter {
            override fun getDrawable(source: String?): Drawable {
                // A Drawable's bounds start at zero size, so without this line the image span
                // would draw nothing.
                drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                return drawable
            }
        }
        // API 24 and above use the flag-taking overload; older versions use the deprecated one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(
                stringWithHtmlIcon,
                Html.FROM_HTML_MODE_LEGACY,
                imageGetter,
                null
            )
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(stringWithHtmlIcon, imageGetter, null)
        }
    }

    // Keeps the default link styling from super but removes the underline; it is used for both the
    // author span and the recipients span.
    private class NoUnderlineClickableSpan(private val listener: () -> Unit) : ClickableSpan() {
        override fun onClick(textView: View) {
            listener.invoke()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }
    }
}
