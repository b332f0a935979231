/*
 * Runs the screen for writing a new update or editing an existing update or comment, with text,
 * @-mentions, an embedded link preview, attachments and a recipient. User input goes one way: the
 * text watcher, click listeners and picker or camera results call ComposeMessageViewModel with the
 * same networkEid and messageEid pair. The view model then pushes ComposeState objects back
 * through onChanged, and the render functions redraw the screen from them. messageEid,
 * recipientEid, isRecipientSelected and the camera holder are kept across recreation in
 * onSaveInstanceState. onCreate must inject, obtain the view model and wire the views before
 * calling viewModel.init and observeUiState.
 */
package com.vallelix.ui.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.HorizontalComposeAttachmentDelegate
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.controller.adapter.delegates.VerticalComposeAttachmentDelegate
import com.vallelix.controller.adapter.delegates.renderers.EmbedUrlRenderer
import com.vallelix.controller.message.MentionSpan
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.getColorCompat
import com.vallelix.extensions.setVisible
import com.vallelix.model.domain.MessageModel.Type
import com.vallelix.model.domain.RecipientModel
import com.vallelix.ui.CommonDiffUtilCallback
import com.vallelix.ui.activities.SelectRecipientActivity
import com.vallelix.ui.models.UserUiModel
import com.vallelix.util.FileUtils
import com.vallelix.util.NetworkColors
import com.vallelix.util.PermissionUtil
import com.vallelix.util.TypefaceUtils
import com.vallelix.util.UiUtils
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.helper.SimpleTextWatcher
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.compose.ComposeAttachmentUiModel
import com.vallelix.viewmodel.compose.ComposeMessageViewModel
import com.vallelix.viewmodel.compose.ComposeState
import com.vallelix.viewmodel.compose.ComposeState.Status
import com.vallelix.viewmodel.compose.RecipientUiModel

import dagger.android.AndroidInjection

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_compose_update.*

import nl.vallelix.socrates.R

/**
 * Implements Observer so that observeUiState(this, this) can pass the activity as both the
 * lifecycle owner and the state observer.
 */
class ComposeMessageActivity : AppCompatActivity(), Observer<ComposeState> {

    /**
     * Filled by AndroidInjection.inject in onCreate, which must run before ViewModelProvider reads
     * this factory.
     */
    @Inject
    lateinit var viewModelProviderFactory: ViewModelProvider.Factory

    private lateinit var viewModel: ComposeMessageViewModel
    /**
     * True only when the launch intent carries MESSAGE_EID. It sets the recipient colors, blocks
     * recipient changes and takes part in choosing the attachment menu.
     */
    private var isEditing = false
    /**
     * Either the id of the message being edited or a generated "new_<millis>" draft key. It is
     * passed with every view-model call and saved in the instance state, so a recreated activity
     * keeps working on the same draft.
     */
    private lateinit var messageEid: String
    /**
     * Set to true once any state carries a recipient. It is passed negated as isRecipientNew to
     * viewModel.init.
     */
    private var isRecipientSelected = false
    /**
     * Follows the latest recipient: the saved state or intent at start, then picker results and
     * every state whose recipient is non-null.
     */
    private lateinit var recipientEid: String
    private lateinit var messageModelType: Type
    private lateinit var embedRenderer: EmbedUrlRenderer

    /**
     * The mentions, images and files lists each get their own adapter. userAdapterDelegate is kept
     * as a field so renderUserSuggestions can swap its click listener.
     */
    private val mentionsAdapter = DelegatableAdapter()
    private val imagesAdapter = DelegatableAdapter()
    private val filesAdapter = DelegatableAdapter()
    private val userAdapterDelegate = UserAdapterDelegate(UserListAdapter.ItemType.MENTIONS)

    /**
     * Holds the camera destination file between launching the capture intent and receiving its
     * result, including across recreation through saveState and restoreState.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()

    /**
     * Extras are read lazily on first access. Every companion factory sets MESSAGE_TYPE and
     * NETWORK_EID, which these non-null casts depend on.
     */
    private val messageType: String by unsafeLazy { intent.extras?.get("MESSAGE_TYPE") as String }
    internal val networkEid: String by unsafeLazy { intent.extras?.get("NETWORK_EID") as String }
    private val recipientName: String? by unsafeLazy { intent.extras?.get("RECIPIENT_NAME") as String? }
    /**
     * Only newUpdateIntent sets this extra. The edit factories set MESSAGE_EID, so isEditing is
     * true and initRecipientsUi never evaluates this property for them.
     */
    private val isRecipientUpdateAllowed: Boolean by unsafeLazy { intent.extras?.get("RECIPIENT_ALLOW_CHANGE") as Boolean }

