/*
 * Renders a gallery attachment as a ViewPager. render gives the pager a new Pages adapter for the
 * slider and attaches the NumberIndicator to it. Pages builds one center-cropped ImageView per
 * attachment when the pager asks for it, loads its preview with Glide and removes the view when
 * the pager drops that page. A tap on a page reports the slider together with that page's
 * position.
 */
package com.vallelix.controller.adapter.delegates.renderers.attachments

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.vallelix.controller.adapter.delegates.renderers.Rendererer
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.view.infinitePager.NumberIndicator
import nl.vallelix.socrates.R

/** Images to swipe through, with an "n of m" label; a tap reports the gallery and the page. */
class SliderAttachmentRenderer(
    private val view: View,
    private val listener: (AttachmentUiModel.Slider, Int) -> Unit
) : Rendererer<AttachmentUiModel.Slider> {

    override fun render(item: AttachmentUiModel.Slider) {
        val pager = view.findViewById<ViewPager>(R.id.message_embed_slider_layout)
        // Each render sets a new adapter, so a reused view shows the current item's images and not
        // the earlier ones.
        pager.adapter = Pages(item)
        view.findViewById<NumberIndicator>(R.id.message_embed_slider_indicator).setupWithViewPager(pager)
    }

    private inner class Pages(private val slider: AttachmentUiModel.Slider) : PagerAdapter() {
        override fun getCount() = slider.attachments.size

        /**
         * instantiateItem returns the page view itself as the key, so an identity check is enough.
         */
        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val image = slider.attachments[position]
            val page = ImageView(container.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = image.name
                setOnClickListener { listener(slider, position) }
            }
            Glide.with(page).load(image.previewUrl).placeholder(R.drawable.image_placeholder).into(page)
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
    }
}
