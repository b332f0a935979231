/*
 * Shows the network's legal notice on the shared legal document screen. given reads the
 * LegalNotice passed in DOCUMENT, and when its body is null the base class calls load, which asks
 * GetLegalNoticeUseCase for the current notice and moves both listener callbacks onto the UI
 * thread, since show and fail change views.
 */
package com.vallelix.ui.activities.legaldocuments

import android.content.Context
import android.content.Intent
import com.vallelix.model.LegalNotice
import com.vallelix.usecase.GetLegalNoticeUseCase
import javax.inject.Inject

class LegalNoticeActivity : LegalDocumentActivity() {

    @Inject
    lateinit var getLegalNoticeUseCase: GetLegalNoticeUseCase

    override fun given() = (intent.getSerializableExtra(DOCUMENT) as LegalNotice).let { Triple(it.name, it.body, it.url) }

    override fun load(show: (String?, String?, String?) -> Unit, fail: () -> Unit) =
        getLegalNoticeUseCase.getCurrentLegalNotice(networkEid, object : GetLegalNoticeUseCase.Listener {
            override fun onSuccess(legalNotice: LegalNotice) = runOnUiThread { show(legalNotice.name, legalNotice.body, legalNotice.url) }

            override fun onFailure() = runOnUiThread(fail)
        })

    companion object {
        // Sets both extras the base class reads: NETWORK_EID for networkEid and DOCUMENT for
        // given.
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, legalNotice: LegalNotice): Intent =
            Intent(context, LegalNoticeActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(DOCUMENT, legalNotice)
    }
}
