/*
 * Holds the heading text for a title row that TitleDelegate shows.
 */
package com.vallelix.controller.adapter.delegates

data class Title(val title: String)
