/*
 * Renders the first list item as a large news header tile when it is a published NEWS item, and
 * forwards taps to an OnNewsClicked listener. The delegate inflates view_news_list_header_tile and
 * passes the marker color, listener and feature toggles to each NewsViewHolder, which looks up its
 * views once in init. bind stores the model for onClick, renders the acknowledgement label when
 * its toggle is on, loads the cover image through Glide, and sets the title and the unread marker.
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
import com.vallelix.model.domain.HasStatusModel
import com.vallelix.model.domain.MessageModel
import com.vallelix.model.domain.NewsModel
import com.vallelix.storage.repository.featuretoggle.FeatureToggleModel
import com.vallelix.ui.models.Acknowledgeable
import com.vallelix.ui.models.mappers.toAcknowledgeableUiModel

import nl.vallelix.socrates.R

class NewsHeaderAdapterDelegate(
    private val listener: OnNewsClicked,
    private val unreadMarkerColor: Int,
    private val featureToggleModel: FeatureToggleModel
) : AdapterDelegate<NewsModel, NewsHeaderAdapterDelegate.NewsViewHolder> {

    /**
     * Keyed on the delegate class rather than on NewsModel, so this header's type differs from any
     * type keyed on the model class.
     */
    override fun getViewType(): Int = NewsHeaderAdapterDelegate::class.java.hashCode()

    /**
     * This delegate apply when:
     * item is [NewsModel] and
     * model is [MessageModel.Type] [MessageModel.Type.NEWS] and
     * modal status is  [HasStatusModel.Status.PUBLISHED] and
     * item position is 0
     */
    override fun isForViewType(item: Any, position: Int): Boolean =
        position == 0 &&
            item is NewsModel &&
            item.type == MessageModel.Type.NEWS &&
            item.status == HasStatusModel.Status.PUBLISHED

    override fun onCreateViewHolder(parent: ViewGroup): NewsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_news_list_header_tile, parent, false)
        return NewsViewHolder(view, unreadMarkerColor, listener, featureToggleModel)
    }

    override fun onBindViewHolder(item: NewsModel, holder: NewsViewHolder) {
        holder.bind(item)
    }

    class NewsViewHolder(
        itemView: View,
        private val unreadMarkerColor: Int,
        private val listener: OnNewsClicked,
        private val featureToggleModel: FeatureToggleModel
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        private val newsCoverImageView: ImageView
        private val newsTitleTextView: TextView
        private val unreadIndicatorTextView: View
        /**
         * Built once from itemView when the holder is created and reused for every bind.
         */
        private val ackNewsLabelRenderer = AckNewsLabelRenderer(itemView)
        private var item: NewsModel? = null

        init {
            itemView.setOnClickListener(this)
            newsCoverImageView = itemView.findViewById(R.id.newsCoverImageView)
            newsTitleTextView = itemView.findViewById(R.id.newsTitleTextView)
            unreadIndicatorTextView = itemView.findViewById(R.id.unreadIndicatorTextView)
        }

        fun bind(item: NewsModel) {
            this.item = item
            // The model is converted to an Acknowledgeable only when the acknowledgeableNews
            // toggle is on; otherwise the renderer is not called.
            if (featureToggleModel.acknowledgeableNews) {
                renderAckNews(item.toAcknowledgeableUiModel())
            }
            // Shows image_placeholder while loading and broken_image if the load fails, and
            // center-crops the result to fill the cover view.
            GlideApp.with(itemView)
                .load(item.headerImage)
                .placeholder(R.drawable.image_placeholder)
                .error(R.drawable.broken_image)
                .centerCrop()
                .into(newsCoverImageView)

            newsTitleTextView.text = item.title
            unreadIndicatorTextView.visibility = if (item.isRead) View.GONE else View.VISIBLE
            // Tints the marker's background drawable with unreadMarkerColor in SRC_ATOP mode,
            // which keeps the drawable's shape and colors only its existing pixels.
            unreadIndicatorTextView.background
                .setColorFilter(unreadMarkerColor, PorterDuff.Mode.SRC_ATOP)
        }

        private fun renderAckNews(acknowledgeable: Acknowledgeable) {
            ackNewsLabelRenderer.render(acknowledgeable)
        }

        override fun onClick(v: View) {
            // A tap before the first bind finds item null and does nothing.
            item?.let { listener.onNewsItemClicked(it) }
        }
    }

    interface OnNewsClicked {
        fun onNewsItemClicked(model: NewsModel)
    }
}
