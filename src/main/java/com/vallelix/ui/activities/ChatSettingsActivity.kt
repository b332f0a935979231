/*
 * Shows a group chat's settings screen with its avatar, title, participant count and a paged
 * participant list. Everything on screen is drawn from the ChatSettingsState that
 * ChatSettingsViewModel emits to onChanged. User actions go to the view model: toggling edit mode,
 * tapping a participant, adding participants and changing the avatar. The state that comes back
 * drives both the views and one-shot navigation or error handling. An avatar change runs camera or
 * gallery, then an image cropper, then an upload, with each step linked by its request code in
 * onActivityResult. The camera's destination file lives in CaptureImageIntentHolder and is written
 * into the saved instance state.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.snackbar.Snackbar
import com.vallelix.api.GlideApp
import com.vallelix.controller.adapter.DelegatableAdapter
import com.vallelix.controller.adapter.UserListAdapter
import com.vallelix.controller.adapter.delegates.UserAdapterDelegate
import com.vallelix.error.ErrorHandler
import com.vallelix.extensions.makeSnackbar
import com.vallelix.extensions.visible
import com.vallelix.ui.activities.profile.user.UserActivity
import com.vallelix.ui.fragments.options.ChatImageUploadOptionsFragment
import com.vallelix.ui.models.UserUiModel
import com.vallelix.util.FileUtils
import com.vallelix.util.LoadMoreNestedListener
import com.vallelix.util.NetworkColorUtils
import com.vallelix.util.PermissionUtil
import com.vallelix.util.UiUtils
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.unsafeLazy
import com.vallelix.viewmodel.chatsettings.ChatSettingsState
import com.vallelix.viewmodel.chatsettings.ChatSettingsViewModel
import dagger.android.AndroidInjection
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_chat_settings.*
import nl.vallelix.socrates.R

class ChatSettingsActivity : AppCompatActivity(), Observer<ChatSettingsState>,
    ChatImageUploadOptionsFragment.ImageSelectionListener {

    companion object {
        /**
         * onActivityResult matches this code to hand the picker's chosen user ids to the view
         * model.
         */
        const val REQUEST_SELECT_USERS = 100

        /**
         * These extra keys must match the ones read by networkEid and chatEid below.
         */
        fun newIntent(context: Context, networkEid: String, chatEid: String) =
            Intent(context, ChatSettingsActivity::class.java)
                .putExtra("NETWORK_EID", networkEid)
                .putExtra("CONVERSATION_ID", chatEid)
    }

    @Inject
    lateinit var viewModelsFactory: ViewModelProvider.Factory
    private lateinit var viewModel: ChatSettingsViewModel

    /**
     * Holds the edit flag from the last rendered state. onCreateOptionsMenu reads it to pick
     * between done and edit. updateEditViewsVisibility compares against it so it only acts on a
     * real change.
     */
    private var isInEditMode = false
    /**
     * The extra is read on first use. A missing extra makes the cast to String throw, so the
     * activity needs both extras that newIntent supplies.
     */
    private val networkEid: String by unsafeLazy { intent.extras?.get("NETWORK_EID") as String }
    private val chatEid: String by unsafeLazy { intent.extras?.get("CONVERSATION_ID") as String }
    private val captureIntentHolder = CaptureImageIntentHolder()

    private val adapter = DelegatableAdapter()
    /**
     * Requests the next page using the current item count as the offset. For example, with 20
     * participants shown, loading continues from 20. onChanged refreshes its hasMore and isLoading
     * flags.
     */
    private val loadMoreListener = LoadMoreNestedListener {
        viewModel.loadMoreParticipants(networkEid, chatEid, adapter.items.size)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidInjection.inject(this)
        setContentView(R.layout.activity_chat_settings)
        title = getString(R.string.CONVERSATION_GROUP_INFO)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)

        viewModel = ViewModelProvider(this, viewModelsFactory).get(ChatSettingsViewModel::class.java)
        // The observer is registered before loadData so the first emitted state reaches onChanged.
        viewModel.observeUiState(this, this)
        viewModel.loadData(networkEid, chatEid)

        adapter.addDelegate(
            UserAdapterDelegate(UserListAdapter.ItemType.USERS, { user: UserUiModel ->
                viewModel.onUserClicked(networkEid, user.eid)
            })
        )

        participantsRecyclerView.adapter = adapter
        participantsRecyclerView.layoutManager = LinearLayoutManager(this)
        // Paging is triggered by the nested scroll view's scroll changes, not by the
        // RecyclerView's own scrolling.
        nestedScrollView.setOnScrollChangeListener(loadMoreListener)

        changeAvatarImageView.setOnClickListener {
            ChatImageUploadOptionsFragment.newInstance()
                .show(supportFragmentManager, "ChatImageUploadOptionsFragment")
        }
        addParticipantsLabel.setOnClickListener {
            viewModel.onAddParticipantsClicked(networkEid, chatEid)
        }

        // Brings back the camera destination file, so a capture result that arrives after
        // recreation can still be found.
        savedInstanceState?.let { captureIntentHolder.restoreState(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureIntentHolder.saveState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat_settings, menu)
        // Exactly one of done or edit is visible. invalidateOptionsMenu in
        // updateEditViewsVisibility reruns this method when the mode flips.
        menu.findItem(R.id.done).isVisible = isInEditMode
        menu.findItem(R.id.edit).isVisible = !isInEditMode
        NetworkColorUtils.setMenuIconsTint(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            R.id.done -> {
                handleEndEditMode()
                true
            }
            R.id.edit -> {
                // The views do not switch here. The switch happens when the resulting state
                // reaches onChanged.
                viewModel.startEditMode()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onImageSourceSelected(option: ChatImageUploadOptionsFragment.ImageSelectionListener.Option) {
        when (option) {
            ChatImageUploadOptionsFragment.ImageSelectionListener.Option.CAMERA -> {
                // When this returns false, no capture starts here. onRequestPermissionsResult with
                // code 201 starts it instead.
                if (PermissionUtil.ensureCameraPermission(this)) {
                    val intent = captureIntentHolder.createCaptureIntent(this)
                    // 301: camera capture request
                    startActivityForResult(intent, 301)
                }
            }
            ChatImageUploadOptionsFragment.ImageSelectionListener.Option.GALLERY ->
                FileUtils.dispatchChooseImageIntentWithResult(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 201: camera permission request
        if (requestCode == 201) {
            // This checks the permission's current status rather than reading grantResults.
            if (PermissionUtil.hasCameraPermission(this)) {
                PermissionUtil.showMessagePermissionGranted()
                val intent = captureIntentHolder.createCaptureIntent(this)
                startActivityForResult(intent, 301)
            } else {
                PermissionUtil.showMessagePermissionDenied()
            }
        }
    }

    // Request codes: 171 image cropper, 301 camera capture, 403 gallery pick
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // On a cancelled or failed result, a cropper failure shows the non-image snackbar. A
        // cancelled capture clears the holder so its file is not picked up later. Other codes are
        // ignored.
        if (resultCode != RESULT_OK) {
            when (requestCode) {
                171 ->
                    this.makeSnackbar(R.string.ERROR_NON_IMAGE, Snackbar.LENGTH_SHORT).show()
                301 -> captureIntentHolder.clear()
            }
            return
        }

        when (requestCode) {
            // A gallery pick is sent to the cropper under code 171, so gallery and camera images
            // share one upload path.
            403 -> data?.data?.toString()?.let { uri ->
                val cropIntent = ImageCropperActivity.getStartIntentForChatImage(this, uri)
                startActivityForResult(cropIntent, 171)
            }
            // The camera wrote its photo to the holder's destination file, which is passed on as a
            // file URI for cropping.
            301 -> captureIntentHolder.destinationFile?.let { file ->
                val uri = Uri.fromFile(file).toString()
                uri?.let {
                    val cropIntent = ImageCropperActivity.getStartIntentForChatImage(this, it)
                    startActivityForResult(cropIntent, 171)
                }
            }
            // The cropped image URI, as a string, is handed to the view model for upload.
            171 -> data?.data?.toString()?.let { string ->
                viewModel.uploadChatAvatar(string, networkEid, chatEid)
            }
            REQUEST_SELECT_USERS -> {
                // A missing list becomes an empty one, and addParticipants is still called with
                // it.
                val participantsToAdd = data?.getStringArrayListExtra("SELECTED_USERS_EIDS")
                    ?: emptyList()
                viewModel.addParticipants(networkEid, chatEid, participantsToAdd)
                // Tells the caller that the chat changed.
                setResult(RESULT_OK)
            }
        }
    }

    override fun onChanged(state: ChatSettingsState?) {
        // Null states are ignored.
        if (state == null) return

        loadMoreListener.hasMore = state.hasMoreParticipants
        loadMoreListener.isLoading = state.isLoading

        GlideApp.with(this)
            .load(state.avatar)
            .centerCrop()
            .transform(CircleCrop())
            .into(avatarImageView)
        titleTextView.text = state.title
        participantsCountTextView.text = getString(R.string.MESSAGE_INFO_GROUP_HEADER_SUBTITLE, state.participantsCount)

        // The full participant list replaces the adapter items on every emission.
        adapter.setItems(state.participants)

        // Event fields are read with the state as key through their get operator. Each branch
        // below runs only when that returns non-null.
        state.error[state]?.let { error -> ErrorHandler.handleError(this, error) }
        state.navigateToUser[state]?.let { userId ->
            startActivity(UserActivity.getStartIntent(this, networkEid, userId))
        }
        // For an anonymized user, a toast is shown instead of opening a profile.
        state.blockNavigateToAnonymizedUser[state]?.let {
            Toast.makeText(this, R.string.CONVERSATION_DELETED_USER_BANNER, Toast.LENGTH_SHORT).show()
        }
        // The current participants' ids are passed to the picker as filteredIds.
        state.navigateToAddParticipants[state]?.let { existingParticipantsEids ->
            val addParticipantsIntent = SelectUsersActivity.newIntent(
                context = this,
                networkEid,
                filteredIds = existingParticipantsEids,
                title = getString(R.string.ADD_PARTICIPANTS),
                searchHint = getString(R.string.SEARCH_FOR_PARTICIPANTS)
            )
            startActivityForResult(addParticipantsIntent, REQUEST_SELECT_USERS)
        }

        // This runs last, after the data views are filled, so the edit views start from the
        // current title.
        updateEditViewsVisibility(state.isInEditMode)
    }

    /**
     * Handles three cases for the trimmed title. An empty title shows a dialog and stays in edit
     * mode. A title equal to the shown one, for example "  Team " against "Team", ends edit mode
     * without changes. Any other title is displayed at once, sent to the view model, and the
     * result is marked OK.
     */
    private fun handleEndEditMode() {
        val chatTitle = titleEditText.text.toString().trim()
        if (chatTitle.isEmpty()) {
            val dialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setMessage(R.string.ERROR_EMPTY_CONVERSATION_TITLE)
                .setPositiveButton(R.string.ALERTVIEW_BUTTON_OK, null)
                .create()
            dialog.show()
        } else if (chatTitle == titleTextView.text.toString()) {
            viewModel.endEditModeWithoutChanges()
        } else {
            titleTextView.text = chatTitle
            viewModel.endEditMode(networkEid, chatEid, chatTitle)
            setResult(RESULT_OK)
        }
    }

    private fun updateEditViewsVisibility(isInEditMode: Boolean) {
        // The change is computed before the field is overwritten.
        val visibilityChanged = (this.isInEditMode != isInEditMode)
        this.isInEditMode = isInEditMode

        // Returning early avoids resetting the edit text and keyboard on every state emission.
        if (!visibilityChanged) return

        invalidateOptionsMenu()
        if (!isInEditMode) {
            // The keyboard is hidden only when leaving edit mode.
            UiUtils.hideSoftKeyboard(this)
        }

        changeAvatarImageView.visible = isInEditMode
        titleTextView.visible = !isInEditMode
        titleEditText.visible = isInEditMode

        titleEditText.apply {
            if (isInEditMode) {
                // The field is prefilled with the current title and the cursor placed at its end.
                // For example, "Team" gives selection 4.
                setText(titleTextView.text)
                setSelection(titleTextView.text?.length ?: 0)
                UiUtils.showSoftKeyboard(this@ChatSettingsActivity, this)
            }
        }
    }
}
