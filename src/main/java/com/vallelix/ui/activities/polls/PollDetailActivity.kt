/*
 * Shows one poll in full, with its comment list and a comment composer below it, and passes every
 * user action on to PollDetailViewModel. onCreate reads the network and poll ids from the
 * launching intent and starts the poll load. It also registers the activity as the observer of
 * PollState. Each emitted state, handled in onChanged, updates the refresh spinner, redraws the
 * poll through renderer objects that share pollLinearLayout, and acts on the state's navigation
 * target. Choices made in MessageOptionsFragment come back through applyMessageAction and become
 * view model calls keyed by the same two ids.
 */
package com.vallelix.ui.activities.polls

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.vallelix.controller.adapter.delegates.renderers.AnswersRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.activities.EditHistoryActivity
import com.vallelix.ui.activities.compose.ComposePollActivity
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.PollTileUiModel
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.view.actionItemBadge.ActionItemBadge
import com.vallelix.usecase.OptionType
import com.vallelix.usecase.StringProvider
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.viewmodel.delegates.messageactions.CloseScreen
import com.vallelix.viewmodel.delegates.messageactions.NavigateToEdit
import com.vallelix.viewmodel.delegates.messageactions.NavigateToUserFailed
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed
import com.vallelix.viewmodel.polls.PollDetailViewModel
import com.vallelix.viewmodel.polls.PollState

import dagger.android.AndroidInjection

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_polls_detail.*

import nl.vallelix.socrates.R

/**
 * Serves as its own PollState observer and renderer, and as the listener for the message options
 * sheet.
 */
