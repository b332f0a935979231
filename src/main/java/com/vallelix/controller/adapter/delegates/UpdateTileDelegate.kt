/*
 * Binds an update message tile by handing the shared tile parts (interactions, bubble, pin text)
 * to the base TileDelegate and then binding the update's content. Only the attachment and slider
 * callbacks are kept here as fields; every other handler goes straight to the base class.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.usecase.StringProvider

class UpdateTileDelegate(
    context: Context,
    stringProvider: StringProvider,
    onMessageClicked: (Message) -> Unit,
    onMessageOptionsClicked: (Message) -> Unit,
    onIdentityClicked: (String) -> Unit,
    onPinnedMessageClicked: (Message) -> Unit,
    onRecipientsClicked: (Message) -> Unit,
    onLikeClicked: (Message) -> Unit,
    onLikersClicked: (Message) -> Unit,
    private val onAttachmentClicked: (AttachmentUiModel) -> Unit,
    private val onSliderClicked: (AttachmentUiModel.Slider, Int) -> Unit
) : TileDelegate<UpdateTileUiModel>(
    UpdateTileUiModel::class.java, context, stringProvider, onMessageClicked, onMessageOptionsClicked, onIdentityClicked,
    onPinnedMessageClicked, onRecipientsClicked, onLikeClicked, onLikersClicked
) {
    override fun onBindViewHolder(item: UpdateTileUiModel, holder: ViewHolder) {
        // Both bindTile and bindContent come from TileDelegate and work on the same holder.
        bindTile(item, holder, item.interactions, item.bubble, item.pinText)
        bindContent(holder, item, onAttachmentClicked, onSliderClicked)
    }
}
