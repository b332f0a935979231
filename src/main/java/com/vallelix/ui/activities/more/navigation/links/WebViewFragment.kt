/*
 * Shows one web page, given as a fragment argument, in an AdvancedWebView and lets the host
 * activity's back button step back through that page's history. onViewCreated injects
 * dependencies, fetches the activity-scoped FragmentBridgeViewModel, configures and loads the web
 * view, and subscribes to activity events. The bridge view model is the shared state here: through
 * it the fragment sets the toolbar configuration and tells the activity whether back presses
 * should be routed to it. Page-finished callbacks refresh that flag and onDetach clears it, while
 * pause and resume are passed on to the web view.
 */
package com.vallelix.ui.activities.more.navigation.links

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.ui.activities.ActivityConfiguration
import com.vallelix.ui.view.FabState
import com.vallelix.util.FileUtils
import com.vallelix.util.argument
import com.vallelix.viewmodel.ActivityEvents
import com.vallelix.viewmodel.BridgeViewModel
import com.vallelix.viewmodel.FragmentBridgeViewModel
import dagger.android.support.AndroidSupportInjection
import im.delight.android.webview.AdvancedWebView
import javax.inject.Inject
import nl.vallelix.socrates.R

class WebViewFragment :
    Fragment(R.layout.fragment_webview),
    AdvancedWebView.Listener {
    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory

    private var url by argument<String>()
    private var title by argument<String>()

    private var fragmentBridgeViewModel: FragmentBridgeViewModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Injection must come before initViewModel, which reads the lateinit viewModelsFactory and
        // would throw if it were still unset.
        AndroidSupportInjection.inject(this)
        initViewModel()
        initWebViewSettings()
        // The listener is attached before loadUrl so that callbacks such as onPageFinished fire
        // for the first page too.
        requireView().findViewById<AdvancedWebView>(R.id.webView).setListener(requireActivity(), this)
        requireView().findViewById<AdvancedWebView>(R.id.webView).loadUrl(url)
        // While the page has history, back presses are routed here so they can step back through
        // it first.
        fragmentBridgeViewModel?.overrideBackPress(R.id.webViewScreen, requireView().findViewById<AdvancedWebView>(R.id.webView).canGoBack())
        fragmentBridgeViewModel?.updateActivityConfiguration(R.id.webViewScreen, getActivityConfiguration())
        fragmentBridgeViewModel?.observeActivityCalls(viewLifecycleOwner, Observer<ActivityEvents> { event ->
            event.onBackPressed.get(event)?.let {
                // Each back press steps back one page. For example, two pages deep, the press
                // returns to the first page, canGoBack becomes false, and the override is released
                // so the next press reaches the activity.
                if (requireView().findViewById<AdvancedWebView>(R.id.webView).canGoBack()) {
                    requireView().findViewById<AdvancedWebView>(R.id.webView).goBack()
                }
                if (!requireView().findViewById<AdvancedWebView>(R.id.webView).canGoBack()) {
                    fragmentBridgeViewModel?.overrideBackPress(R.id.webViewScreen, false)
                }
            }

            // Results are forwarded only when both codes are present; a null requestCode or
            // resultCode ends the let block without forwarding.
            event.onActivityResult.get(event)?.let { (requestCode, resultCode, data) ->
                requireView().findViewById<AdvancedWebView>(R.id.webView).onActivityResult(requestCode ?: return@let, resultCode ?: return@let, data)
            }
        })
    }

    override fun onPause() {
        requireView().findViewById<AdvancedWebView>(R.id.webView).onPause()
        // Writes the in-memory cookies to persistent storage before the fragment leaves the
        // foreground.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<AdvancedWebView>(R.id.webView).onResume()
    }

    override fun onDetach() {
        // Releases the back-press override so the activity stops routing presses to a fragment
        // that is no longer attached.
        fragmentBridgeViewModel?.overrideBackPress(R.id.webViewScreen, false)
        super.onDetach()
    }

    override fun onDownloadRequested(
        url: String?,
        suggestedFilename: String?,
        mimeType: String?,
        contentLength: Long,
        contentDisposition: String?,
        userAgent: String?
    ) {
        FileUtils.downloadFile(requireActivity(), url, suggestedFilename, mimeType)
    }

    override fun onPageFinished(url: String?) {
        // The view can already be gone when a late page callback arrives, so the method returns
        // quietly instead of calling requireView.
        val webView = view?.findViewById<AdvancedWebView>(R.id.webView) ?: return
        // Links followed inside the page add history, so the flag is recomputed after every load.
        fragmentBridgeViewModel?.overrideBackPress(R.id.webViewScreen, webView.canGoBack())
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onExternalPageRequest(url: String?) {
    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {
    }

    /**
     * Built from the title argument and sent to the activity through the bridge in onViewCreated.
     */
    private fun getActivityConfiguration() =
        ActivityConfiguration(
            title,
            4f,
            FabState.NONE,
            false,
            false
        )

    private fun initViewModel() {
        /** Init shared viewModel */
        val activity = requireActivity()
        val activityViewModelProvider = ViewModelProvider(activity, viewModelsFactory)

        // The view model is fetched only for hosts implementing BridgeViewModel. Otherwise it
        // stays null, and every ?. call above skips the back-press and configuration handling.
        if (activity is BridgeViewModel) {
            fragmentBridgeViewModel = activityViewModelProvider[FragmentBridgeViewModel::class.java]
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebViewSettings() {
        // Scripts, DOM storage and databases are enabled, while file and content access stay off.
        requireView().findViewById<AdvancedWebView>(R.id.webView).settings.apply {
            allowContentAccess = false
            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            builtInZoomControls = false
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
        }
        // Third-party cookies are accepted for this web view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(requireView().findViewById<AdvancedWebView>(R.id.webView), true)
    }
}
