/*
 * Runs the screen for writing a new poll or editing an existing one: a question, a description, a
 * list of answers and a recipient. Text moves from the views into ComposePollViewModel on focus
 * loss, in onPause and just before posting. The view model sends back ComposePollState, and
 * onChanged draws it. It first handles one-shot events such as closing, confirming a discard,
 * answer list updates, validation errors and post results, then applies the lasting fields. The
 * recipient picker is a separate activity whose result comes back through onActivityResult.
 */
package com.vallelix.ui.activities.compose

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.vallelix.api.error.ApiError
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.delegates.InputAnswerAction
import com.vallelix.controller.adapter.delegates.InputAnswerDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.setCharLimitTextView
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.view.SpaceItemDecoration
import com.vallelix.usecase.StringProvider
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.UiUtils
import com.vallelix.util.helper.SimpleTextWatcher
import com.vallelix.viewmodel.polls.ComposePollState
import com.vallelix.viewmodel.polls.ComposePollViewModel
import com.vallelix.viewmodel.polls.ErrorWithHighlights
import com.vallelix.viewmodel.polls.ValidationFailMotive
import dagger.android.AndroidInjection
import java.io.Serializable
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_compose_poll.*
import nl.vallelix.socrates.R

/**
 * Extra keys are shared by the launch intents, the saved instance state and the result intent set
 * after a successful post, and NETWORK_EID is also passed to the recipient picker.
 */
private const val NETWORK_EID = "NETWORK_EID"
private const val MESSAGE_EID = "MESSAGE_EID"
/**
 * Also read from the recipient picker's result data, so the picker must return the chosen
 * recipient under this same key.
 */
private const val RECIPIENT_EID = "RECIPIENT_EID"
private const val RECIPIENT_ALLOW_CHANGE = "RECIPIENT_ALLOW_CHANGE"
/**
 * Only results carrying this request code are handled in onActivityResult; any other request code
 * is ignored there.
 */
private const val REQUEST_CODE = 501

/**
 * Acts as its own state observer: onChanged is the single place where view model state reaches the
 * views.
 */
