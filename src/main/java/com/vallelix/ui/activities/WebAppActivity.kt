/*
 * Opens a network's web app in a WebViewFragment: it fetches the app, takes the url of the entry
 * the caller named, adds the caller's data as a query parameter, and shows the page under a
 * toolbar titled with the app name. The fetch runs only on first creation; after recreation the
 * fragment manager brings the fragment back. A blank url ends the activity with a general error
 * message, while a failed fetch goes to ErrorHandler.
 */
package com.vallelix.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vallelix.api.AppsService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.error.ErrorHandler
import com.vallelix.model.findEntryWithPosition
import com.vallelix.ui.activities.more.navigation.links.WebViewFragment
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.UrlUtils
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_simple_container.*
import nl.vallelix.socrates.R

/** A network's web app opened inside the app: the url of the app's entry, given the caller's data. */
class WebAppActivity : AppCompatActivity() {

    @Inject
    lateinit var appsService: AppsService

    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    /**
     * Disposed in onDestroy so a result never reaches a destroyed activity.
     */
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_container)
        val appName = intent.getStringExtra(APP_NAME).orEmpty()
        toolbar.title = appName
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        // On recreation the restored fragment is kept, so no second fetch or fragment is made.
        if (savedInstanceState != null) return

        val entry = intent.getStringExtra(ENTRY).orEmpty()
        // Missing network or app ids throw at once rather than sending an empty request. filter
        // turns a blank url into an empty Maybe, which reaches the third callback instead of the
        // first.
        loading = appsService.getApp(requireNotNull(intent.getStringExtra(NETWORK_EID)), requireNotNull(intent.getStringExtra(APP_ID)))
            .map { UrlUtils.addQueryParam(it.findEntryWithPosition(entry)?.url, "data", intent.getStringExtra(DATA)) }
            .filter { it.isNotBlank() }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe({ url ->
                val fragment = WebViewFragment().apply { arguments = Bundle().apply { putString("url", url); putString("title", appName) } }
                // replace leaves this fragment as the only one in the container.
                supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
            }, {
                ErrorHandler.handleError(this, it)
            }, {
                Toast.makeText(this, R.string.GENERAL_ERROR_DESCRIPTION, Toast.LENGTH_SHORT).show()
                finish()
            })
    }

    override fun onDestroy() {
        loading?.dispose()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val NETWORK_EID = "NETWORK_EID"
        private const val APP_ID = "APP_ID"
        private const val APP_NAME = "APP_NAME"
        private const val ENTRY = "ENTRY"
        private const val DATA = "DATA"

        @JvmStatic
        fun getStartIntent(activity: Activity, networkEid: String, appId: String, appName: String, entry: String, data: String?): Intent =
            Intent(activity, WebAppActivity::class.java)
                .putExtra(NETWORK_EID, networkEid)
                .putExtra(APP_ID, appId)
                .putExtra(APP_NAME, appName)
                .putExtra(ENTRY, entry)
                .putExtra(DATA, data)
    }
}
