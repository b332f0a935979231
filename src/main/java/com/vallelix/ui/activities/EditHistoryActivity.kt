/*
 * Shows the edit history of one message as a list, for the network id and message id passed in the
 * launching intent. onCreate reads both ids, wires a RecyclerView to a delegate adapter, registers
 * the activity as observer of the view model's UI state and starts the first load. Each
 * EditHistoryState then arrives in onChanged, which switches between the loading, error and list
 * layouts, hands the items to the adapter and forwards any error to ErrorHandler. The retry button
 * repeats the same load with the ids stored at creation.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.EditHistoryItemDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setVisible
import com.vallelix.ui.state.UiStateRender
import com.vallelix.util.NetworkColorUtils
import com.vallelix.viewmodel.edithistory.EditHistoryState
import com.vallelix.viewmodel.edithistory.EditHistoryViewModel
import dagger.android.AndroidInjection
import javax.inject.Inject
import nl.vallelix.socrates.R
import nl.vallelix.vallelix.R.id

class EditHistoryActivity : AppCompatActivity(), UiStateRender<EditHistoryState>, Observer<EditHistoryState> {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: EditHistoryViewModel
    /**
     * Built once with a single item delegate; onChanged replaces its whole item list on every
     * state.
     */
    private val adapter = DelegatableAdapter().apply {
        addDelegate(EditHistoryItemDelegate())
    }

    /**
     * Set from the intent extras in onCreate and reused by the retry button, so they must be
     * assigned before loadData is first called.
     */
    private lateinit var networkEid: String
    private lateinit var messageEid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so viewModelFactory is set when the view model is
        // created below.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_history)

        initToolbar()

        val progressBar = findViewById<ProgressBar>(id.horizontalProgressBar)
        NetworkColorUtils.setDefaultProgressBarColor(progressBar)

        // These keys must match the ones written by getIntent in the companion object.
        networkEid = intent.getStringExtra("NETWORK_EID")
        messageEid = intent.getStringExtra("MESSAGE_EID")

        val recyclerView = findViewById<RecyclerView>(id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // ViewModelProvider keeps one view model per activity across configuration changes, but
        // loadData still runs on every onCreate.
        viewModel = ViewModelProvider(this, viewModelFactory).get(EditHistoryViewModel::class.java)
        viewModel.observeUiState(this, this)
        viewModel.loadData(networkEid, messageEid)

        findViewById<ImageView>(id.retryButton).setOnClickListener { viewModel.loadData(networkEid, messageEid) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow enabled in initToolbar; it closes the screen instead of
        // navigating to a parent.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.NAVIGATION_UPDATE_TITLE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
    }

    override fun onChanged(state: EditHistoryState?) {
        // A null state is ignored, leaving the views as they were.
        state ?: return
        findViewById<FrameLayout>(id.loadingLayout).setVisible(state.isLoading)
        findViewById<View>(id.errorLayout).setVisible(state.isError)
        // The list shows only when loading and error are both false and items exist; for example,
        // a loading state with three items keeps the list hidden behind the loading layout.
        findViewById<RecyclerView>(id.recyclerView).setVisible(!state.isError && !state.isLoading && state.items.isNotEmpty())

        // Items are pushed even when the list is hidden, so the adapter is already filled once the
        // list becomes visible.
        adapter.setItems(state.items)

        state.error.get(state)?.let {
            ErrorHandler.handleError(this, it)
        }
    }

    companion object {

        /**
         * Builds the intent this activity expects, storing both ids under the extra keys read in
         * onCreate.
         */
        @JvmStatic
        fun getIntent(context: Context, networkId: String, messageEid: String): Intent =
            Intent(context, EditHistoryActivity::class.java)
                .putExtra("NETWORK_EID", networkId)
                .putExtra("MESSAGE_EID", messageEid)
    }
}
