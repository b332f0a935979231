/*
 * Renders html lists into Spanned text for Html.fromHtml. overrideTags first renames ul, ol and li
 * to prefixed tags the framework passes to a TagHandler, and swaps attachment references for their
 * mapped targets. handleTag keeps a stack of open lists and a stack of item start offsets. When an
 * li closes, it spans the item from its start to the current end with a bullet or a plain margin,
 * and the indent grows with nesting depth. clear empties both stacks.
 */
package com.vallelix.ui.view.customView.htmlTextView

import android.content.Context
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import android.text.style.LeadingMarginSpan
import com.vallelix.util.UiUtils
import org.xml.sax.XMLReader

/**
 * Lists for [HtmlTextView]: list tags are renamed (overrideTags) so that they reach this handler, which
 * writes bullets or numbers. Attachment references found in the html are replaced by what the mapping gives.
 */
class AttachmentsTagHandler(context: Context) : Html.TagHandler {

    /**
     * One indent step, 16dp in pixels, multiplied by the nesting depth.
     */
    private val indent = UiUtils.convertDpsToPixels(context, 16f)
    private val lists = ArrayDeque<ListState>()
    private val itemStarts = ArrayDeque<Int>()
    private var attachmentMapping: Map<String, String> = emptyMap()

    private class ListState(val ordered: Boolean, var number: Int = 0)

    fun clear() {
        lists.clear()
        itemStarts.clear()
    }

    fun setAttachmentMapping(mapping: Map<String, String>) {
        attachmentMapping = mapping
    }

    fun overrideTags(html: String?): String {
        var result = html.orEmpty()
            .replace(LIST_TAG) { "<${it.groupValues[1]}$PREFIX${it.groupValues[2].lowercase()}${it.groupValues[3]}>" }
        // Each reference is replaced literally wherever it occurs, one mapping entry after
        // another.
        attachmentMapping.forEach { (reference, target) -> result = result.replace(reference, target) }
        return result
    }

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader?) {
        when (tag.lowercase()) {
            PREFIX + "ul", PREFIX + "ol" -> if (opening) {
                // The list is ordered when the tag is the renamed ol.
                lists.addLast(ListState(tag.endsWith("ol", ignoreCase = true)))
            } else {
                lists.removeLastOrNull()
                newLine(output)
            }
            PREFIX + "li" -> if (opening) {
                newLine(output)
                // The start is recorded after newLine, so the item's span begins on its own line.
                itemStarts.addLast(output.length)
                // Only items of an ordered list get a number, which is incremented before it is
                // written, giving "1. ", "2. " and so on.
                lists.lastOrNull()?.takeIf { it.ordered }?.let { output.append("${++it.number}. ") }
            } else {
                // A closing li with no recorded start is ignored.
                val start = itemStarts.removeLastOrNull() ?: return
                // Two nested lists give an indent of 32dp, and an li outside any list counts as
                // depth 1.
                val depth = lists.size.coerceAtLeast(1)
                val span: Any = if (lists.lastOrNull()?.ordered == true) {
                    LeadingMarginSpan.Standard(indent * depth)
                } else {
                    BulletSpan(indent * depth)
                }
                output.setSpan(span, start, output.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun newLine(output: Editable) {
        // A newline is added only after non-empty text that doesn't already end with one, so no
        // leading or doubled newlines appear.
        if (output.isNotEmpty() && output[output.length - 1] != '\n') output.append('\n')
    }

    private companion object {
        const val PREFIX = "vx_"
        val LIST_TAG = Regex("<(/?)(ul|ol|li)(\\s[^>]*)?>", RegexOption.IGNORE_CASE)
    }
}
