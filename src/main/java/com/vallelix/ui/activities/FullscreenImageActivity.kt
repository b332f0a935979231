package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide

/** Images shown one at a time over the full screen, swiped through, with their names as captions. */
class FullscreenImageActivity : AppCompatActivity() {

    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val urls = intent.getStringArrayListExtra(URLS).orEmpty()
        val names = intent.getStringArrayListExtra(NAMES).orEmpty()
        val caption = TextView(this).apply {
            setTextColor(Color.WHITE)
            setPadding(32, 32, 32, 32)
        }
        pager = ViewPager(this).apply {
            adapter = ImagesAdapter(urls)
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    caption.text = names.getOrNull(position)
                }
            })
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(pager)
            addView(caption, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        })
        val start = savedInstanceState?.getInt(POSITION) ?: intent.getIntExtra(POSITION, 0)
        pager.currentItem = start
        caption.text = names.getOrNull(start)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(POSITION, pager.currentItem)
    }

    private class ImagesAdapter(private val urls: List<String>) : PagerAdapter() {
        override fun getCount() = urls.size

        override fun isViewFromObject(view: View, item: Any) = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(container.context).also {
            it.scaleType = ImageView.ScaleType.FIT_CENTER
            container.addView(it)
            Glide.with(it).load(urls[position]).into(it)
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
    }

    companion object {
        private const val URLS = "URLS"
        private const val NAMES = "NAMES"
        private const val POSITION = "POSITION"

        @JvmStatic
        fun getStartIntent(context: Context, url: String?, name: String?): Intent =
            getStartIntent(context, 0, listOfNotNull(url), listOf(name))

        @JvmStatic
        fun getStartIntent(context: Context, startPosition: Int, urls: List<String>, names: List<String?>): Intent =
            Intent(context, FullscreenImageActivity::class.java)
                .putExtra(POSITION, startPosition)
                .putStringArrayListExtra(URLS, ArrayList(urls))
                .putStringArrayListExtra(NAMES, ArrayList(names))
    }
}
