/*
 * Lets the user choose between the published and scheduled news filters and returns the choice to
 * the caller. The starting state comes from the "news_filter" intent extra and preselects a radio
 * button. The Done action reads the radio group and sends the result back under the same key with
 * RESULT_OK. Home and back finish without setting a result.
 */
package com.vallelix.ui.activities.news.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.ui.activities.news.list.NewsListFilterState
import com.vallelix.util.setMenuIconsTint
import com.vallelix.util.unsafeLazy
import com.vallelix.util.updateToolbarAndStatusBarColors
import kotlinx.android.synthetic.main.activity_news_filter.*
import nl.vallelix.socrates.R

class NewsFilterActivity : AppCompatActivity() {
    /**
     * Read first in onCreate. If the extra is missing, the cast of null to this non-null type
     * throws.
     */
    private val initialState: NewsListFilterState by unsafeLazy {
        intent.extras?.get("news_filter") as NewsListFilterState
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        updateToolbarAndStatusBarColors(toolbar)
        // For any other state the radio group keeps whatever its layout checks by default.
        when (initialState) {
            NewsListFilterState.PUBLISHED -> filterNewsRadioGroup.check(R.id.publishedRadioButton)
            NewsListFilterState.SCHEDULED -> filterNewsRadioGroup.check(R.id.scheduledRadioButton)
            else -> Unit
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.check_menu, menu)
        menu.setMenuIconsTint()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // No result is set on this path, so the caller receives the default cancelled
                // result.
                onBackPressed()
                true
            }
            R.id.actionDone -> {
                returnSelection()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun returnSelection() {
        val selectedFilter = getSelectedFilter()
        val intent = Intent().putExtra("news_filter", selectedFilter)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun getSelectedFilter(): NewsListFilterState {
        // When nothing is checked (id -1) or the id is unrecognised, the selection falls back to
        // PUBLISHED.
        return when (filterNewsRadioGroup.checkedRadioButtonId) {
            R.id.publishedRadioButton -> NewsListFilterState.PUBLISHED
            R.id.scheduledRadioButton -> NewsListFilterState.SCHEDULED
            else -> NewsListFilterState.PUBLISHED
        }
    }

    companion object {
        /**
         * The returned intent has no "news_filter" extra, so the caller must add one before
         * starting the activity.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, NewsFilterActivity::class.java)
        }
    }
}
