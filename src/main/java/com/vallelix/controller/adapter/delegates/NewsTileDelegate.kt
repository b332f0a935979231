/*
 * Binds NewsTileUiModel tiles: the shared tile parts with no bubble, a title with a header image,
 * a title weight that depends on read state, and the acknowledgement label drawn by
 * AckNewsLabelRenderer.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView
import com.vallelix.controller.adapter.delegates.renderers.AckNewsLabelRenderer
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.NewsTileUiModel
import com.vallelix.usecase.StringProvider
import nl.vallelix.socrates.R

/** A news item: cover, title (bold while unread) and its acknowledgement state. */
class NewsTileDelegate(
    context: Context,
    stringProvider: StringProvider,
    onMessageClicked: (Message) -> Unit,
    onMessageOptionsClicked: (Message) -> Unit,
    onIdentityClicked: (String) -> Unit,
    onPinnedMessageClicked: (Message) -> Unit,
    onRecipientsClicked: (Message) -> Unit,
    onLikeClicked: (Message) -> Unit,
    onLikersClicked: (Message) -> Unit
) : TileDelegate<NewsTileUiModel>(
    NewsTileUiModel::class.java, context, stringProvider, onMessageClicked, onMessageOptionsClicked, onIdentityClicked,
    onPinnedMessageClicked, onRecipientsClicked, onLikeClicked, onLikersClicked
) {
    override fun onBindViewHolder(item: NewsTileUiModel, holder: ViewHolder) {
        // News passes no bubble, so without a pin text BubbleRenderer receives null.
        bindTile(item, holder, item.interactions, null, item.pinText)
        bindTitle(holder, item.title, item.headerImage, showHeader = true)
        // The weight is set both ways because a recycled row keeps the previous tile's typeface.
        holder.itemView.findViewById<TextView>(R.id.messageTitleTextView)
            .setTypeface(null, if (item.isRead) Typeface.NORMAL else Typeface.BOLD)
        // A new renderer is made on every bind and reads the view and the item afresh.
        AckNewsLabelRenderer(holder.itemView).render(item)
    }
}
