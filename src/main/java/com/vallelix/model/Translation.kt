/*
 * A translated message body with its label and an optional title.
 */
package com.vallelix.model

data class Translation(val body: String, val label: String, val title: String?)
