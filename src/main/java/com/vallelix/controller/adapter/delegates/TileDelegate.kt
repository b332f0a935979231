/*
 * Base class for timeline tile delegates. Subclasses supply the model class and override
 * onBindViewHolder, calling bindTile and then bindTitle and bindContent as they need. The model
 * class drives both the view type and item matching, and every subclass inflates the same
 * tile_message layout. bindTile runs one renderer per part of the tile against the shared item
 * view and rewires every click listener, choosing the open action with opener from the pin text;
 * subclasses use opener to give their own parts the same action.
 */
package com.vallelix.controller.adapter.delegates

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.BubbleRenderer
import com.vallelix.controller.adapter.delegates.renderers.BubbleTextRenderer
import com.vallelix.controller.adapter.delegates.renderers.HeaderImageRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.OptionsRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.TranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.setVisible
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.Bubble
import com.vallelix.ui.models.HasAttachments
import com.vallelix.ui.models.HasAuthor
import com.vallelix.ui.models.HasAvatar
import com.vallelix.ui.models.HasBody
import com.vallelix.ui.models.HasOptions
import com.vallelix.ui.models.HasRecipientTitle
import com.vallelix.ui.models.HasTimestamp
import com.vallelix.ui.models.HasUserAuthor
import com.vallelix.ui.models.Message
import com.vallelix.ui.models.Restrictable
import com.vallelix.ui.models.TimelineInteractions
import com.vallelix.ui.models.Translatable
import com.vallelix.usecase.StringProvider
import nl.vallelix.socrates.R

/**
 * What every timeline tile shows: the pin or bubble label, author, recipients, time, body, options and the
 * like/comment footer. A pinned tile (one with a pin text) opens as a pinned message.
 */
abstract class TileDelegate<T>(
    private val modelClass: Class<T>,
    protected val context: Context,
    protected val stringProvider: StringProvider,
    private val onMessageClicked: (Message) -> Unit,
    private val onMessageOptionsClicked: (Message) -> Unit,
    protected val onIdentityClicked: (String) -> Unit,
    private val onPinnedMessageClicked: (Message) -> Unit,
    protected val onRecipientsClicked: (Message) -> Unit,
    private val onLikeClicked: (Message) -> Unit,
    private val onLikersClicked: (Message) -> Unit
) : AdapterDelegate<T, TileDelegate.ViewHolder>
    where T : Message, T : HasAuthor, T : HasAvatar, T : HasRecipientTitle, T : HasBody, T : HasTimestamp,
          T : Restrictable, T : HasOptions {

    /**
     * Holds no view references; binders look views up by id on itemView.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Each model class yields its own view type; two subclasses with the same model class would
     * share one.
     */
    override fun getViewType(): Int = modelClass.hashCode()

    /**
     * isInstance also accepts subclasses of the model class, so the adapter's delegate order
     * decides between overlapping delegates.
     */
    override fun isForViewType(item: Any, position: Int) = modelClass.isInstance(item)

    override fun onCreateViewHolder(parent: ViewGroup) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.tile_message, parent, false).apply {
            // The header's author and recipients take taps, as on the update detail.
            findViewById<TextView>(R.id.messageHeaderTextView).movementMethod = LinkMovementMethod.getInstance()
        })

    /**
     * Renderers are built anew on every bind, and each writes its own part of the item view.
     */
    protected fun bindTile(item: T, holder: ViewHolder, interactions: TimelineInteractions, bubble: Bubble?, pinText: CharSequence?) {
        val view = holder.itemView
        val open = opener(pinText)
        // A pin text replaces the bubble label; for example, a pinned tile that also has a bubble
        // shows only the pin text.
        if (pinText != null) BubbleTextRenderer(view).render(pinText) else BubbleRenderer(view).render(bubble)
        TileHeaderRenderer<T>(view, onIdentityClicked, onRecipientsClicked).render(item)
        UserAuthorAvatarRenderer<T>(view).render(item)
        TimestampRenderer(view, stringProvider).render(item)
        BodyRenderer(view, onIdentityClicked, open).render(item)
        OptionsRenderer(view).render(item)
        InteractionRenderer(view).render(interactions)
        RestrictionRenderer(view, stringProvider).render(item)
        // All listeners are reset on every bind so they capture this item, not a recycled tile's
        // item.
        view.setOnClickListener { open(item) }
        view.findViewById<View>(R.id.commentImageButton).setOnClickListener { open(item) }
        view.findViewById<View>(R.id.likeImageButton).setOnClickListener { onLikeClicked(item) }
        view.findViewById<View>(R.id.countersLikesTextView).setOnClickListener { onLikersClicked(item) }
        view.findViewById<View>(R.id.headerOptionsCompatImageButton).setOnClickListener { onMessageOptionsClicked(item) }
        // Routed through onAvatarClicked so subclasses can change what an avatar tap does.
        view.findViewById<View>(R.id.messageAvatarImageView).setOnClickListener { onAvatarClicked(item) }
    }

    /**
     * Returns one of the two stored callbacks, not a new function.
     */
    protected fun opener(pinText: CharSequence?): (Message) -> Unit =
        if (pinText != null) onPinnedMessageClicked else onMessageClicked

    protected open fun onAvatarClicked(item: T) {
        val eid = item.authorEid
        // Opens an identity only for a user author that has an eid and is not anonymized; any
        // other avatar tap does nothing.
        if (item is HasUserAuthor && eid != null && item.authorState != AuthorState.ANONYMIZED) onIdentityClicked(eid)
    }

    protected fun bindTitle(holder: ViewHolder, title: String?, headerImage: String? = null, showHeader: Boolean = false) {
        with(holder.itemView.findViewById<TextView>(R.id.messageTitleTextView)) {
            text = title
            // Hidden for a null or empty title, so the row collapses instead of keeping the space.
            setVisible(!title.isNullOrEmpty())
        }
        // The image view shows only when showHeader is set and an image exists, and the renderer
        // runs only in that case.
        holder.itemView.findViewById<View>(R.id.headerImageView).setVisible(showHeader && headerImage != null)
        if (showHeader && headerImage != null) HeaderImageRenderer(holder.itemView).render(headerImage)
    }

    /** Translation and attachments of updates. */
    protected fun <U> bindContent(
        holder: ViewHolder,
        item: U,
        onAttachmentClicked: (AttachmentUiModel) -> Unit,
        onSliderClicked: (AttachmentUiModel.Slider, Int) -> Unit
    ) where U : Translatable, U : HasAttachments {
        TranslationRenderer(holder.itemView).render(item)
        // The cast requires the tile layout's root to be a ViewGroup.
        AttachmentRenderer(holder.itemView as ViewGroup, onAttachmentClicked, onSliderClicked).render(item)
    }
}
