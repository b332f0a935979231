/*
 * Binds PollTileUiModel tiles: the shared tile parts, a title without a header image, and the
 * answers drawn by AnswersRenderer. The renderer receives the vote callback and the same open
 * action the tile chose from its pin text.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import com.vallelix.controller.adapter.delegates.renderers.AnswersRenderer
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.usecase.StringProvider

class PollTileDelegate(
    context: Context,
    stringProvider: StringProvider,
    private val onAnswerClicked: (messageEid: String, answerEid: String, hasVoted: Boolean) -> Unit,
    onMessageClicked: (Message) -> Unit,
    onMessageOptionsClicked: (Message) -> Unit,
    onIdentityClicked: (String) -> Unit,
    onPinnedMessageClicked: (Message) -> Unit,
    onRecipientsClicked: (Message) -> Unit,
    onLikeClicked: (Message) -> Unit,
    onLikersClicked: (Message) -> Unit
) : TileDelegate<PollTileUiModel>(
    PollTileUiModel::class.java, context, stringProvider, onMessageClicked, onMessageOptionsClicked, onIdentityClicked,
    onPinnedMessageClicked, onRecipientsClicked, onLikeClicked, onLikersClicked
) {
    override fun onBindViewHolder(item: PollTileUiModel, holder: ViewHolder) {
        bindTile(item, holder, item.interactions, item.bubble, item.pinText)
        bindTitle(holder, item.title)
        // opener(item.pinText) yields onPinnedMessageClicked for a pinned poll and
        // onMessageClicked otherwise.
        AnswersRenderer(holder.itemView, stringProvider, onAnswerClicked, opener(item.pinText)).render(item)
    }
}
