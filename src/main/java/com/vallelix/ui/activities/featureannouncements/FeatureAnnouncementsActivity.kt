/*
 * Shows a full-screen pager of feature-announcement slides for one network. onCreate reads the
 * network id, feature id and new-announcement flag from the extras that getIntent puts in. It
 * wires up the close and arrow buttons and asks the view model to subscribe. Each state the view
 * model emits arrives in onChanged, which reports any error and rebuilds the pager, bullet
 * indicator and page listener from the slides. The arrows, the close text and the back key all
 * follow the pager's current page, and each of these exits finishes with RESULT_OK.
 */
package com.vallelix.ui.activities.featureannouncements

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.vallelix.error.ErrorHandler
import com.vallelix.model.FeatureAnnouncement
import com.vallelix.ui.view.infinitePager.BulletIndicator
import com.vallelix.util.unsafeLazy
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.vallelix.R

class FeatureAnnouncementsActivity : AppCompatActivity(), Observer<FeatureAnnouncementsState> {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private lateinit var viewModel: FeatureAnnouncementsViewModel
    /**
     * Holds the listener added by the last initViewPager call so the next rebuild can remove it.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    /**
     * getIntent always puts NETWORK_EID and is_new_announcement, but it puts feature_eid only when
     * it is non-null, so only that cast is nullable.
     */
    private val networkEid by unsafeLazy { intent.extras?.get("NETWORK_EID") as String }
    private val isNewAnnouncement by unsafeLazy { intent.extras?.get("is_new_announcement") as Boolean }
    private val featureEid by unsafeLazy { intent.extras?.get("feature_eid") as String? }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that viewModelFactory is set before the view
        // model is built below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(nl.vallelix.socrates.R.layout.activity_feature_announcements)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        viewModel = ViewModelProvider(this, viewModelFactory).get(FeatureAnnouncementsViewModel::class.java)
        // Passing this as both lifecycle owner and observer routes every state into onChanged for
        // as long as the activity is alive.
        viewModel.observeUiState(this, this)

        findViewById<ImageView>(R.id.announcementCloseImageView).setOnClickListener { closeActivity() }
        findViewById<TextView>(R.id.announcementsCloseTextView).setOnClickListener { closeActivity() }
        findViewById<ImageView>(R.id.announcementsLeftArrowImageView).setOnClickListener {
            findViewById<ViewPager>(
                R.id.announcementViewPager
            ).arrowScroll(View.FOCUS_LEFT)
        }
        findViewById<ImageView>(R.id.announcementsRightArrowImageView).setOnClickListener {
            findViewById<ViewPager>(
                R.id.announcementViewPager
            ).arrowScroll(View.FOCUS_RIGHT)
        }

        // A new announcement subscribes without a feature id and marks the network as read.
        // Otherwise the subscription carries featureEid and nothing is marked read.
        if (isNewAnnouncement) {
            viewModel.subscribe(networkEid, null, true)
            viewModel.markAsRead(networkEid)
        } else viewModel.subscribe(networkEid, featureEid, false)
    }

    /**
     * On the first page, back closes the screen with RESULT_OK. On any later page it moves one
     * slide left.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPager>(R.id.announcementViewPager).currentItem == 0) {
            closeActivity()
        } else {
            findViewById<ViewPager>(R.id.announcementViewPager).arrowScroll(View.FOCUS_LEFT)
        }
    }

    override fun onChanged(state: FeatureAnnouncementsState?) {
        // A null state is ignored.
        state ?: return

        // An error taken from the state goes to ErrorHandler, and the slides are still applied
        // afterwards.
        state.error.get(state)?.let { ErrorHandler.handleError(this, it) }
        initViewPager(state.slides)
    }

    private fun initViewPager(slides: List<FeatureAnnouncement.Slide>) {
        // An empty slide list leaves the current pager and arrows untouched.
        if (slides.isEmpty()) return

        // A new adapter is built on every non-empty state. With this behavior only the fragment on
        // the current page is resumed.
        val adapter = FeatureAnnouncementsPagerAdapter(
            slides,
            supportFragmentManager,
            FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        )

        findViewById<ViewPager>(R.id.announcementViewPager).adapter = adapter
        // Keeps up to two pages on each side of the current one alive.
        findViewById<ViewPager>(R.id.announcementViewPager).offscreenPageLimit = 2
        findViewById<BulletIndicator>(R.id.announcementsBulletIndicator).setupWithViewPager(
            findViewById(
                R.id.announcementViewPager
            )
        )
        findViewById<ViewPager>(R.id.announcementViewPager).setPageTransformer(false, FeatureAnnouncementsPageTransformer())

        // The pager starts at page 0, so the left arrow is hidden. With one slide,
        // updateRightArrow(0, 1) also hides the right arrow and shows the close text.
        findViewById<ImageView>(R.id.announcementsLeftArrowImageView).visibility = View.INVISIBLE
        updateRightArrow(0, slides.size)

        // Removing the previous listener stops repeated states from stacking one listener per
        // rebuild.
        pageChangeListener?.let { findViewById<ViewPager>(R.id.announcementViewPager).removeOnPageChangeListener(it) }
        findViewById<ViewPager>(R.id.announcementViewPager).addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    // Left empty
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Left empty
                }

                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        findViewById<ImageView>(R.id.announcementsLeftArrowImageView).visibility = View.INVISIBLE
                    } else {
                        findViewById<ImageView>(R.id.announcementsLeftArrowImageView).visibility = View.VISIBLE
                    }
                    // This uses the count of the adapter this listener was built with.
                    updateRightArrow(position, adapter.count)
                }
            }.also { pageChangeListener = it }
        )
    }

    /**
     * Only the last page swaps the right arrow for the close text. For example, with count 3,
     * position 2 shows Close, and positions 0 and 1 show the arrow.
     */
    private fun updateRightArrow(position: Int, count: Int) {
        if (position == (count - 1)) {
            findViewById<ImageView>(R.id.announcementsRightArrowImageView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.announcementsCloseTextView).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.announcementsRightArrowImageView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.announcementsCloseTextView).visibility = View.INVISIBLE
        }
    }

    /**
     * Both close controls and back on the first page end here, so the caller always gets
     * RESULT_OK.
     */
    private fun closeActivity() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val FEATURE_ANNOUNCEMENT_REQUEST_CODE = 455

        @JvmStatic
        fun getIntent(
            context: Context,
            networkEid: String,
            featureEid: String?,
            isNewAnnouncement: Boolean
        ): Intent {
            // The feature_eid extra is only added when featureEid is non-null, which leaves the
            // activity's featureEid null otherwise.
            return Intent(context, FeatureAnnouncementsActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("is_new_announcement", isNewAnnouncement)
                .apply { featureEid?.let { putExtra("feature_eid", it) } }
        }

        @JvmStatic
        fun getIntent(
            context: Context,
            networkEid: String,
            isNewAnnouncement: Boolean
        ): Intent {
            // This overload is for callers without a feature id and delegates with a null
            // featureEid.
            return getIntent(context, networkEid, null, isNewAnnouncement)
        }
    }
}
