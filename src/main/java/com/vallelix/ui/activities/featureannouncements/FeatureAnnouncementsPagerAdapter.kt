/*
 * Supplies one slide fragment per slide, with the page count taken from the list.
 */
package com.vallelix.ui.activities.featureannouncements

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.vallelix.model.FeatureAnnouncement

class FeatureAnnouncementsPagerAdapter(private val slides: List<FeatureAnnouncement.Slide>, fragmentManager: FragmentManager, behavior: Int) : FragmentStatePagerAdapter(fragmentManager, behavior) {

    /**
     * Makes a new fragment from the slide at that position each time the pager requests it.
     */
    override fun getItem(position: Int): Fragment = FeatureAnnouncementFragment.newInstance(slides[position])

    override fun getCount(): Int = slides.size
}
