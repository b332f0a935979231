package com.vallelix.controller.message

import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt

/** Marks a mentioned user's name in composed text; the span's range is the mention. */
class MentionSpan(val eid: String, @ColorInt color: Int) : ForegroundColorSpan(color)
