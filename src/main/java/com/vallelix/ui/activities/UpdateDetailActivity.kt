/*
 * Shows one update (a regular update or an app update) on a detail screen, with its comment list
 * and a compose box below it. onCreate reads the ids and the translation flag, subscribes this
 * activity to the view model's UpdateState and starts loading. Each state then reaches onChanged,
 * which renders the present model through the renderers and handles navigation and error results.
 * Likes, menu choices, option-sheet actions and attachment taps go back to the view model or start
 * other activities. The click lambdas are built before viewModel is assigned, but they only read
 * it when clicked, after onCreate has finished.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.vallelix.controller.adapter.delegates.renderers.AttachmentRenderer
import com.vallelix.controller.adapter.delegates.renderers.AuthorAvatarRenderer
import com.vallelix.controller.adapter.delegates.renderers.BodyRenderer
import com.vallelix.controller.adapter.delegates.renderers.InteractionRenderer
import com.vallelix.controller.adapter.delegates.renderers.RestrictionRenderer
import com.vallelix.controller.adapter.delegates.renderers.TileHeaderRenderer
import com.vallelix.controller.adapter.delegates.renderers.TimestampRenderer
import com.vallelix.controller.adapter.delegates.renderers.TranslationRenderer
import com.vallelix.controller.adapter.delegates.renderers.UserAuthorAvatarRenderer
import com.vallelix.error.ErrorHandler
import com.vallelix.model.domain.MessageModel
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.activities.users.UserListActivity
import com.vallelix.ui.fragments.CommentsListFragment
import com.vallelix.ui.fragments.ComposeCommentFragment
import com.vallelix.ui.fragments.options.message.MessageOptionsFragment
import com.vallelix.ui.models.AppUpdateTileUiModel
import com.vallelix.ui.models.AttachmentUiModel
import com.vallelix.ui.models.AuthorState
import com.vallelix.ui.models.UpdateTileUiModel
import com.vallelix.ui.state.UiStateRender
import com.vallelix.ui.view.ComposeMessageActivity
import com.vallelix.usecase.OptionType
import com.vallelix.usecase.StringProvider
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.viewmodel.delegates.messageactions.CloseScreen
import com.vallelix.viewmodel.delegates.messageactions.NavigateToEdit
import com.vallelix.viewmodel.delegates.messageactions.NavigateToUserFailed
import com.vallelix.viewmodel.delegates.messageactions.ReasonNavigateFailed
import com.vallelix.viewmodel.update.UpdateDetailViewModel
import com.vallelix.viewmodel.update.UpdateState
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_update_detail.*
import nl.vallelix.socrates.R

/**
 * Serves as the listener for the options sheet, the renderer of UpdateState and the observer that
 * the view model pushes states into.
 */
class UpdateDetailActivity : AppCompatActivity(), MessageOptionsFragment.ActionsListener, UiStateRender<UpdateState>, Observer<UpdateState> {

