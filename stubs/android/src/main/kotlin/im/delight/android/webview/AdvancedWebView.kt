// Stand-in for im.delight.android.webview.AdvancedWebView (not served here): a WebView that reports page
// events and downloads to one Listener, with the members the app calls.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?,
            contentLength: Long, contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    fun setListener(activity: Activity, listener: Listener) {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) = listener.onPageStarted(url, favicon)
            override fun onPageFinished(view: WebView?, url: String?) = listener.onPageFinished(url)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame != false) {
                    listener.onPageError(error?.errorCode ?: 0, error?.description?.toString(), request?.url?.toString())
                }
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener.onDownloadRequested(url, url?.substringAfterLast('/'), mimeType, contentLength, contentDisposition, userAgent)
        }
    }

    /** The file chooser of the real view is not rebuilt, so there is no result to take. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) = Unit
}
