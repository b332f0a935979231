/*
 * Splices the arguments into a SpannableStringBuilder one match at a time, so each argument keeps
 * its own spans in the result, and resumes the search just past the inserted text.
 */
package com.vallelix.util

import android.text.SpannableString
import android.text.SpannableStringBuilder

/**
 * String.format for spanned arguments: fills "%1$s"-style (and plain "%s") placeholders with the
 * arguments, keeping their spans; "%%" becomes "%".
 */
class SpannableStringFormatter {

    fun formatSpannableString(base: String, vararg args: CharSequence): SpannableString {
        val builder = SpannableStringBuilder(base)
        var next = 0
        var index = 0
        while (index < builder.length) {
            val match = PLACEHOLDER.find(builder, index) ?: break
            // "%2$s" gives group "2" and index 1. Plain "%s" and "%%" leave the group empty, so
            // the index is null. "%0$s" gives -1, which getOrElse turns into empty text.
            val argIndex = match.groupValues[1].takeIf { it.isNotEmpty() }?.toInt()?.minus(1)
            val replacement: CharSequence = when {
                match.value == "%%" -> "%"
                // Numbered placeholders do not advance the sequential counter. Any missing
                // argument becomes empty text. "%d" is filled with the argument's text like "%s".
                argIndex != null -> args.getOrElse(argIndex) { "" }
                else -> args.getOrElse(next++) { "" }
            }
            builder.replace(match.range.first, match.range.last + 1, replacement)
            // Skipping the inserted text keeps a "%" made from "%%", or a "%s" inside an argument,
            // from being matched again. For example, "%%s" becomes "%s" and stays that way.
            index = match.range.first + replacement.length
        }
        return SpannableString(builder)
    }

    private companion object {
        val PLACEHOLDER = Regex("%%|%(?:(\\d+)\\$)?[sd]")
    }
}