    companion object {
        private val TAG = UpdateDetailActivity::class.java.simpleName
        /**
         * Used both as an intent extra key and as the saved-state key, so onCreate can read the
         * flag from either source under one name.
         */
        private const val TRANSLATE_MESSAGE = "TRANSLATE_MESSAGE"

        @JvmStatic
        @JvmOverloads
        fun getIntent(context: Context, networkId: String, updateEid: String, composeComment: Boolean, shouldTranslate: Boolean? = false): Intent {
            return Intent(context, UpdateDetailActivity::class.java)
                    .putExtra("COMPOSE_COMMENT", composeComment)
                    .putExtra("NETWORK_EID", networkId)
                    .putExtra("MESSAGE_EID", updateEid)
                    .putExtra(TRANSLATE_MESSAGE, shouldTranslate)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var stringProvider: StringProvider

    private lateinit var networkEid: String
    private lateinit var updateEid: String
    private lateinit var viewModel: UpdateDetailViewModel
    /**
     * Tells whether the translated text is shown. It is restored in onCreate, changed by the
     * TRANSLATE and REMOVE_TRANSLATION actions, and passed to every loadUpdate call, so a refresh
     * keeps the current choice.
     */
    private var isTranslatingMessage = false
    /**
     * Stays null until onCreateOptionsMenu runs. onChanged uses a safe call on it, so a state that
     * arrives earlier does not change the item's visibility.
     */
    private var optionsMenuItem: MenuItem? = null
    /**
     * Rebuilt from every state. It stays null until the first state arrives, and the like and
     * avatar clicks do nothing while it is null.
     */
    private var updateWrapper: UpdateTileUiModelWrapper? = null
    private var isForcingComposeComment = false

    // 1 Header Renderer
    // 2 Interaction Renderer
    // 3 Restriction Renderer
    // 4 Timestamp Renderer
    // 5 Body Renderer
    // 6 Translation Renderer
    // 7 Avatar Renderer
    // 8 Attachment Renderer

    private lateinit var updateHeaderRenderer: TileHeaderRenderer<UpdateTileUiModel>
    /**
     * Headers and avatars need one renderer per model type. The renderers below are shared by both
     * types.
     */
    private lateinit var appUpdateHeaderRenderer: TileHeaderRenderer<AppUpdateTileUiModel>
    private lateinit var updateAvatarRenderer: UserAuthorAvatarRenderer<UpdateTileUiModel>
    private lateinit var appUpdateAvatarRenderer: AuthorAvatarRenderer<AppUpdateTileUiModel>
    private lateinit var interactionRenderer: InteractionRenderer
    private lateinit var restrictionRenderer: RestrictionRenderer
    private lateinit var timestampRenderer: TimestampRenderer
    private lateinit var bodyRenderer: BodyRenderer
    private lateinit var translationRenderer: TranslationRenderer
    private lateinit var attachmentRenderer: AttachmentRenderer

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs first so that viewModelFactory and stringProvider are set before
        // initRenderers and ViewModelProvider read them.
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_update_detail)
        initToolbar()
        initRenderers()

        networkEid = intent.getStringExtra("NETWORK_EID")
        updateEid = intent.getStringExtra("MESSAGE_EID")
        isForcingComposeComment = intent.getBooleanExtra("COMPOSE_COMMENT", false)
        // A saved bundle wins over the intent. For example, if the screen started with
        // shouldTranslate false and the user then picked TRANSLATE, the saved true is used after
        // rotation.
        isTranslatingMessage = savedInstanceState?.getBoolean(TRANSLATE_MESSAGE)
                ?: intent.getBooleanExtra(TRANSLATE_MESSAGE, false)

        viewModel = ViewModelProvider(this, viewModelFactory).get(UpdateDetailViewModel::class.java)
        viewModel.observeUiState(this, this)
        viewModel.loadUpdate(networkEid, updateEid, isTranslatingMessage)
        // Translation is requested again on every creation while the flag is set, recreation
        // included, because loadUpdate alone is followed by this separate call.
        if (isTranslatingMessage) {
            viewModel.translate(networkEid, updateEid)
        }

        // After recreation the fragment manager has already restored the list fragment, so the
        // lookup finds it and the refresh listener talks to the live instance. On first creation a
        // new instance is made and added below.
        val commentsListFragment = supportFragmentManager.findFragmentById(R.id.commentsListContainer) as CommentsListFragment?
                ?: CommentsListFragment.newInstance(networkEid, updateEid)
        // The spinner is not stopped here. onChanged clears it once a state reports isLoading as
        // false.
        updateDetailSwipeRefreshLayout.setOnRefreshListener {
            viewModel.loadUpdate(networkEid, updateEid, isTranslatingMessage)
            commentsListFragment.onRefresh()
        }

        // Fragments are added only on first creation, because after recreation they are restored
        // automatically and adding them again would duplicate them. commitNow attaches them at
        // once, so the later findFragmentById in focusInputOnComposeComment can find the compose
        // fragment.
        if (savedInstanceState == null) {
            val composeCommentFragment = ComposeCommentFragment.newCommentInstance(networkEid, updateEid,
                    isForcingComposeComment)

            supportFragmentManager.beginTransaction().apply {
                add(R.id.commentsListContainer, commentsListFragment)
                add(R.id.composeCommentContainer, composeCommentFragment)
                commitNow()
            }
        }

        messageHeaderTextView.setLinkTextColor(NetworkColors.getInstance().defaultPrimaryTextColor)
        // LinkMovementMethod is what makes the links in the header text respond to taps.
        messageHeaderTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initRenderers() {
        // Both header renderers get the same callbacks. One opens a user's profile and the other
        // asks the view model to open the recipients.
        updateHeaderRenderer = TileHeaderRenderer(
                updateContainerLayout,
                { navigateToUserScreen(it) },
                { viewModel.openRecipients(networkEid, updateEid) }
        )
        appUpdateHeaderRenderer = TileHeaderRenderer(
                updateContainerLayout,
                { navigateToUserScreen(it) },
                { viewModel.openRecipients(networkEid, updateEid) }
        )
        updateAvatarRenderer = UserAuthorAvatarRenderer(updateContainerLayout)
        appUpdateAvatarRenderer = AuthorAvatarRenderer(updateContainerLayout)
        interactionRenderer = InteractionRenderer(updateContainerLayout)
        restrictionRenderer = RestrictionRenderer(updateContainerLayout, stringProvider)
        timestampRenderer = TimestampRenderer(updateContainerLayout, stringProvider)
        bodyRenderer = BodyRenderer(updateContainerLayout)
        translationRenderer = TranslationRenderer(updateContainerLayout)
        attachmentRenderer = AttachmentRenderer(updateContainerLayout,
                { handleAttachmentClick(it) },
                { slider, imageIndex -> navigateToSliderScreen(slider, imageIndex) })

        likeImageButton.setOnClickListener {
            // Sends the opposite of the current state. For example, isLiked true leads to
            // changeLike(..., false). If there is no state yet, or the liked value is null, the
            // tap is ignored.
            updateWrapper?.isLiked()?.let { isLiked ->
                viewModel.changeLike(networkEid, updateEid, !isLiked)
            }
        }

        countersLikesTextView.setOnClickListener {
            navigateToLikersScreen(updateEid)
        }

        commentImageButton.setOnClickListener {
            focusInputOnComposeComment()
        }

        messageAvatarImageView.setOnClickListener { navigateToAuthor() }
    }

    /**
     * A regular update takes precedence. An anonymized author shows a toast instead of opening a
     * profile. The fallback branch after the elvis also runs when update exists but has no
     * authorEid, because the inner let then yields null.
     */
    private fun navigateToAuthor() {
        updateWrapper?.update?.let { message ->
            if (message.authorState != AuthorState.ANONYMIZED) {
                message.authorEid?.let { navigateToUserScreen(it) }
            } else {
                Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
            }
        } ?: updateWrapper?.appUpdate?.let { message ->
            message.authorEid?.let { navigateToAppScreen(it) }
        }
    }

    private fun navigateToAppScreen(authorEid: String) {
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.NAVIGATION_UPDATE_TITLE)
        // Applies the network's colors to the toolbar and status bar once the toolbar is the
        // action bar.
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
    }

