package com.vallelix.ui.activities.legaldocuments

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.vallelix.util.NetworkColorUtils
import dagger.android.AndroidInjection
import kotlinx.android.synthetic.main.activity_terms_of_use_acceptance.*
import nl.vallelix.socrates.R

/** Reads a legal document of the network: the given one when it has a body, else the current one loaded. */
abstract class LegalDocumentActivity : AppCompatActivity() {

    protected val networkEid: String get() = requireNotNull(intent.getStringExtra(NETWORK_EID))

    /** Loads the network's current document and shows its name, body and url, or calls fail. */
    protected abstract fun load(show: (name: String?, body: String?, url: String?) -> Unit, fail: () -> Unit)

    /** The name, body and url of the document the screen was started with. */
    protected abstract fun given(): Triple<String?, String?, String?>

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use_acceptance)
        setSupportActionBar(termsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, termsToolbar)
        termsToolbar.setNavigationOnClickListener { finish() }
        termsAcceptButton.visibility = View.GONE

        val (name, body, url) = given()
        if (body != null) {
            show(name, body, url)
        } else {
            termsProgressBar.visibility = View.VISIBLE
            load(::show) {
                termsProgressBar.visibility = View.GONE
                termsBodyView.setText(R.string.GENERAL_ERROR_DESCRIPTION)
            }
        }
    }

    private fun show(name: String?, body: String?, url: String?) {
        if (isFinishing) return
        termsProgressBar.visibility = View.GONE
        supportActionBar?.title = name
        termsBodyView.text = body?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) } ?: url
    }

    companion object {
        const val NETWORK_EID = "NETWORK_EID"
        const val DOCUMENT = "DOCUMENT"
    }
}
