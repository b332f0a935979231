/*
 * Binder that accepts an attachment view and model and does nothing, for callers that need no
 * binding.
 */
package com.vallelix.controller.adapter.delegates

import android.view.View
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel

internal object NoOpComposeAttachmentBinder : Function2<View, ComposeAttachmentUiModel, Unit> {
    override fun invoke(view: View, attachment: ComposeAttachmentUiModel) = Unit
}