    override fun onChanged(t: UpdateState?) {
        // Null states are ignored, so the screen keeps its last rendering.
        if (t == null) return

        updateDetailSwipeRefreshLayout.isRefreshing = t.isLoading

        updateWrapper = UpdateTileUiModelWrapper(t.update, t.appUpdate)

        // If a state carries both models, both are rendered, and the app update is rendered last.
        t.update?.let {
            renderUpdate(it)
        }

        t.appUpdate?.let {
            renderAppUpdate(it)
        }

        // The options item is hidden when neither model exists or hasOptions is null.
        optionsMenuItem?.isVisible = updateWrapper?.getHasOptions() ?: false

        // NavigateToUserFailed only shows a toast when the author is anonymized, and any other
        // failure reason does nothing. CloseScreen finishes the activity, for example after a
        // delete.
        t.navigateTo.get(t)?.let { navigateTo ->
            when (navigateTo) {
                is NavigateToEdit -> startActivity(ComposeMessageActivity.editUpdateIntent(this,
                        networkEid, navigateTo.messageEid))
                is NavigateToUserFailed -> {
                    if (navigateTo.reasonNavigateFailed is ReasonNavigateFailed.UserAnonymized) {
                        Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER,
                                Toast.LENGTH_LONG).show()
                    }
                }
                is CloseScreen -> finish()
                else -> Unit
            }
        }

