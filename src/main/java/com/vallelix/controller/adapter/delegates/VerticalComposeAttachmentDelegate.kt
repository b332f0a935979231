/*
 * Shows an attachment in a vertical row by handing every AdapterDelegate call to a
 * ComposeAttachmentDelegate. That delegate is given the vertical layout, the click listener, and a
 * binder that fills in the name and size.
 */
package com.vallelix.controller.adapter.delegates

import com.vallelix.extensions.setVisible
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel

import kotlinx.android.synthetic.main.compose_attachment_vertical_item_view.view.*

import nl.vallelix.socrates.R

class VerticalComposeAttachmentDelegate(
    listener: (ComposeAttachmentUiModel) -> Unit = {}
) : AdapterDelegate<ComposeAttachmentUiModel, ComposeAttachmentDelegate.ViewHolder> by ComposeAttachmentDelegate(
    R.layout.compose_attachment_vertical_item_view,
    listener,
    { view, item ->
        view.nameTextView.text = item.name
        view.sizeTextView.text = item.size
        // The size label is hidden when the size string is empty.
        view.sizeTextView.setVisible(item.size.isNotEmpty())
    }
)
