/*
 * Pairs recipient text with the character index where its fade starts.
 */
package com.vallelix.ui.models

data class RecipientsBadge(val recipients: CharSequence, val fadeStartIndex: Int)