class PollDetailActivity :
    AppCompatActivity(),
    MessageOptionsFragment.ActionsListener,
    UiStateRender<PollState>,
    Observer<PollState> {

    private lateinit var viewModel: PollDetailViewModel
    @Inject
    lateinit var stringProvider: StringProvider
    /**
     * Set from the extras written by getIntent; every view model call in this class is keyed by
     * these two ids.
     */
    private lateinit var networkEid: String
    private lateinit var pollEid: String

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var timestampRenderer: TimestampRenderer
    private lateinit var restrictionRenderer: RestrictionRenderer
    private lateinit var avatarRenderer: UserAuthorAvatarRenderer<PollTileUiModel>
    private lateinit var bodyRenderer: BodyRenderer
    private lateinit var interactionRenderer: InteractionRenderer
    private lateinit var answersRenderer: AnswersRenderer
    private lateinit var tileHeaderRenderer: TileHeaderRenderer<PollTileUiModel>

    /**
     * Passed to ComposeCommentFragment only when that fragment is first created.
     */
    private var isForcingComposeComment: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before initRenderers and the ViewModelProvider call, because both
        // read the injected stringProvider and viewModelFactory.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_polls_detail)

        initToolbar()
        initRenderers()

        // These ids are read after initRenderers, which still works because the renderer lambdas
        // read the fields only when a click fires.
        networkEid = intent.getStringExtra(EXTRA_NETWORK_EID)
        pollEid = intent.getStringExtra(EXTRA_MESSAGE_EID)
        isForcingComposeComment = intent.getBooleanExtra(EXTRA_COMPOSE_COMMENT, false)

        viewModel = ViewModelProvider(this, viewModelFactory).get(PollDetailViewModel::class.java)
        // The activity is both lifecycle owner and observer, so each PollState emission arrives in
        // onChanged.
        viewModel.observeUiState(this, this)

        viewModel.loadPoll(networkEid, pollEid)

        // After a configuration change the fragment manager has already restored the comments
        // fragment, so it is reused; a new instance is built only when none exists.
        val commentsListFragment = supportFragmentManager.findFragmentById(R.id.commentsListContainer) as CommentsListFragment?
            ?: CommentsListFragment.newInstance(networkEid, pollEid)

        // A pull-to-refresh reloads both the poll and the comments; the spinner is turned off
        // later by the isLoading flag in onChanged.
        pollDetailSwipeRefreshLayout.setOnRefreshListener {
            viewModel.loadPoll(networkEid, pollEid)
            commentsListFragment.onRefresh()
        }

        // The fragments are added only on a fresh start, because restored fragments already sit in
        // their containers and adding them again would duplicate them. commitNow runs
        // synchronously, so focusInputOnComposeComment can find the composer by container id.
        if (savedInstanceState == null) {
            val composeCommentFragment = ComposeCommentFragment.newCommentInstance(networkEid, pollEid, isForcingComposeComment)

            supportFragmentManager.beginTransaction().apply {
                add(R.id.commentsListContainer, commentsListFragment)
                add(R.id.composeCommentContainer, composeCommentFragment)
            }.commitNow()
        }
    }

    /**
     * Each renderer draws its own part of the poll tile inside pollLinearLayout; renderPoll later
     * calls them with each new poll model.
     */
    private fun initRenderers() {
        tileHeaderRenderer = TileHeaderRenderer<PollTileUiModel>(
            pollLinearLayout,
            recipientsClickListener = {
                viewModel.openRecipients(networkEid, pollEid)
            }
        )
        avatarRenderer = UserAuthorAvatarRenderer(pollLinearLayout)
        interactionRenderer = InteractionRenderer(pollLinearLayout)
        restrictionRenderer = RestrictionRenderer(pollLinearLayout, stringProvider)
        timestampRenderer = TimestampRenderer(pollLinearLayout, stringProvider)
        bodyRenderer = BodyRenderer(pollLinearLayout)

        // The callback gets an answer id and a retract flag. A plain vote goes straight to the
        // view model. A retraction first asks for confirmation, and only the positive button calls
        // retractVote; Cancel has no listener and just dismisses.
        answersRenderer = AnswersRenderer(
            pollLinearLayout,
            stringProvider,
            { _, answerEid, retractVote ->
                if (!retractVote) {
                    viewModel.vote(networkEid, pollEid, answerEid)
                } else {
                    val alert = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).apply {
                        setTitle(getString(R.string.CONFIRM_RETRACT_VOTE))
                        setMessage(getString(R.string.CONFIRM_RETRACT_VOTE_DESCRIPTION))
                        setPositiveButton(getString(R.string.RETRACT)) { _, _ ->
                            viewModel.retractVote(networkEid, pollEid)
                        }
                        setNegativeButton(getString(R.string.ACTION_CANCEL), null)
                    }.create()

                    alert.show()
                }
            },
            displayFullAnswers = true
        )
    }

    /**
     * The toolbar must be set as the support action bar before the title and up button are set
     * through supportActionBar.
     */
    private fun initToolbar() {
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.POLL)

        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
    }

    /**
     * A null state is ignored. When poll is null, the previous rendering stays on screen, and only
     * the spinner follows isLoading.
     */
    override fun onChanged(pollState: PollState?) {
        if (pollState != null) {
            pollDetailSwipeRefreshLayout.isRefreshing = pollState.isLoading

            pollState.poll?.let { renderPoll(it) }

            // The navigation target is read from the state through its get accessor. Edit opens
            // ComposePollActivity for result with EDIT_POLL_REQUEST_CODE. A failed user navigation
            // shows a long toast only when the user is anonymized. CloseScreen finishes the
            // activity, and any other value is ignored.
            when (val navigateTo = pollState.navigateTo.get(pollState)) {
                is NavigateToEdit -> {
                    startActivityForResult(
                        ComposePollActivity.editPollIntent(this, networkEid, navigateTo.messageEid),
                        EDIT_POLL_REQUEST_CODE
                    )
                }
                is NavigateToUserFailed -> {
                    when (navigateTo.reasonNavigateFailed) {
                        is ReasonNavigateFailed.UserAnonymized ->
                            Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_LONG).show()
                    }
                }
                is CloseScreen -> finish()
                else -> Unit
            }
        }
    }

    /**
     * Click listeners are reassigned on every render so they capture the latest poll. The like
     * button sends the opposite of its current selected state, so a selected button sends
     * changeLike(false).
     */
    private fun renderPoll(poll: PollTileUiModel) {
        likeImageButton.setOnClickListener {
            viewModel.changeLike(networkEid, pollEid, !likeImageButton.isSelected)
        }

        countersLikesTextView.setOnClickListener { navigateToLikersScreen(pollEid) }
        commentImageButton.setOnClickListener { focusInputOnComposeComment() }

        messageAvatarImageView.setOnClickListener { navigateToAuthor(poll) }

        messageHeaderTextView.apply {
            NetworkColors.getInstance().let {
                setLinkTextColor(it.defaultPrimaryTextColor)
            }

            movementMethod = LinkMovementMethod.getInstance()
        }

        tileHeaderRenderer.render(poll)
        interactionRenderer.render(poll.interactions)
        restrictionRenderer.render(poll)
        timestampRenderer.render(poll)
        answersRenderer.render(poll)
        // The body is rendered from a copy with isCollapsible set to false, so the detail screen
        // shows it uncollapsed while the model held by the state is left unchanged.
        bodyRenderer.render(poll.copy(body = poll.body.copy(isCollapsible = false)))
        avatarRenderer.render(poll)

        messageTitleTextView.run {
            text = poll.title
            // The title view is hidden when the title is blank.
            setVisible(poll.title.isNotBlank())
        }
    }

    /**
     * An anonymized author gets a short toast instead of navigation, and a null authorEid makes
     * the tap do nothing.
     */
    private fun navigateToAuthor(poll: PollTileUiModel) {
        if (poll.authorState != AuthorState.ANONYMIZED) {
            poll.authorEid?.let {
                navigateToUserScreen(it)
            }
        } else {
            Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The up button acts like back, and the options item opens MessageOptionsFragment for this
     * poll with this activity as listener. Any other item is left to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled = true

        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_options -> {
                val messageOptionsFragment = MessageOptionsFragment.newInstance(pollEid, MessageModel.Type.POLL.type, networkEid)
                messageOptionsFragment.setListener(this)
                messageOptionsFragment.show(supportFragmentManager, MessageOptionsFragment.TAG)
            }
            else -> handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.message_menu, menu)

        val menuItem = menu.findItem(R.id.action_options)
        menuItem.isVisible = true

        // The overflow item is redrawn as a badge icon with a count of 0.
        ActionItemBadge.update(this, menuItem, R.drawable.ic_more_vert_white_24dp, getString(R.string.ACTIONSHEET_MESSAGE_OPTIONS_TITLE), 0)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Most options act on the message id carried in actionData, but END_POLL uses this screen's
     * pollEid. Unlisted option types are only logged as warnings.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val optionType = actionData.optionType
        val messageEid = actionData.messageEid
        val messageType = MessageModel.Type.fromLegacy(actionData.messageType)

        when (optionType) {
            OptionType.DELETE -> viewModel.delete(networkEid, messageEid, messageType)
            OptionType.UN_VOTE -> viewModel.retractVote(networkEid, messageEid)
            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, messageEid, false)
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, messageEid, true)
            OptionType.NOT_COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, false)
            OptionType.COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, true)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, messageEid, messageType, false)
            OptionType.LOCK -> viewModel.changeLocked(networkEid, messageEid, messageType, true)
            OptionType.END_POLL -> viewModel.endPoll(networkEid, pollEid)
            OptionType.EDIT -> viewModel.openEditMessage(messageEid, messageType)
            OptionType.EDIT_HISTORY -> startActivity(EditHistoryActivity.getIntent(this, networkEid, messageEid))
            else -> Logger.reportWarning(TAG, "not implemented: $optionType")
        }
    }

    private fun navigateToUserScreen(userEid: String) {
        val intent = UserActivity.getStartIntent(this, networkEid, userEid)
        startActivity(intent)
    }

    private fun navigateToLikersScreen(messageEid: String) {
        val intent = UserListActivity.getLikersIntent(this, messageEid)
        startActivity(intent)
    }

    /**
     * The cast is non-null, so it relies on onCreate having added the composer to
     * composeCommentContainer.
     */
    private fun focusInputOnComposeComment() =
        (supportFragmentManager.findFragmentById(R.id.composeCommentContainer) as ComposeCommentFragment)
            .showKeyboard()

    /**
     * getIntent writes exactly the three extras that onCreate reads, under the keys below.
     */
    companion object {
        private val TAG = PollDetailActivity::class.java.simpleName

        private const val EXTRA_NETWORK_EID = "NETWORK_EID"
        private const val EXTRA_MESSAGE_EID = "MESSAGE_EID"
        private const val EXTRA_COMPOSE_COMMENT = "COMPOSE_COMMENT"
        // Public so the result of the ComposePollActivity edit launched in onChanged can be
        // matched by this code.
        const val EDIT_POLL_REQUEST_CODE = 2

        @JvmStatic
        fun getIntent(context: Context, networkId: String, pollEid: String, isForcingComposeComment: Boolean): Intent {
            return Intent(context, PollDetailActivity::class.java)
                .putExtra(EXTRA_COMPOSE_COMMENT, isForcingComposeComment)
                .putExtra(EXTRA_NETWORK_EID, networkId)
                .putExtra(EXTRA_MESSAGE_EID, pollEid)
        }
    }
}