    /**
     * Height of one suggestion row in pixels, used to size the mentions list.
     */
    private val mentionsRowSize by unsafeLazy {
        resources.getDimensionPixelSize(R.dimen.row_item_of_compact_list_height)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_compose_update)

        AndroidInjection.inject(this)
        viewModel = ViewModelProvider(this, viewModelProviderFactory).get(ComposeMessageViewModel::class.java)

        // The saved state wins over the intent so a recipient picked before recreation survives.
        // With neither present, the network id itself is used as the recipient.
        recipientEid = savedInstanceState?.getString(STATE_RECIPIENT_EID) ?: intent.extras?.getString("RECIPIENT_EID") ?: networkEid
        isEditing = intent.hasExtra("MESSAGE_EID")
        // The intent id is tried first, so an edit always targets the real message. Only new
        // drafts fall through to the saved key, and only a first launch mints a timestamp key.
        messageEid = intent.extras?.getString("MESSAGE_EID")
                ?: savedInstanceState?.getString(STATE_MESSAGE_EID)
                ?: "new_${System.currentTimeMillis()}"
        isRecipientSelected = savedInstanceState?.getBoolean(STATE_IS_RECIPIENT_SELECTED) ?: false

        // Maps the legacy MESSAGE_TYPE string to the model type passed to init, setRecipient and
        // bodyChanged.
        messageModelType = Type.fromLegacy(messageType)

        embedRenderer = EmbedUrlRenderer(urlEmbedRelativeLayout)

        // The adapters and their delete callbacks are attached before viewModel.init, so the first
        // state pushed has lists to fill.
        initAttachmentsUi()
        initMentionsUi()
        initRecipientsUi(isEditing)

        // Sends whatever text the editor holds at click time. The button is enabled only while the
        // state status is CAN_SEND.
        sendImageButton.setOnClickListener {
            val text = contentEditText.text
            viewModel.sendMessage(networkEid, messageEid, text, isEditing)
        }

        contentMentionImageButton.setOnClickListener {
            startMention()
        }

        // The watcher is attached before init, so user edits reach checkMentions and bodyChanged
        // from the start.
        contentEditText.addTextChangedListener(bodyTextWatcher)

        viewModel.init(networkEid, messageEid, messageModelType, recipientEid, null, isEditing = isEditing, isRecipientNew = !isRecipientSelected)
        viewModel.observeUiState(this, this)

