/*
 * Records when and why a message was bubbled; commenter count may be null.
 */
package com.vallelix.model.domain

import com.vallelix.model.Message
import java.util.Date

data class BubbleModel(val bubbled: Date, val numRecentCommenters: Int?, val reason: Message.BubbleReason)
