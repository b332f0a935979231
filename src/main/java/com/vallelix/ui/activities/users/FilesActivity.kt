/*
 * Hosts a FilesListFragment for one parent folder inside a simple container layout. The folder eid
 * and an optional display name come in as intent extras built by getIntent. The name becomes the
 * toolbar title. The up button hides the soft keyboard and finishes the activity.
 */
package com.vallelix.ui.activities.users

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.ui.fragments.FilesListFragment
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.UiUtils
import kotlinx.android.synthetic.main.activity_simple_container.*
import nl.vallelix.socrates.R

class FilesActivity : AppCompatActivity() {

    companion object {
        private const val PARENT_FOLDER_EID_INTENT_EXTRA = "PARENT_FOLDER_EID"
        private const val PARENT_FOLDER_NAME_INTENT_EXTRA = "PARENT_FOLDER_NAME"

        @JvmStatic
        fun getIntent(context: Context, parentFolderEid: String, parentFolderName: String? = null): Intent {
            return Intent(context, FilesActivity::class.java).apply {
                putExtra(PARENT_FOLDER_EID_INTENT_EXTRA, parentFolderEid)
                putExtra(PARENT_FOLDER_NAME_INTENT_EXTRA, parentFolderName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_container)

        // For a name of "Reports" the title is "Reports"; for a null name or missing extras it is
        // the MENU_ITEM_FILES string.
        toolbar.title = intent.extras?.getString(PARENT_FOLDER_NAME_INTENT_EXTRA) ?: getString(R.string.MENU_ITEM_FILES)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so replacing again would rebuild it.
        if (savedInstanceState == null) {
            // The !! throws if the folder eid extra is missing.
            val parentFolderEid = intent.getStringExtra(PARENT_FOLDER_EID_INTENT_EXTRA)!!
            FilesListFragment.newInstance(parentFolderEid).also {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, it)
                    .commit()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The keyboard is hidden before finish() so it does not stay open over the
                // previous screen.
                UiUtils.hideSoftKeyboard(this)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
