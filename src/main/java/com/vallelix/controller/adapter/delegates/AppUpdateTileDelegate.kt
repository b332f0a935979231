/*
 * Binds AppUpdateTileUiModel tiles on top of TileDelegate: the shared tile parts come first, then
 * translation and attachments through bindContent. Only avatar taps behave differently from the
 * base tile.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.Message
import com.vallelix.usecase.StringProvider

/** An update posted by an app; its avatar opens the app. */
class AppUpdateTileDelegate(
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
    private val onSliderClicked: (AttachmentUiModel.Slider, Int) -> Unit,
    private val onAppClicked: (appEid: String) -> Unit
) : TileDelegate<AppUpdateTileUiModel>(
    AppUpdateTileUiModel::class.java, context, stringProvider, onMessageClicked, onMessageOptionsClicked, onIdentityClicked,
    onPinnedMessageClicked, onRecipientsClicked, onLikeClicked, onLikersClicked
) {
    /**
     * Only the attachment and slider callbacks are kept here; all the other callbacks go to the
     * base class.
     */
    override fun onBindViewHolder(item: AppUpdateTileUiModel, holder: ViewHolder) {
        bindTile(item, holder, item.interactions, item.bubble, item.pinText)
        bindContent(holder, item, onAttachmentClicked, onSliderClicked)
    }

    /**
     * Replaces the base behaviour of opening the author's identity: the author eid goes to
     * onAppClicked instead, and a null eid makes the tap do nothing.
     */
    override fun onAvatarClicked(item: AppUpdateTileUiModel) {
        item.authorEid?.let(onAppClicked)
    }
}
