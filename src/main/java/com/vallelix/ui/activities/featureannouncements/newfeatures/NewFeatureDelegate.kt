/*
 * Handles every FeatureAnnouncement item in the list, inflates an item_new_feature row for it and
 * fills the row from the announcement's first slide, passing the whole announcement to onClick
 * when the row is tapped.
 */
package com.vallelix.ui.activities.featureannouncements.newfeatures

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.delegates.AdapterDelegate
import com.vallelix.extensions.inflate
import com.vallelix.extensions.setVisible
import com.vallelix.model.FeatureAnnouncement
import kotlinx.android.synthetic.main.item_new_feature.view.*
import nl.vallelix.socrates.R

/** A row of the announcement history: the first slide's title and text. */
class NewFeatureDelegate(
    private val onClick: (FeatureAnnouncement) -> Unit
) : AdapterDelegate<FeatureAnnouncement, NewFeatureDelegate.ViewHolder> {

    /**
     * The class hash serves as the view type, so every announcement row shares one.
     */
    override fun getViewType() = FeatureAnnouncement::class.java.hashCode()

    override fun isForViewType(item: Any, position: Int) = item is FeatureAnnouncement

    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(parent.inflate(R.layout.item_new_feature))

    override fun onBindViewHolder(item: FeatureAnnouncement, holder: ViewHolder) = holder.bind(item)

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(newFeature: FeatureAnnouncement) {
            // An announcement without slides gives an empty title and a hidden second line.
            val slide = newFeature.slides.firstOrNull()
            itemView.newFeatureTitleTextView.text = slide?.title
            itemView.newFeatureReleaseDateTextView.text = slide?.body
            itemView.newFeatureReleaseDateTextView.setVisible(!slide?.body.isNullOrEmpty())
            itemView.setOnClickListener { onClick(newFeature) }
        }
    }
}