        // Restored after setup so a camera result arriving after recreation still finds its
        // destination file.
        savedInstanceState?.let { captureIntentHolder.restoreState(it) }
    }

    /**
     * While editing, the recipient is shown in muted fixed colors and is not clickable. New
     * messages use the network toolbar color and open the picker only if the intent allowed a
     * change.
     */
    private fun initRecipientsUi(isEditing: Boolean) {
        recipientIconTextView.typeface = TypefaceUtils.getTypefaceAwesome(this)

        val textColor = if (isEditing) getColorCompat(R.color.blue_40) else NetworkColors.getInstance().toolbarBgColor
        recipientIconTextView.setTextColor(textColor)
        recipientTextView.setTextColor(textColor)

        val composeToColor = if (isEditing) {
            getColorCompat(R.color.silver_chalice_40)
        } else {
            getColorCompat(R.color.message_secondary_text_color)
        }
        composeToTextView.setTextColor(composeToColor)

        if (!isEditing && isRecipientUpdateAllowed) {
            recipientLinearLayout.setOnClickListener { onSelectRecipientClick() }
        }

        // An explicit RECIPIENT_NAME from the intent is shown immediately, and renderRecipient
        // keeps preferring it over the state's name.
        recipientName?.let { recipientTextView.text = it }
    }

    /**
     * A vertical list that does not scroll on its own. renderUserSuggestions sets its height.
     */
    private fun initMentionsUi() {
        mentionsRecyclerView.setHasFixedSize(true)
        mentionsRecyclerView.layoutManager = LinearLayoutManager(this)
        mentionsRecyclerView.isNestedScrollingEnabled = false

        mentionsAdapter.addDelegate(userAdapterDelegate)
        mentionsRecyclerView.adapter = mentionsAdapter
    }

    private fun initAttachmentsUi() {
        imagesRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        filesRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Both delegates route removal to deleteAttachment. The list then shrinks only when the
        // next state arrives without that item.
        imagesAdapter.addDelegate(
            HorizontalComposeAttachmentDelegate { attachment: ComposeAttachmentUiModel ->
                viewModel.deleteAttachment(networkEid, messageEid, attachment)
            }
        )

        filesAdapter.addDelegate(
            VerticalComposeAttachmentDelegate { attachment: ComposeAttachmentUiModel ->
                viewModel.deleteAttachment(networkEid, messageEid, attachment)
            }
        )

        imagesRecyclerView.adapter = imagesAdapter
        filesRecyclerView.adapter = filesAdapter
    }

    /**
     * The first matching case wins: a video attachment, then an image attachment, then a new (not
     * edited) update, then the default menu. It runs on every state, so the menu offered by
     * attachImageButton follows the current attachments.
     */
    private fun initAttachmentsPopupMenu(state: ComposeState) {
        val popUpMenuRes = when {
            state.hasVideoAttachment -> R.menu.menu_attachments_message_has_video
            state.hasImageAttachment -> R.menu.menu_attachments_message_has_image
            !isEditing && messageType == Type.UPDATE.type -> R.menu.menu_attachments_message_update
            else -> R.menu.menu_attachments_message
        }
        UiUtils.createPopupMenu(
            this,
            popUpMenuRes,
            attachImageButton,
            menuCallBack
        )
    }

    /**
     * The button is enabled and tinted with the network color only in CAN_SEND, and gray
     * otherwise. During SENDING it is hidden and the progress indicator shown instead.
     */
    private fun renderSendButton(state: ComposeState) {
        val isSendEnabled = state.status == Status.CAN_SEND
        sendImageButton.isEnabled = isSendEnabled

        val color = if (isSendEnabled) NetworkColors.getInstance().toolbarBgColor else getColorCompat(R.color.grey)
        sendImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN)

        val sending = state.status == Status.SENDING
        sendImageButton.setVisible(!sending)
        sendingProgress.setVisible(sending)
    }

    /**
     * Nothing is rendered when get returns null. The editor is filled only while it is empty, so
     * later states never overwrite what the user typed.
     */
    private fun renderMessageText(state: ComposeState) {
        val content = state.message.get(state) ?: return
        if (contentEditText.text.isNullOrEmpty()) {
            // The watcher is detached so the programmatic setText is not reported back through
            // checkMentions and bodyChanged. The caret is then placed at the end of the text.
            contentEditText.removeTextChangedListener(bodyTextWatcher)
            contentEditText.setText(content)
            contentEditText.setSelection(content.length)
            contentEditText.addTextChangedListener(bodyTextWatcher)
        }
    }

    private fun renderAttachments(state: ComposeState) {
        // Each list is diffed against the adapter's current items, so only changed rows are
        // rebound.
        imagesAdapter.setItemsWithDiffs(
            state.imagesAndVideos,
            CommonDiffUtilCallback(imagesAdapter.items, state.imagesAndVideos)
        )
        filesAdapter.setItemsWithDiffs(
            state.files,
            CommonDiffUtilCallback(filesAdapter.items, state.files)
        )
        initAttachmentsPopupMenu(state)

        // A short error toast is shown whenever this state's get call returns a non-null upload
        // failure.
        if (state.uploadAttachmentFailed.get(state) != null) {
            Toast.makeText(this, R.string.ERROR_ATTACHING_FILE, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The placeholder and preview visibilities are set on their own. The remove button's listener
     * is replaced on each state so it always removes the URL currently rendered.
     */
    private fun renderEmbedUrl(state: ComposeState) {
        urlEmbedPlaceholderImageView.setVisible(state.showEmbedPlaceholder)
        urlEmbedRelativeLayout.setVisible(state.embedUrl != null)
        state.embedUrl?.let { embedUrl ->
            embedRenderer.render(embedUrl)
            urlEmbedRemoveImageButton.setOnClickListener {
                viewModel.removeEmbedUrl(networkEid, messageEid, embedUrl)
            }
        }
    }

    /**
     * The suggestion list is always reset, to an empty list when the state has no suggestions.
     * Layout height and the click listener change only when suggestions exist.
     */
    private fun renderUserSuggestions(state: ComposeState) {
        mentionsRecyclerView.setVisible(state.isShowUserSuggestions)
        bottomActionButtonsLinearLayout.setVisible(state.isShowFooterLayout)
        val suggestions = state.userSuggestions

        val list = suggestions?.suggestions ?: listOf()
        mentionsAdapter.setItems(list)

        if (suggestions != null) {
            val layoutParams = mentionsRecyclerView.layoutParams

            // For more than two rows the height is capped at two and a half rows, for example 48
            // px rows give 120 px, so a partly visible row shows the list scrolls. Two or fewer
            // rows wrap their content.
            if (suggestions.suggestions.size > 2) {
                layoutParams.height = (mentionsRowSize * 2.5).toInt()
            } else {
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            }

            mentionsRecyclerView.layoutParams = layoutParams

            // The listener captures this state's start and end, so choosing a user replaces
            // exactly the range the view model reported for the typed mention.
            userAdapterDelegate.setListener { user ->
                viewModel.clearUserSuggestions()
                updateMention(suggestions.start, suggestions.end, user)
            }
        }
    }

    /**
     * The intent's name beats the model's name. An icon URI wins over icon text and is loaded
     * cropped to a circle. With neither, the icon views are left as they were.
     */
    private fun renderRecipient(model: RecipientUiModel?) {
        val recipientText = recipientName ?: model?.name
        recipientTextView.text = recipientText
        if (model?.iconUri != null) {
            recipientIconImageView.setVisible(true)
            recipientIconTextView.setVisible(false)

            GlideApp.with(this)
                .load(model.iconUri)
                .placeholder(R.drawable.grey_circle)
                .circleCrop()
                .into(recipientIconImageView)
        } else if (model?.iconText != null) {
            recipientIconTextView.text = model.iconText

            recipientIconImageView.setVisible(false)
            recipientIconTextView.setVisible(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(STATE_MESSAGE_EID, messageEid)
        outState.putString(STATE_RECIPIENT_EID, recipientEid)
        outState.putBoolean(STATE_IS_RECIPIENT_SELECTED, isRecipientSelected)
        captureIntentHolder.saveState(outState)
    }

    /**
     * For any result that is not OK the method returns early. A failed or cancelled camera request
     * (301, the code used when launching capture) also clears the pending destination file first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            // Camera capture cancelled or failed
            if (requestCode == 301) {
                captureIntentHolder.clear()
            }
            return
        }

        when (requestCode) {
            // Photo taken with the camera
            301 -> {
                // The capture result carries no data. The image is read from the file the holder
                // created before launching the camera.
                val imageUri = captureIntentHolder.destinationFile?.let { Uri.fromFile(it).toString() }
                if (imageUri != null) viewModel.uploadFile(imageUri, networkEid, messageEid, "image")
            }

            // File picked
            401 -> {
                val fileUri = data?.data?.toString()
                if (fileUri != null) viewModel.uploadFile(fileUri, networkEid, messageEid, "file")
            }

            // Image picked
            403 -> {
                val fileUri = data?.data?.toString()
                if (fileUri != null) viewModel.uploadFile(fileUri, networkEid, messageEid, "image")
            }

            // Video picked
            405 -> {
                val fileUri = data?.data?.toString()
                if (fileUri != null) viewModel.uploadFile(fileUri, networkEid, messageEid, "video")
            }

            // Recipient selected
            501 -> {
                // This local shadows the field. The field is updated explicitly before being
                // passed on, so it survives onSaveInstanceState.
                val recipientEid = data?.getStringExtra("RECIPIENT_EID")
                if (recipientEid != null) {
                    this.recipientEid = recipientEid
                    // A picked recipient is always sent as GROUP type with the name returned by
                    // SelectRecipientActivity.
                    viewModel.setRecipient(
                        networkEid,
                        messageEid,
                        messageModelType,
                        this.recipientEid,
                        RecipientModel.Type.GROUP,
                        data?.getStringExtra("RECIPIENT_NAME"),
                        false
                    )
                }
            }
        }
    }

    /**
     * Continues the camera flow that onMenuItemClick could not start, launching capture with the
     * same code 301 once permission is present.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Camera permission request
            201 -> {
                if (PermissionUtil.hasCameraPermission(this)) {
                    PermissionUtil.showMessagePermissionGranted()
                    startActivityForResult(captureIntentHolder.createCaptureIntent(this), 301)
                } else {
                    PermissionUtil.showMessagePermissionDenied()
                }
            }
        }
    }

    /**
     * An enabled send button means there is sendable content, so the user is asked first. Discard
     * tells the view model to drop this messageEid and then leaves. Continue has no listener and
     * only closes the dialog.
     */
    override fun onBackPressed() {
        if (sendImageButton.isEnabled) {
            val alert = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            alert.setTitle(R.string.COMPOSE_MESSAGE_DISCARD_TITLE)
            alert.setMessage(R.string.COMPOSE_MESSAGE_DISCARD_CONFIRMATION)
            alert.setNegativeButton(R.string.DISCARD_BUTTON) { _, _ ->
                viewModel.discardChanges(messageEid)

                super.onBackPressed()
            }
            alert.setPositiveButton(R.string.COMPOSE_MESSAGE_CONTINUE_BUTTON, null)
            alert.create().show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * States rendered as null are ignored. Rendering happens before the state's values are copied
     * into the activity fields.
     */
    override fun onChanged(t: ComposeState?) {
        if (t == null) return

        renderSendButton(t)
        renderMessageText(t)
        renderRecipient(t.recipient)
        renderUserSuggestions(t)
        renderEmbedUrl(t)
        renderAttachments(t)

        t.recipient?.let { recipientEid = it.eid }
        // A recipient in the state means one now exists, so a recreated activity passes
        // isRecipientNew = false to init.
        if (t.recipient != null) isRecipientSelected = true

        // Any send error from this state is handed to ErrorHandler, and the screen stays open.
        t.sendError.get(t)?.let { ErrorHandler.handleError(this@ComposeMessageActivity, it) }

        // After a successful send the keyboard is hidden and RESULT_OK is returned to the caller
        // before closing.
        if (t.status == Status.SENDING_SUCCEED) {
            UiUtils.hideSoftKeyboard(this)
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    /**
     * Created with the activity but only calls into viewModel from edit callbacks, which come
     * after onCreate has assigned it. onTextChanged reports the edited range for mention
     * detection, and afterTextChanged reports the whole body.
     */
    private val bodyTextWatcher = object : SimpleTextWatcher {
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            viewModel.checkMentions(networkEid, messageEid, s, start, count)
        }

        override fun afterTextChanged(editable: Editable) {
            viewModel.bodyChanged(networkEid, messageEid, editable, messageModelType)
        }
    }

    /**
     * The picker receives the network and message type. Its result comes back in onActivityResult
     * with code 501.
     */
    private fun onSelectRecipientClick() {
        val intent = Intent(this, SelectRecipientActivity::class.java).apply {
            putExtra("NETWORK_EID", networkEid)
            putExtra("MESSAGE_TYPE", messageType)
        }
        startActivityForResult(intent, 501)
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out)
    }

    /**
     * Each item is consumed (returns true) even when no picker or camera is started. Unknown items
     * return false.
     */
    private val menuCallBack = object : PopupMenu.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem?): Boolean {
            return when (item?.itemId) {
                R.id.action_take_photo -> {
                    // If permission is not yet held, capture is not started here.
                    // onRequestPermissionsResult starts it for request code 201.
                    if (PermissionUtil.ensureCameraPermission(this@ComposeMessageActivity)) {
                        startActivityForResult(captureIntentHolder.createCaptureIntent(this@ComposeMessageActivity), 301)
                    }
                    true
                }

                R.id.action_add_image -> {
                    FileUtils.dispatchChooseImageIntentWithResult(this@ComposeMessageActivity)
                    true
                }

                R.id.action_add_video -> {
                    FileUtils.dispatchChooseVideoIntentWithResult(this@ComposeMessageActivity)
                    true
                }

                R.id.action_add_file -> {
                    FileUtils.dispatchChooseFileIntentWithResult(this@ComposeMessageActivity)
                    true
                }

                else -> false
            }
        }
    }

    /**
     * Negative selection values become 0, and the bounds are ordered so a backward selection still
     * gives start ≤ end.
     */
    private fun startMention() {
        val selectionStart = maxOf(contentEditText.selectionStart, 0)
        val selectionEnd = maxOf(contentEditText.selectionEnd, 0)
        val start = minOf(selectionStart, selectionEnd)
        val end = maxOf(selectionStart, selectionEnd)
        val editableText = contentEditText.editableText

        // The action does nothing when the selection touches an existing mention span, so a
        // mention is never split.
        val mentionsSpans = editableText.getSpans(selectionStart, selectionEnd, MentionSpan::class.java)
        if (mentionsSpans.isNotEmpty()) return

        // A space is added only when the previous character is not a space, newline or tab. For
        // example, with "hi" and the caret at 2 the text becomes "hi @", while at position 0 it
        // becomes "@". The replace then triggers the watcher, which feeds checkMentions.
        val characterBefore = start > 0 && editableText.subSequence(start - 1, start).toString().let { it != " " && it != "\n" && it != "\t" }
        val replaceBy = if (characterBefore) " @" else "@"
        editableText.replace(start, end, replaceBy)
    }

    /**
     * The watcher is detached for the whole edit, and reattached on both exits, so the inserted
     * name is not treated as new typing.
     */
    private fun updateMention(start: Int, end: Int, model: UserUiModel) {
        contentEditText.removeTextChangedListener(bodyTextWatcher)
        val editableText = contentEditText.text

        val mentionsSpans = editableText.getSpans(start, end, MentionSpan::class.java)
        if (mentionsSpans.isNotEmpty()) {
            contentEditText.addTextChangedListener(bodyTextWatcher)
            return
        }

        // The range [start, end) is replaced by the name plus a space. For example, name "Ann" at
        // start 3 gives "Ann " at 3..7. The span then covers 3..6 and the caret lands at 7, after
        // the space.
        editableText.replace(start, end, model.name + " ", 0, model.name.length + 1)
        val mentionSpan = MentionSpan(model.eid, NetworkColors.getInstance().networkLinkColor)
        editableText.setSpan(mentionSpan, start, start + model.name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The edited Editable is set back on the view so the new span and text are shown together
        // before the caret is moved.
        contentEditText.setText(editableText)
        contentEditText.setSelection(start + model.name.length + 1)
        contentEditText.addTextChangedListener(bodyTextWatcher)
    }

    /**
     * The factories below set the extras that onCreate and the lazy properties read.
     */
    companion object {
        /**
         * This is the only factory that sets RECIPIENT_ALLOW_CHANGE. A null recipientEid makes
         * onCreate fall back to networkEid.
         */
        fun newUpdateIntent(context: Context, networkEid: String, recipientEid: String?,
                            allowChange: Boolean = false): Intent {
            return baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("RECIPIENT_ALLOW_CHANGE", allowChange)
                putExtra("MESSAGE_TYPE", Type.UPDATE.type)
                putExtra("RECIPIENT_EID", recipientEid)
            }
        }

        /**
         * MESSAGE_EID makes the screen open in edit mode for this update.
         */
        fun editUpdateIntent(context: Context, networkEid: String, messageEid: String): Intent {
            return baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("MESSAGE_TYPE", Type.UPDATE.type)
                putExtra("MESSAGE_EID", messageEid)
            }
        }

        /**
         * Edits a comment. The given name is always shown as the recipient, since renderRecipient
         * prefers RECIPIENT_NAME.
         */
        fun editCommentIntent(context: Context, networkEid: String, commentEid: String, recipientName: String): Intent {
            return baseIntent(context).apply {
                putExtra("NETWORK_EID", networkEid)
                putExtra("MESSAGE_TYPE", Type.COMMENT.type)
                putExtra("MESSAGE_EID", commentEid)
                putExtra("RECIPIENT_NAME", recipientName)
            }
        }

        private fun baseIntent(context: Context) = Intent(context, ComposeMessageActivity::class.java)

        /**
         * Bundle keys used by onSaveInstanceState and read back in onCreate.
         */
        const val STATE_MESSAGE_EID = "STATE_MESSAGE_EID"
        const val STATE_RECIPIENT_EID = "STATE_RECIPIENT_EID"
        const val STATE_IS_RECIPIENT_SELECTED = "STATE_IS_RECIPIENT_SELECTED"
    }
}
