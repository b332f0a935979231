package com.vallelix.controller.adapter.delegates

import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel
import nl.vallelix.socrates.R

/**
 * Adapter delegate for displaying attachment holder on Compose screen
 */
class HorizontalComposeAttachmentDelegate(listener: (ComposeAttachmentUiModel) -> Unit = {}) :
    AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> by
    ComposeAttachmentDelegate(R.layout.compose_attachment_horizontal_item_view, listener)
