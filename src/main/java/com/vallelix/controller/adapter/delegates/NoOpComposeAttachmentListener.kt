/*
 * Attachment listener that ignores every call, for places where no reaction is needed.
 */
package com.vallelix.controller.adapter.delegates

import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel

internal object NoOpComposeAttachmentListener : Function1<ComposeAttachmentUiModel, Unit> {
    override fun invoke(attachment: ComposeAttachmentUiModel) = Unit
}
