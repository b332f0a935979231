/*
 * Hosts a NewFeaturesFragment for the network id passed in the intent, under a toolbar coloured
 * for the network; the home button closes it.
 */
package com.vallelix.ui.activities.featureannouncements.newfeatures

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.util.NetworkColorUtils
import kotlinx.android.synthetic.main.activity_simple_container.*
import nl.vallelix.socrates.R

/** The history of feature announcements of a network. */
class NewFeaturesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_container)
        toolbar.setTitle(R.string.label_new_features)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            // A missing network id throws before any fragment is made.
            val fragment = NewFeaturesFragment.newInstance(requireNotNull(intent.getStringExtra(NETWORK_EID)))
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Key written by newIntent and read back in onCreate.
         */
        private const val NETWORK_EID = "NETWORK_EID"

        @JvmStatic
        fun newIntent(context: Context, networkEid: String): Intent =
            Intent(context, NewFeaturesActivity::class.java).putExtra(NETWORK_EID, networkEid)
    }
}
