/*
 * Terms come from the start intent or, when those lack a body, from getCurrentTerms run on the IO
 * scheduler and delivered on the UI scheduler. show stores the terms and enables Accept only when
 * they carry a version. accept sends that version with acceptTerms, clears the pending-terms flag
 * and finishes. Both requests live in one CompositeDisposable that is disposed in onDestroy.
 */
package com.vallelix.ui.activities.legaldocuments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.vallelix.api.VallelixService
import com.vallelix.dagger.IoScheduler
import com.vallelix.dagger.UiScheduler
import com.vallelix.model.Terms
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_terms_of_use_acceptance.*
import nl.vallelix.socrates.R
import retrofit2.HttpException
import retrofit2.Response

/**
 * Shows a network's terms of use. When acceptance is required, accepting sends the shown version
 * and answers RESULT_OK with NETWORK_EID; without it the screen only reads.
 */
class TermsOfUseAcceptanceActivity : AppCompatActivity() {

    @Inject
    lateinit var vallelixService: VallelixService

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    @field:IoScheduler
    lateinit var ioScheduler: Scheduler

    @Inject
    @field:UiScheduler
    lateinit var uiScheduler: Scheduler

    /**
     * Holds the load and accept subscriptions; disposing it in onDestroy stops their callbacks
     * from touching views after the screen is gone.
     */
    private val disposables = CompositeDisposable()
    private lateinit var networkEid: String
    /**
     * The terms on screen; null until show runs, and accept does nothing while it is null.
     */
    private var terms: Terms? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_of_use_acceptance)
        networkEid = intent.getStringExtra(EXTRA_NETWORK_EID)!!

        // The name extra gives a title before the terms arrive; show overrides it only when the
        // terms have a name.
        termsToolbar.title = intent.getStringExtra(EXTRA_TERMS_NAME)
        setSupportActionBar(termsToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, termsToolbar)
        termsToolbar.setNavigationOnClickListener { finish() }

        termsAcceptButton.visibility = if (intent.getBooleanExtra(EXTRA_ACCEPTANCE_REQUIRED, false)) View.VISIBLE else View.GONE
        // Disabled until show finds a version, so a tap cannot accept terms that are not yet
        // loaded.
        termsAcceptButton.isEnabled = false
        termsAcceptButton.setOnClickListener { accept() }

        // Terms without a body, or no TERMS extra at all as with the name-only start intent, are
        // fetched fresh.
        val given = intent.getSerializableExtra(EXTRA_TERMS) as Terms?
        if (given?.body != null) show(given) else load()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun load() {
        termsProgressBar.visibility = View.VISIBLE
        // bodyOrThrow turns an HTTP error into HttpException, and a successful reply with no body
        // becomes IllegalStateException, so both end in the error branch.
        disposables.add(Single.fromCallable { vallelixService.getCurrentTerms(networkEid).execute().bodyOrThrow() ?: throw IllegalStateException("No terms") }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe(::show) {
                termsProgressBar.visibility = View.GONE
                termsBodyView.setText(R.string.GENERAL_ERROR_DESCRIPTION)
            })
    }

    private fun show(terms: Terms) {
        this.terms = terms
        termsProgressBar.visibility = View.GONE
        terms.name?.let { termsToolbar.title = it }
        termsBodyView.text = terms.body?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) } ?: terms.url
        // Without a version there is nothing to send, so Accept stays disabled.
        termsAcceptButton.isEnabled = terms.version != null
    }

    private fun accept() {
        val version = terms?.version ?: return
        // Disabling the button first keeps a second tap from sending a second request while this
        // one runs.
        termsAcceptButton.isEnabled = false
        termsProgressBar.visibility = View.VISIBLE
        disposables.add(Completable.fromAction { vallelixService.acceptTerms(networkEid, version).execute().bodyOrThrow() }
            .subscribeOn(ioScheduler)
            .observeOn(uiScheduler)
            .subscribe({
                // Clears the pending flag before finishing, and the result hands the caller back
                // the network's eid.
                sharedStorageUtils.setTermsPending(false)
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_NETWORK_EID, networkEid))
                finish()
            }, {
                termsProgressBar.visibility = View.GONE
                termsAcceptButton.isEnabled = true
                // A null error message becomes an empty string in the toast text.
                Toast.makeText(this, getString(R.string.ERROR_TOS_FAILED_TO_ACCEPT_TERMS, it.message.orEmpty()), Toast.LENGTH_LONG).show()
            }))
    }

    /**
     * Returns the body of a 2xx response, which may be null, and throws HttpException for any
     * other status.
     */
    private fun <T> Response<T>.bodyOrThrow(): T? = if (isSuccessful) body() else throw HttpException(this)

    companion object {
        private const val EXTRA_NETWORK_EID = "NETWORK_EID"
        private const val EXTRA_TERMS = "TERMS"
        private const val EXTRA_TERMS_NAME = "TERMS_NAME"
        private const val EXTRA_ACCEPTANCE_REQUIRED = "ACCEPTANCE_REQUIRED"

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, terms: Terms, isAcceptanceRequired: Boolean): Intent =
            getStartIntent(context, networkEid, terms.name.orEmpty(), isAcceptanceRequired).putExtra(EXTRA_TERMS, terms)

        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, termsName: String, isAcceptanceRequired: Boolean): Intent =
            Intent(context, TermsOfUseAcceptanceActivity::class.java)
                .putExtra(EXTRA_NETWORK_EID, networkEid)
                .putExtra(EXTRA_TERMS_NAME, termsName)
                .putExtra(EXTRA_ACCEPTANCE_REQUIRED, isAcceptanceRequired)
    }
}