        // The error is handled after the state has been rendered, so the screen already shows the
        // latest data when the error appears.
        t.error.get(t)?.let { ErrorHandler.handleError(this, it) }
    }

    /**
     * Each renderer draws its own part of updateContainerLayout. The interaction renderer gets
     * only the interactions rather than the whole model.
     */
    private fun renderUpdate(update: UpdateTileUiModel) {
        updateHeaderRenderer.render(update)
        interactionRenderer.render(update.interactions)
        restrictionRenderer.render(update)
        timestampRenderer.render(update)
        // The detail screen always shows the full body
        bodyRenderer.render(update.copy(body = update.body.copy(isTruncated = false)))
        translationRenderer.render(update)
        updateAvatarRenderer.render(update)
        attachmentRenderer.render(update)
    }

    private fun renderAppUpdate(update: AppUpdateTileUiModel) {
        appUpdateHeaderRenderer.render(update)
        interactionRenderer.render(update.interactions)
        restrictionRenderer.render(update)
        timestampRenderer.render(update)
        // Forces the full body to show, the same way renderUpdate does for regular updates.
        bodyRenderer.render(update.copy(body = update.body.copy(isTruncated = false)))
        translationRenderer.render(update)
        appUpdateAvatarRenderer.render(update)
        attachmentRenderer.render(update)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Until a state has arrived the wrapper is null. The options item then returns false
        // here.
        val messageType = updateWrapper?.getType()?.type

        return when (item.itemId) {
            android.R.id.home -> {
                // back
                onBackPressed()
                true
            }
            R.id.action_options -> {
                if (messageType == null) return false
                val options =
                        if (isTranslatingMessage) {
                            emptyList()
                        } else {
                            listOf(OptionType.REMOVE_TRANSLATION)
                        }
                // open option menu
                val messageOptionsFragment = MessageOptionsFragment.newInstance(
                        updateEid, messageType, networkEid, options)
                // The listener must be set before the sheet is shown, so that a choice comes back
                // through applyMessageAction.
                messageOptionsFragment.setListener(this)
                messageOptionsFragment.show(supportFragmentManager, MessageOptionsFragment.TAG)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu icons are tinted to match the toolbar colors that initToolbar applies.
        menuInflater.inflate(R.menu.update_menu, menu)
        NetworkColorUtils.setMenuIconsTint(menu)
        // The item is kept so that onChanged can show or hide it with each state.
        optionsMenuItem = menu.findItem(R.id.action_options)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate reads this value back, and it takes precedence over the intent extra.
        outState.putBoolean(TRANSLATE_MESSAGE, isTranslatingMessage)
    }

    override val showsTranslation = true

    /**
     * The sheet returns its own messageEid and a legacy type, which fromLegacy turns into the
     * MessageModel.Type the view model expects. The result of each call comes back later as a new
     * UpdateState.
     */
    override fun applyMessageAction(actionData: MessageOptionsFragment.ActionsListener.ActionData) {
        val optionType = actionData.optionType
        val messageEid = actionData.messageEid
        val modelType = MessageModel.Type.fromLegacy(actionData.messageType)

        when (optionType) {
            OptionType.DELETE -> viewModel.delete(networkEid, messageEid, modelType)
            OptionType.LOCK -> viewModel.changeLocked(networkEid, messageEid, modelType, true)
            OptionType.UNLOCK -> viewModel.changeLocked(networkEid, messageEid, modelType, false)
            OptionType.NOT_COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, false)
            OptionType.COMMENTABLE -> viewModel.changeCommentable(networkEid, messageEid, true)
            OptionType.NOTIFICATIONS_OFF -> viewModel.changeSubscribed(networkEid, messageEid, false)
            OptionType.NOTIFICATIONS_ON -> viewModel.changeSubscribed(networkEid, messageEid, true)
            OptionType.EDIT -> viewModel.openEditMessage(messageEid, modelType)
            OptionType.PIN -> viewModel.pin(networkEid, messageEid, actionData.chosenDate, modelType)
            OptionType.UNPIN -> viewModel.unpin(networkEid, messageEid)
            OptionType.TRANSLATE -> {
                // The flag is set before the request so that later refreshes and the saved state
                // follow the user's choice.
                isTranslatingMessage = true
                viewModel.translate(networkEid, messageEid)
            }
            OptionType.REMOVE_TRANSLATION -> {
                isTranslatingMessage = false
                viewModel.removeTranslation(messageEid)
            }
            OptionType.EDIT_HISTORY -> {
                startActivity(EditHistoryActivity.getIntent(this, networkEid, messageEid))
            }
            else -> Logger.reportWarning(TAG, "not implemented: $optionType")
        }
    }

    private fun handleAttachmentClick(attachment: AttachmentUiModel) {
        when (attachment) {
            is AttachmentUiModel.Image -> startActivity(FullscreenImageActivity.getStartIntent(this, attachment.url, attachment.name))
            is AttachmentUiModel.Video -> startActivity(
                    VideoActivity.getStartIntent(this, attachment.hls, attachment.url, attachment.name)
            )
            is AttachmentUiModel.File -> {
                // The download starts only when ensureStoragePermission returns true. Otherwise
                // the tap does nothing here.
                if (PermissionUtil.ensureStoragePermission(this)) {
                    viewModel.downloadFile(networkEid, attachment)
                }
            }
            is AttachmentUiModel.Url -> startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(attachment.url))
            )
            is AttachmentUiModel.Slider -> navigateToSliderScreen(attachment, 0)
        }
    }

    private fun navigateToSliderScreen(slider: AttachmentUiModel.Slider, imageIndex: Int) {
        // The urls and captions are built from the same list in the same order, so index i refers
        // to the same image in both.
        val urls = slider.attachments.map { it.url }
        val captions = slider.attachments.map { it.name }
        startActivity(FullscreenImageActivity.getStartIntent(this, imageIndex, urls, captions))
    }

    private fun navigateToUserScreen(userEid: String) {
        startActivity(UserActivity.getStartIntent(this, networkEid, userEid))
    }

    private fun navigateToLikersScreen(updateEid: String) {
        startActivity(UserListActivity.getLikersIntent(this, updateEid))
    }

    private fun focusInputOnComposeComment() {
        // The non-null cast depends on onCreate having added ComposeCommentFragment to this
        // container.
        val fragment = supportFragmentManager.findFragmentById(R.id.composeCommentContainer)
                as ComposeCommentFragment
        fragment.showKeyboard()
    }

    /**
     * Gives one view over whichever model the state carried. Each getter prefers update, falls
     * back to appUpdate, and returns null when both are null.
     */
    private class UpdateTileUiModelWrapper(
            val update: UpdateTileUiModel?,
            val appUpdate: AppUpdateTileUiModel?
    ) {
        fun isLiked(): Boolean? {
            return update?.isLiked ?: appUpdate?.isLiked
        }

        fun getHasOptions(): Boolean? {
            return update?.hasOptions ?: appUpdate?.hasOptions
        }

        fun getType(): MessageModel.Type? {
            return update?.type ?: appUpdate?.type
        }
    }
}
