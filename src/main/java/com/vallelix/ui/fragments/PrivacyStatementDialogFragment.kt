/*
 * Shows a privacy statement in an AlertDialog that only Accept closes. If the statement came
 * without a body, the dialog opens with a loading text while the current statement is fetched. The
 * fetched statement replaces the stored one, so acceptance uses its version. Accept records that
 * version, if there is one, and tells a ResultHandler host that the network may go on.
 */
package com.vallelix.ui.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import com.vallelix.model.PrivacyStatement
import com.vallelix.usecase.AcceptPrivacyStatementUseCase
import com.vallelix.usecase.GetPrivacyStatementUseCase
import com.vallelix.util.argument
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject
import nl.vallelix.socrates.R

/**
 * Shows the network's privacy statement until the user accepts it; the host (a ResultHandler) then
 * goes on with the network. A statement handed over without a body is loaded first.
 */
class PrivacyStatementDialogFragment : DialogFragment() {

    @Inject
    lateinit var acceptPrivacyStatementUseCase: AcceptPrivacyStatementUseCase

    @Inject
    lateinit var getPrivacyStatementUseCase: GetPrivacyStatementUseCase

    private var networkEid: String by argument()
    private var statement: PrivacyStatement by argument()

    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
        // Back and outside taps do nothing, which leaves Accept as the only way out.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The title falls back to the default heading. The message is the HTML body in compact
        // mode or, without a body, a loading text until loadStatement replaces it.
        val dialog = AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
            .setTitle(statement.name ?: getString(R.string.SETTINGS_PRIVACY_STATEMENT_TITLE))
            .setMessage(statement.body?.let(::fromHtml) ?: getString(R.string.label_loading))
            .setPositiveButton(R.string.label_accept) { _, _ -> accept() }
            .create()
        if (statement.body == null) loadStatement(dialog)
        return dialog
    }

    private fun loadStatement(dialog: AlertDialog) {
        getPrivacyStatementUseCase.getCurrentPrivacyStatement(networkEid, object : GetPrivacyStatementUseCase.Listener {
            override fun onSuccess(statement: PrivacyStatement) {
                this@PrivacyStatementDialogFragment.statement = statement
                // A fetched statement that still has no body shows its url instead.
                dialog.setMessage(statement.body?.let(::fromHtml) ?: statement.url)
            }

            override fun onFailure() {
                // Only the message changes, so Accept then uses the statement given at the start.
                dialog.setMessage(dialog.context.getString(R.string.GENERAL_ERROR_DESCRIPTION))
            }
        })
    }

    private fun accept() {
        // Without a version no acceptance is sent, but the host is told in any case; AlertDialog
        // closes itself when its positive button is pressed.
        statement.version?.let { acceptPrivacyStatementUseCase.acceptPrivacyStatement(networkEid, it) }
        (activity as? ResultHandler)?.onPrivacyStatementDialogDismissed(networkEid)
    }

    private fun fromHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)

    companion object {
        @JvmField
        val TAG: String = PrivacyStatementDialogFragment::class.java.name

        @JvmStatic
        fun getInstance(networkEid: String, statement: PrivacyStatement) = PrivacyStatementDialogFragment().apply {
            this.networkEid = networkEid
            this.statement = statement
        }

        interface ResultHandler {
            fun onPrivacyStatementDialogDismissed(networkEid: String)
        }
    }
}
