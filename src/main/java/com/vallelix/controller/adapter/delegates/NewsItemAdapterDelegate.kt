/*
 * Renders news rows in a RecyclerView list. The delegate claims news items, inflates the tile
 * layout and hands each bind to a NewsViewHolder. The holder fills in the title, the scheduled
 * date, the cover image, the read state and, when the feature toggle allows, an acknowledgement
 * label. It keeps the bound item so that a tap can report it through OnNewsClicked. Holders are
 * reused, so each bind has to set or clear every view it touches.
 */
package com.vallelix.controller.adapter.delegates

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.delegates.renderers.AckNewsLabelRenderer
import com.vallelix.extensions.beautify
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.HasStatusModel.Status
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.ui.models.Acknowledgeable
import com.vallelix.ui.models.mappers.toAcknowledgeableUiModel

import nl.vallelix.socrates.R

class NewsItemAdapterDelegate(
    private val listener: OnNewsClicked,
    private val unreadMarkerColor: Int,
    private val featureToggleModel: FeatureToggleModel
) : AdapterDelegate<NewsModel, NewsItemAdapterDelegate.NewsViewHolder> {

    /**
     * The view type is the hash of this delegate's class, so every item it claims shares one
     * holder type.
     */
    override fun getViewType(): Int = NewsItemAdapterDelegate::class.java.hashCode()

    /**
     * Accepts any NEWS item except at position 0, where only a SCHEDULED one is accepted. For
     * example, a published news item at position 0 returns false here.
     */
    override fun isForViewType(item: Any, position: Int) =
        position != 0 && item is NewsModel && item.type == MessageModel.Type.NEWS
            || position == 0 && item is NewsModel && item.type == MessageModel.Type.NEWS && item.status == Status.SCHEDULED

    override fun onCreateViewHolder(parent: ViewGroup) = LayoutInflater.from(parent.context)
        .inflate(R.layout.view_news_list_item_tile, parent, false)
        .let { NewsViewHolder(it, unreadMarkerColor, listener, featureToggleModel) }

    override fun onBindViewHolder(item: NewsModel, holder: NewsViewHolder) = holder.bind(item)

    interface OnNewsClicked {
        fun onNewsItemClicked(model: NewsModel)
    }

    class NewsViewHolder(
        itemView: View,
        private val unreadMarkerColor: Int,
        private val listener: OnNewsClicked,
        private val featureToggleModel: FeatureToggleModel
    )
        : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        init {
            itemView.setOnClickListener(this)
        }

        // views
        private val newsCoverImageView: ImageView = itemView.findViewById<ImageView>(R.id.newsCoverImageView)
        private val newsTitleTextView: TextView = itemView.findViewById<TextView>(R.id.newsTitleTextView)

        private val ackNewsLabelRenderer = AckNewsLabelRenderer(itemView, true)

        /**
         * Null until the first bind, and onClick checks it, so a tap before binding does nothing.
         */
        private var item: NewsModel? = null

        fun bind(item: NewsModel) {
            this.item = item

            // Built on every bind, even with the toggle off, because renderTitle also counts its
            // acknowledgeable flag.
            val ackableUiModel = item.toAcknowledgeableUiModel()

            if (featureToggleModel.acknowledgeableNews) {
                renderAckNews(ackableUiModel)
            }

            renderTitle(item, ackableUiModel)
            renderScheduledDate(item)

            // Shows the placeholder while the header image loads and the broken-image drawable if
            // loading fails, cropped to fill the cover view.
            GlideApp.with(itemView)
                .load(item.headerImage)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.broken_image)
                .centerCrop()
                .into(newsCoverImageView)

            with(itemView) {
                // The selected state mirrors the read flag, and the background is then tinted with
                // the unread marker colour in LIGHTEN mode.
                isSelected = item.isRead
                background.setColorFilter(unreadMarkerColor, PorterDuff.Mode.LIGHTEN)
            }
        }

        private fun renderTitle(
            model: NewsModel,
            acknowledgeable: Acknowledgeable,
        ) {
            val views: List<Boolean> = listOf(
                model.status == Status.SCHEDULED,
                acknowledgeable.isAcknowledgeable,
            )

            // The title loses one line per extra shown. A scheduled, acknowledgeable item keeps 1
            // line, either one alone keeps 2, and neither keeps 3.
            val lines: Int = 3 - views.count { it }

            newsTitleTextView.apply {
                maxLines = lines
                text = model.title
            }
        }

        private fun renderScheduledDate(model: NewsModel) {
            // Both branches set the date view, so a recycled holder never keeps a date from an
            // earlier scheduled item. A null publishAt leaves the view visible but empty.
            if (model.status == Status.SCHEDULED) {
                itemView.findViewById<TextView>(R.id.newsScheduledDateTextView).apply {
                    text = model.publishAt
                        ?.toInstant()
                        ?.beautify(itemView.context, true)
                }.setVisible(true)
            } else {
                itemView.findViewById<TextView>(R.id.newsScheduledDateTextView).apply {
                    text = null
                }.setVisible(false)
            }
        }

        private fun renderAckNews(acknowledgeable: Acknowledgeable) {
            ackNewsLabelRenderer.render(acknowledgeable)
        }

        override fun onClick(v: View) {
            item?.let { listener.onNewsItemClicked(it) }
        }
    }
}
