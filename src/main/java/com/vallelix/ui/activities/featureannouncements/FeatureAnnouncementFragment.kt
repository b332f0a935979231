/*
 * Shows one announcement slide. newInstance sets the slide through the argument delegate before
 * the fragment is used, and onViewCreated reads it back to fill the title, a scrollable body and
 * an image loaded with Glide.
 */
package com.vallelix.ui.activities.featureannouncements

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vallelix.api.GlideApp
import com.vallelix.model.FeatureAnnouncement
import com.vallelix.util.argument
import nl.vallelix.vallelix.R

class FeatureAnnouncementFragment : Fragment() {

    private var slide: FeatureAnnouncement.Slide by argument()

    companion object {
        fun newInstance(slide: FeatureAnnouncement.Slide) = FeatureAnnouncementFragment().apply {
            this.slide = slide
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(nl.vallelix.socrates.R.layout.fragment_feature_announcement, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.slideTitleTextView).text = slide.title
        requireView().findViewById<TextView>(R.id.slideBodyTextView).apply {
            text = slide.body
            // The scrolling movement method lets a long body scroll inside the TextView instead of
            // being cut off.
            movementMethod = ScrollingMovementMethod()
        }

        // GlideApp.with(this) ties the image request to this fragment's lifecycle.
        GlideApp.with(this)
            .load(slide.image)
            .into(requireView().findViewById<ImageView>(R.id.slideImageView))
    }
}
