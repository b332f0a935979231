/*
 * Two data-less results, FileDownloadStarted and RequestStorgePermission, for HTML bodies.
 */
package com.vallelix.viewmodel.delegates.htmlbody

import com.vallelix.viewmodel.rx.Result

sealed class HtmlBodyResult : Result {
    object FileDownloadStarted : HtmlBodyResult()
    object RequestStorgePermission : HtmlBodyResult()
}
