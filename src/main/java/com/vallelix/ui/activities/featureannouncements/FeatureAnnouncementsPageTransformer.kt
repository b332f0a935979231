/*
 * Gives the slide pager a parallax effect: image, title and body slide at different fractions of
 * the page width, and the image fades as its page leaves the centre.
 */
package com.vallelix.ui.activities.featureannouncements

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import nl.vallelix.vallelix.R

class FeatureAnnouncementsPageTransformer : ViewPager.PageTransformer {

    override fun transformPage(page: View, position: Float) {
        val pageWidth = page.width
        page.setLayerType(View.LAYER_TYPE_NONE, null)

        when {
            // Pages more than one page away from the centre only have their image hidden.
            position < -1 || position > 1 -> page.findViewById<ImageView>(R.id.slideImageView).alpha = 0f
            else -> {
                // Parallax: image, title and body move at different speeds while the image fades
                page.findViewById<ImageView>(R.id.slideImageView).translationX = 1f - position * pageWidth * ANIM_SPEED_0_7
                page.findViewById<TextView>(R.id.slideTitleTextView).translationX = ANIM_SPEED_0_4 * pageWidth * position
                page.findViewById<TextView>(R.id.slideBodyTextView).translationX = pageWidth * ANIM_SPEED_0_8 * position
                // Example with pageWidth 1000 and position 0.25: the title moves 100, the body
                // 200, the image 1 - 175 = -174, and the alpha is 1 - 0.5 = 0.5.
                when {
                    position < 0 -> page.findViewById<ImageView>(R.id.slideImageView).alpha = 1f + position * ALPHA_ANIM_SPEED
                    position > 0 -> page.findViewById<ImageView>(R.id.slideImageView).alpha = 1f - position * ALPHA_ANIM_SPEED
                    else -> {
                        page.findViewById<ImageView>(R.id.slideImageView).alpha = 1f
                    }
                }
            }
        }
    }

    companion object {
        private const val ANIM_SPEED_0_7 = 0.7f
        private const val ANIM_SPEED_0_8 = 0.8f
        private const val ANIM_SPEED_0_4 = 0.4f
        private const val ALPHA_ANIM_SPEED = 2f
    }
}