class ComposePollActivity :
    AppCompatActivity(),
    UiStateRender<ComposePollState>,
    Observer<ComposePollState> {

    companion object {
        @JvmField
        val TAG: String = ComposePollActivity::class.java.simpleName

        /**
         * A null or omitted allowChange reads back as false in loadIntent, so the recipient is
         * locked unless the caller passes true; a given recipientEid is preselected in onCreate.
         */
        @JvmStatic
        fun newPollIntent(
            context: Context,
            networkEid: String,
            recipientEid: String? = null,
            allowChange: Boolean? = false,
        ): Intent {
            return baseIntent(context).apply {
                putExtra(NETWORK_EID, networkEid)
                putExtra(RECIPIENT_EID, recipientEid)
                putExtra(RECIPIENT_ALLOW_CHANGE, allowChange)
            }
        }

        /**
         * Sends no RECIPIENT_ALLOW_CHANGE extra, so an edited poll always opens with the recipient
         * locked.
         */
        @JvmStatic
        fun editPollIntent(context: Context, networkEid: String, messageEid: String): Intent {
            return baseIntent(context).apply {
                putExtra(NETWORK_EID, networkEid)
                putExtra(MESSAGE_EID, messageEid)
            }
        }

        private fun baseIntent(context: Context): Intent {
            return Intent(context, ComposePollActivity::class.java)
        }
    }

    @Inject
    lateinit var stringProvider: StringProvider
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var composePollViewModel: ComposePollViewModel
    private lateinit var adapter: DelegatableAdapter

    /**
     * Read once from the intent; it decides whether the recipient button clears the recipient and
     * whether tapping the selector layout opens the picker.
     */
    private var isRecipientUpdateAllowed: Boolean = false
    private var networkEid: String? = null
    private var pollEid: String? = null
    private var recipientEid: String? = null
    /**
     * Last question text taken from state, kept apart from the field's text so that state updates
     * do not overwrite what the user typed.
     */
    private var renderedQuestion: String? = null
    private var renderedDescription: String? = null

    /**
     * Focus listeners from initPlaceholders must exist before initPollTextChangedListener runs,
     * because that method captures and wraps them; swapping these calls would drop the hint
     * switching.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose_poll)

        initTextColor()
        initToolbar()
        initPlaceholders()
        loadIntent(savedInstanceState)

        // Every later step relies on networkEid through a non-null assertion, so the screen closes
        // at once when no network extra was given.
        if (networkEid == null) {
            finish()
            return
        }

        initViewModel()
        // An explicit recipient from the intent, saved state or an earlier picker result wins; the
        // default recipient is loaded only for a new poll, never when editing.
        if (recipientEid != null) {
            composePollViewModel.selectRecipient(recipientEid!!)
        } else if (composePollViewModel.isComposingNewPoll()) {
            composePollViewModel.loadDefaultRecipient()
        }

        initAnswersAdapter()
        initRecipientSelector()
        initPollTextChangedListener()
    }

    /**
     * Also runs from onRestoreInstanceState, after the view model was already set up, so there it
     * only refreshes these fields. Saved values take precedence over intent extras for the poll
     * and recipient.
     */
    private fun loadIntent(savedInstanceState: Bundle?) {
        isRecipientUpdateAllowed = intent.getBooleanExtra(RECIPIENT_ALLOW_CHANGE, false)
        // networkEid is not written to the saved state, so it is only ever taken from the intent
        // and never replaced once set.
        if (networkEid == null) {
            networkEid = intent.getStringExtra(NETWORK_EID)
        }
        pollEid = savedInstanceState?.getString(MESSAGE_EID) ?: intent.getStringExtra(MESSAGE_EID)
        recipientEid = savedInstanceState?.getString(RECIPIENT_EID) ?: intent.getStringExtra(RECIPIENT_EID)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the view model's current poll eid rather than the field, which can be null for a
        // new poll while the view model may hold a newer one.
        outState.putString(MESSAGE_EID, composePollViewModel.getPollEid())
        outState.putString(RECIPIENT_EID, recipientEid)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        loadIntent(savedInstanceState)
    }

    override fun onDestroy() {
        // The guard is needed because onCreate can finish before initViewModel runs, which leaves
        // the lateinit property unset.
        if (::composePollViewModel.isInitialized) lifecycle.removeObserver(composePollViewModel)
        super.onDestroy()
    }

    private fun initAnswersAdapter() {
        answersTextView.setTextColor(NetworkColors.getInstance().toolbarBgColor)
        adapter = DelegatableAdapter()
        answersRecyclerView.layoutManager = LinearLayoutManager(this)
        answersRecyclerView.itemAnimator = DefaultItemAnimator()
        answersRecyclerView.addItemDecoration(SpaceItemDecoration(25))
        answersRecyclerView.adapter = adapter
        // Answer actions from the rows go to the view model; the list shown is refreshed later
        // through the answers and addAnswer events in onChanged.
        val delegate = InputAnswerDelegate(this, stringProvider) { action ->
            when (action) {
                is InputAnswerAction.AddAnswer -> composePollViewModel.addAnswer()
                is InputAnswerAction.AnswerTextChanged -> composePollViewModel.changeAnswer(action.position, action.text)
                is InputAnswerAction.RemoveAnswer -> {
                    // Removal happens only on the dialog's positive button; cancelling leaves the
                    // answer in place.
                    UiUtils.hideSoftKeyboard(this)
                    val dialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    dialog.setTitle(R.string.REMOVE_ANSWER)
                    dialog.setMessage(R.string.REMOVE_ANSWER_DESCRIPTION)
                    dialog.setPositiveButton(getString(R.string.ACTION_REMOVE)) { _, _ ->
                        composePollViewModel.removeAnswer(action.position)
                    }
                    dialog.setNegativeButton(getString(R.string.ACTION_CANCEL), null)
                    dialog.create().show()
                }
            }
        }
        adapter.addDelegate(delegate)
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        supportActionBar?.title = getString(R.string.POLL_COMPOSE_TITLE)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
    }

    /**
     * Hitting enter in the question field jumps to the description instead of keeping a line
     * break.
     */
    private fun initPollTextChangedListener() {
        questionTextInputEditText.addTextChangedListener(object : SimpleTextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                // A typed line break moves the focus on to the description
                if (s.isNotBlank() && s.last().toString() == "\n") {
                    // setText calls this watcher again, but trim has stripped the trailing line
                    // break, so the check fails the second time and no loop occurs; for example
                    // "Lunch?\n" becomes "Lunch?". A newline typed into a blank field fails
                    // isNotBlank and stays.
                    questionTextInputEditText.setText(questionTextInputEditText.text?.trim())
                    descriptionTextInputEditText.requestFocus()
                }
            }
        })

        // Ties the question field to its counter view with a limit of 80 characters.
        questionTextInputEditText.setCharLimitTextView(80, questionCharLimitTextView)

        // setOnFocusChangeListener replaces the listener, so the one from initPlaceholders is
        // captured and called first; without this the hint would stop switching.
        val questionFocusListener = questionTextInputEditText.onFocusChangeListener
        questionTextInputEditText.setOnFocusChangeListener { v, hasFocus ->
            questionFocusListener?.onFocusChange(v, hasFocus)
            if (!hasFocus) savePollDetails()
        }
        val descriptionFocusListener = descriptionTextInputEditText.onFocusChangeListener
        descriptionTextInputEditText.setOnFocusChangeListener { v, hasFocus ->
            descriptionFocusListener?.onFocusChange(v, hasFocus)
            if (!hasFocus) savePollDetails()
        }
    }

    /**
     * Always sends both fields together, so losing focus in either one also saves the other.
     */
    private fun savePollDetails() {
        val question = questionTextInputEditText.text.toString()
        val description = descriptionTextInputEditText.text.toString()
        composePollViewModel.savePollChanges(question, description)
    }

    /**
     * Focused fields show the label hint; an unfocused empty field shows the placeholder hint,
     * while one with text keeps the label.
     */
    private fun initPlaceholders() {
        questionTextInputEditText.setOnFocusChangeListener { _, hasFocus ->
            when (hasFocus) {
                true -> questionTextInputLayout.hint = getString(R.string.POLL_QUESTION)
                false -> {
                    if (questionTextInputEditText.text == null || questionTextInputEditText.text!!.isEmpty()) {
                        questionTextInputLayout.hint = getString(R.string.POLL_QUESTION_PLACEHOLDER)
                    }
                }
            }
        }

        descriptionTextInputEditText.setOnFocusChangeListener { _, hasFocus ->
            when (hasFocus) {
                true -> descriptionTextInputLayout.hint = getString(R.string.POLL_DESCRIPTION)
                false -> {
                    if (descriptionTextInputEditText.text == null || descriptionTextInputEditText.text!!.isEmpty()) {
                        descriptionTextInputLayout.hint = getString(R.string.POLL_DESCRIPTION_PLACEHOLDER)
                    }
                }
            }
        }
    }

    private fun initTextColor() {
        questionTextInputLayout.setInputColor()
        descriptionTextInputLayout.setInputColor()
    }

    private fun initViewModel() {
        // Order here: subscribe to state, start the poll (a null pollEid means a new poll), set up
        // the recipient, then join the lifecycle; onDestroy undoes that last step.
        composePollViewModel = ViewModelProvider(this, viewModelFactory).get(ComposePollViewModel::class.java)
        composePollViewModel.observeUiState(this, this)
        // Safe to assert: onCreate returns before this call whenever networkEid is null.
        composePollViewModel.initPoll(networkEid!!, pollEid)
        composePollViewModel.initRecipient()
        lifecycle.addObserver(composePollViewModel)
    }

    private fun initRecipientSelector() {
        ViewCompat.setBackgroundTintList(
            recipientNameButton,
            ColorStateList.valueOf(NetworkColors.getInstance().toolbarBgColor),
        )
        // When changes are allowed, tapping the button clears focus, which saves the text through
        // the focus listeners, and then removes the recipient. Otherwise the button does nothing.
        if (isRecipientUpdateAllowed) {
            recipientNameButton.setOnClickListener {
                currentFocus?.clearFocus()
                composePollViewModel.removeRecipient()
            }
        } else {
            recipientNameButton.setOnClickListener(null)
        }
    }

    private fun openSelectRecipientScreen() {
        val intent = Intent(this, SelectRecipientActivity::class.java)
        intent.putExtra(NETWORK_EID, networkEid)
        intent.putExtra("MESSAGE_TYPE", MessageModel.Type.POLL.type)
        // The picker returns through onActivityResult, matched on REQUEST_CODE.
        startActivityForResult(intent, REQUEST_CODE)
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out)
    }

    /**
     * A lost connection gets the shared error handling, whose retry sets the recipient up again
     * and reopens the picker; any other error is logged and shown as a toast.
     */
    private fun handleRecipientError(apiErrorObject: Serializable?) {
        val apiError = apiErrorObject as ApiError
        if (apiError.code == ApiError.Code.NO_CONNECTION) {
            ErrorHandler.handleNoConnectionError(this) {
                composePollViewModel.initRecipient()
                openSelectRecipientScreen()
            }
        } else {
            Logger.reportWarning(TAG, getString(R.string.ERROR_SETTING_RECIPIENT), apiError.cause)
            Toast.makeText(this, R.string.ERROR_SETTING_RECIPIENT, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE -> when (resultCode) {
                RESULT_OK -> {
                    // Stored in the field so onSaveInstanceState keeps the choice; a result
                    // without the extra clears the field and selects nothing.
                    recipientEid = data?.getStringExtra(RECIPIENT_EID)
                    recipientEid?.let { composePollViewModel.selectRecipient(it) }
                }
                // A cancel with data carries an error under RECIPIENT_ERROR; a plain cancel with
                // no data, such as backing out of the picker, is ignored.
                RESULT_CANCELED ->
                    if (data != null) {
                        handleRecipientError(data.getSerializableExtra("RECIPIENT_ERROR"))
                    }
            }
        }
    }

    override fun onPause() {
        // Saving before super keeps the view model current even if the activity is later destroyed
        // without a focus change.
        savePollDetails()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.check_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Closing through the toolbar follows the same path as the back button, so the
                // view model can ask to confirm a discard.
                onBackPressed()
                true
            }
            R.id.actionDone -> {
                UiUtils.hideSoftKeyboard(this)
                // The field being typed in still has focus, so its text is not saved yet.
                savePollDetails()
                // The outcome comes back through onChanged as postPollSucceed, postPollFailed or
                // validationFailed.
                composePollViewModel.postPoll()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        UiUtils.hideSoftKeyboard(this)
        // super is not called here: the view model replies with closeComposer or
        // confirmDiscardChanges, and onChanged performs the actual close.
        composePollViewModel.onBackPressed()
    }

    override fun onChanged(state: ComposePollState?) {
        if (state == null) return

        // Each get(state) yields a value only when that event is present. Closing returns early,
        // so nothing else in this state is drawn.
        state.closeComposer.get(state)?.let {
            super.onBackPressed()
            return
        }

        state.confirmDiscardChanges.get(state)?.let {
            val dialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            dialog.setTitle(R.string.DISCARD_POLL)
            dialog.setMessage(R.string.DISCARD_POLL_DESCRIPTION)
            // Discarding calls super directly and so skips the view model's back handling, which
            // would only show this dialog again.
            dialog.setPositiveButton(getString(R.string.DISCARD_BUTTON)) { _, _ -> super.onBackPressed() }
            dialog.setNegativeButton(getString(R.string.ACTION_CANCEL), null)
            dialog.create().show()
        }

        state.answers.get(state)?.let {
            // Replaces the whole list, whereas addAnswer below appends a single row.
            adapter.setItems(it.toList())
            adapter.notifyDataSetChanged()
        }

        state.addAnswer.get(state)?.let {
            adapter.addItem(it)
        }

        state.postPollSucceed.get(state)?.let {
            val data = Intent()
            // The caller receives the posted poll's eid under MESSAGE_EID.
            data.putExtra(MESSAGE_EID, it)
            setResult(RESULT_OK, data)
            finish()
        }

        state.validationFailed.get(state)?.apply {
            // Only ErrorWithHighlights carries question and answer highlights; every motive still
            // gets the alert.
            if (this is ErrorWithHighlights) {
                if (this.questionHasError) {
                    UiUtils.setBackgroundErrorColor(questionTextInputEditText)
                    // The watcher restores the normal color on the next edit and is never removed,
                    // so each failed validation with a question error adds one more.
                    questionTextInputEditText.addTextChangedListener(object : SimpleTextWatcher {
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            super.onTextChanged(s, start, before, count)
                            questionTextInputLayout.setInputColor()
                        }
                    })
                }
                // Shows the answer list as sent with the error, which can include per-answer
                // highlights.
                adapter.setItems(this.answers.toList())
            }
            showErrorAlert(this)
        }

        state.postPollFailed.get(state)?.apply {
            // The snackbar stays until dismissed, and retry posts again with the text the view
            // model already holds.
            Snackbar.make(
                toolbar,
                R.string.ERROR_NO_CONNECTION,
                Snackbar.LENGTH_INDEFINITE,
            ).setAction(R.string.RETRY_BUTTON_TITLE) {
                composePollViewModel.postPoll()
            }.show()
        }

        state.selectRecipient.get(state)?.let {
            // A recipient chosen by the view model is passed back into it to be applied.
            composePollViewModel.selectRecipient(it)
        }

        // A field is overwritten from state only when the stored text changed since the last
        // render and differs from the field. The view model's copy is kept current by
        // saving on focus loss and in onPause.
        if (state.question?.toString() != renderedQuestion) {
            renderedQuestion = state.question?.toString()
            // For example, if the stored question changes from "A" to "AB" while the field already
            // shows "AB", only renderedQuestion moves, and setText is skipped so the cursor is not
            // reset.
            if (questionTextInputEditText.text.toString() != renderedQuestion) questionTextInputEditText.setText(state.question)
        }
        if (state.description?.toString() != renderedDescription) {
            renderedDescription = state.description?.toString()
            if (descriptionTextInputEditText.text.toString() != renderedDescription) descriptionTextInputEditText.setText(state.description)
        }
        recipientNameButton.text = state.recipientName

        recipientNameButton.setVisible(state.isRecipientVisible)

        // The picker opens from the layout only when groups are loaded and changes are allowed;
        // loaded but locked leaves any earlier listener as it is.
        if (state.isRecipientGroupsLoaded) {
            if (isRecipientUpdateAllowed) {
                recipientSelectorLayout.setOnClickListener { openSelectRecipientScreen() }
            }
        } else {
            recipientSelectorLayout.setOnClickListener(null)
        }

        horizontalProgressBar.setVisible(state.isLoading)
    }

    /**
     * Only a missing recipient offers an action, which opens the picker; the other motives show a
     * single OK button.
     */
    private fun showErrorAlert(motive: ValidationFailMotive) {
        val dialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        when (motive) {
            is ValidationFailMotive.CharLimitExceeded -> {
                dialog.setPositiveButton(getString(R.string.ALERTVIEW_BUTTON_OK), null)
                dialog.setTitle(R.string.CHAR_LIMIT_EXCEEDED)
                dialog.setMessage(R.string.CHAR_LIMIT_EXCEEDED_DESCRIPTION)
            }
            is ValidationFailMotive.MissingFields -> {
                dialog.setPositiveButton(getString(R.string.ALERTVIEW_BUTTON_OK), null)
                dialog.setTitle(R.string.MISSING_FIELDS)
                dialog.setMessage(R.string.POLL_MISSING_FIELDS_DESCRIPTION)
            }
            is ValidationFailMotive.MissingRecipient -> {
                dialog.setPositiveButton(getString(R.string.SELECT_RECIPIENT)) { d, _ ->
                    openSelectRecipientScreen()
                    d.dismiss()
                }
                dialog.setNegativeButton(R.string.ACTION_CANCEL, null)
                dialog.setTitle(R.string.MISSING_RECIPIENT)
                dialog.setMessage(R.string.POLL_MISSING_RECIPIENT_DESCRIPTION)
            }
        }
        dialog.create().show()
    }

    /**
     * Uses the network's toolbar color; it sets the starting colors and also clears the question's
     * error highlight.
     */
    private fun TextInputLayout.setInputColor() {
        UiUtils.updateTextInputLayoutColors(this, NetworkColors.getInstance().toolbarBgColor)
    }
}
