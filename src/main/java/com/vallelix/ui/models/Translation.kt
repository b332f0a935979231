/*
 * Pairs a body with a label, and the title defaults to null when omitted.
 */
package com.vallelix.ui.models

data class Translation(val body: String, val label: String, val title: String? = null)
