/*
 * Defines the two click events an HTML message body can send, each carrying the identifiers its
 * processor needs.
 */
package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.viewmodel.rx.Action

sealed class HtmlBodyAction : Action {
    data class LinkClicked(
        val networkEid: String,
        val url: String,
        val name: String
    ) : HtmlBodyAction()

    data class ImageClicked(
        val networkEid: String,
        val messageEid: String,
        val url: String
    ) : HtmlBodyAction()
}
