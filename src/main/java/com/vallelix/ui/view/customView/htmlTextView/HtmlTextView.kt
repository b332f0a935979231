/*
 * Renders an HTML string into a text view by passing an optional image getter and a per-view
 * attachments tag handler to HtmlCompat. Leading and trailing whitespace is then dropped from the
 * rendered result.
 */
package com.vallelix.ui.view.customView.htmlTextView

import android.content.Context
import android.text.Html
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

class HtmlTextView : AppCompatTextView {
    private var imageGetter: Html.ImageGetter? = null
    private lateinit var tagHandler: AttachmentsTagHandler

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        tagHandler = AttachmentsTagHandler(context)
    }

    fun setHtml(html: String?) {
        // The same handler is reused by every call, so it is cleared before each render.
        tagHandler.clear()

        val str = tagHandler.overrideTags(html)
            .replace("\n", "<br/>") // keep plain line breaks as HTML line breaks
        var result: CharSequence = HtmlCompat.fromHtml(
            str,
            HtmlCompat.FROM_HTML_MODE_LEGACY,
            imageGetter,
            tagHandler
        )

        // trim leading and trailing whitespace of the rendered text
        var start = 0
        var end = result.length - 1
        var trimNext = START
        // Trimming runs in two phases: start moves past whitespace until a non-blank character
        // switches to STOP, then end moves back. For "  ab \n", start stops at 2 and end at 3,
        // giving "ab". For all-blank text, start passes end and the result is empty.
        while (start <= end) {
            val charAt = result[if (trimNext == START) start else end]
            if (trimNext == START) {
                if (charAt.isWhitespace()) {
                    start++
                } else {
                    trimNext = STOP
                }
            } else if (charAt.isWhitespace()) {
                end--
            } else {
                break
            }
        }
        result = result.subSequence(start, end + 1)
        this.text = result
    }

    /**
     * Only later setHtml calls use this; text already shown is not re-rendered.
     */
    fun setImageGetter(imageGetter: Html.ImageGetter?) {
        this.imageGetter = imageGetter
    }

    fun setFileMapping(fileMapping: Map<String, String>) {
        tagHandler.setAttachmentMapping(fileMapping)
    }

    private companion object {
        const val START = 0
        const val STOP = 1
    }
}
