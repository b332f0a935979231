/*
 * Defines the news-screen actions: loading a message, optionally translated, and acknowledging
 * that it was read.
 */
package com.vallelix.viewmodel.news

import com.vallelix.viewmodel.rx.Action

sealed class NewsItemAction : Action {
    data class LoadDataAndRead(val networkEid: String, val messageEid: String, val withTranslation: Boolean) : NewsItemAction()

    data class AcknowledgeRead(val networkEid: String, val messageEid: String) : NewsItemAction()
}
