/*
 * Shows the network's privacy statement on the shared legal document screen. given reads the
 * PrivacyStatement passed in DOCUMENT, and when its body is null the base class calls load, which
 * asks GetPrivacyStatementUseCase for the current statement and switches both listener callbacks
 * to the UI thread before show or fail touch any view.
 */
package com.vallelix.ui.activities.legaldocuments

import android.content.Context
import android.content.Intent
import com.vallelix.model.PrivacyStatement
import com.vallelix.usecase.GetPrivacyStatementUseCase
import javax.inject.Inject

class PrivacyStatementActivity : LegalDocumentActivity() {

    @Inject
    lateinit var getPrivacyStatementUseCase: GetPrivacyStatementUseCase

    override fun given() = (intent.getSerializableExtra(DOCUMENT) as PrivacyStatement).let { Triple(it.name, it.body, it.url) }

    override fun load(show: (String?, String?, String?) -> Unit, fail: () -> Unit) =
        getPrivacyStatementUseCase.getCurrentPrivacyStatement(networkEid, object : GetPrivacyStatementUseCase.Listener {
            override fun onSuccess(statement: PrivacyStatement) = runOnUiThread { show(statement.name, statement.body, statement.url) }

            override fun onFailure() = runOnUiThread(fail)
        })

    companion object {
        // Sets both extras the base class reads: NETWORK_EID for networkEid and DOCUMENT for
        // given.
        @JvmStatic
        fun getStartIntent(context: Context, networkEid: String, privacyStatement: PrivacyStatement): Intent =
            Intent(context, PrivacyStatementActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(DOCUMENT, privacyStatement)
    }
}
