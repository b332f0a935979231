/*
 * Fetches the user once in onCreate and routes every later change through onSuccess, which fills
 * the title, subtitle, avatar and cover. Image changes run in three steps. A tap opens
 * ImageUploadOptionsFragment, and its choice starts the camera or gallery with a request code that
 * encodes both source and type. onActivityResult then decodes that code and hands a
 * LocalAttachment to the avatar or cover use case. Deleting the avatar skips the picker and
 * rereads the user afterwards.
 */
package com.vallelix.ui.activities.profile.user

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.vallelix.api.GlideApp
import com.vallelix.api.UserService
import com.vallelix.model.LocalAttachment
import com.vallelix.model.User
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.ui.activities.SimpleFragmentContainerActivity
import com.vallelix.ui.fragments.TimelineFragment
import com.vallelix.ui.fragments.options.ImageUploadOptionsFragment
import com.vallelix.ui.fragments.options.ImageUploadOptionsFragment.ImageSelectionListener
import com.vallelix.ui.fragments.options.ImageUploadOptionsFragment.SelectImageType
import com.vallelix.usecase.UpdateAvatarUseCase
import com.vallelix.usecase.UpdateCoverUseCase
import com.vallelix.util.FileUtils
import com.vallelix.util.PermissionUtil
import com.vallelix.util.SharedStorageUtils
import com.vallelix.util.helper.CaptureImageIntentHolder
import com.vallelix.util.unsafeLazy
import com.vallelix.error.ErrorHandler
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_fragment_container.*
import nl.vallelix.socrates.R

/**
 * A person's profile: cover, avatar, name and job title over the updates posted to them. On the own profile a tap
 * on the avatar or the cover offers a new picture (camera or gallery) or, for the avatar, deleting it.
 */
class UserActivity : SimpleFragmentContainerActivity(), ImageSelectionListener, UpdateAvatarUseCase.Listener {

    @Inject
    lateinit var userService: UserService

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var updateAvatarUseCase: UpdateAvatarUseCase

    @Inject
    lateinit var updateCoverUseCase: UpdateCoverUseCase

    /**
     * Read on first use; a start intent without USER_EID fails here.
     */
    private val userEid: String by unsafeLazy { requireNotNull(intent.getStringExtra(USER_EID)) }
    /**
     * Its state is restored in onCreate and saved in onSaveInstanceState; onActivityResult reads
     * destinationFile from it for camera results.
     */
    private val captureIntentHolder = CaptureImageIntentHolder()
    private lateinit var cover: ImageView
    private lateinit var avatar: ImageView

    override fun createPages() = listOf(Page(R.string.MENU_ITEM_TIMELINE) { TimelineFragment.getUserTimelineInstance(userEid) })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        captureIntentHolder.restoreState(savedInstanceState)
        // Inflated without attaching, then added at index 1 of the app bar.
        val header = layoutInflater.inflate(R.layout.view_profile_header, containerAppBar, false)
        containerAppBar.addView(header, 1)
        cover = header.findViewById(R.id.coverImageView)
        avatar = header.findViewById(R.id.avatarImageView)
        // The avatar and cover react to taps only when userEid matches the stored userEid.
        if (userEid == sharedStorageUtils.userEid) {
            avatar.setOnClickListener { showImageOptions(SelectImageType.PROFILE) }
            cover.setOnClickListener { showImageOptions(SelectImageType.COVER) }
        }
        userService.getUser(networkEid, userEid).showOnUi(::onSuccess)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureIntentHolder.saveState(outState)
    }

    private fun showImageOptions(type: SelectImageType) =
        ImageUploadOptionsFragment.newInstance(type).show(supportFragmentManager, ImageUploadOptionsFragment::class.java.simpleName)

    /** The request code carries the image type: base + ordinal. */
    override fun onImageSourceSelected(option: ImageSelectionListener.Option, selectImageType: SelectImageType?) {
        // A null type ends here for every option.
        val type = selectImageType ?: return
        when (option) {
            // The camera starts only when ensureCameraPermission returns true; otherwise nothing
            // is started here.
            ImageSelectionListener.Option.CAMERA -> if (PermissionUtil.ensureCameraPermission(this)) {
                startActivityForResult(captureIntentHolder.createCaptureIntent(this), REQUEST_CAMERA + type.ordinal)
            }
            ImageSelectionListener.Option.GALLERY -> FileUtils.dispatchChooseImageIntentWithResult(this, REQUEST_GALLERY + type.ordinal)
            // Read back through the repository, which stores the own user for the other screens.
            ImageSelectionListener.Option.DELETE -> userService.deleteAvatar(networkEid, userEid).toSingleDefault(Unit).showOnUi {
                userRepository.getUser(networkEid, userEid, TimeZone.getDefault().id, { onSuccess(it) }, { onFailure(it) })
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        // Example: a gallery pick for ordinal 1 gives 411. 411 % 10 is 1, so 411 - 1 is 410,
        // REQUEST_GALLERY matches and values()[1] gives the type back. This holds while
        // SelectImageType has at most ten values. A code matching neither base, a missing gallery
        // uri or no camera file returns before any upload.
        val uri = when (requestCode - requestCode % 10) {
            REQUEST_GALLERY -> data?.data
            REQUEST_CAMERA -> captureIntentHolder.destinationFile?.let(Uri::fromFile)
            else -> null
        } ?: return
        val attachment = LocalAttachment(uri.toString(), null)
        // Avatar results come back through this activity's own UpdateAvatarUseCase.Listener; the
        // cover use case gets an object forwarding to the same onSuccess and onFailure.
        if (SelectImageType.values()[requestCode % 10] == SelectImageType.PROFILE) {
            updateAvatarUseCase.updateUserAvatar(networkEid, attachment, this)
        } else {
            updateCoverUseCase.updateCover(networkEid, attachment, object : UpdateCoverUseCase.Listener {
                override fun onFailure(error: Throwable) = this@UserActivity.onFailure(error)
                override fun onSuccess(user: User) = this@UserActivity.onSuccess(user)
            })
        }
    }

    /**
     * Shared by the first fetch, the reread after deleting and both picture updates, so any of
     * them refreshes the whole header.
     */
    override fun onSuccess(user: User) {
        title = user.fullName
        setSubtitle(user.jobTitle)
        // The avatar is cropped to a circle, with the placeholder shown until it loads.
        GlideApp.with(this).load(user.avatarThumbnailUrl).placeholder(R.drawable.icons_user_avatar_placeholder).circleCrop().into(avatar)
        GlideApp.with(this).load(user.headerBackgroundUrl).into(cover)
    }

    override fun onFailure(error: Throwable) = ErrorHandler.handleError(this, error)

    companion object {
        private const val USER_EID = "USER_EID"
        // Base request codes; the image type's ordinal is added to each, so they must stay at
        // least ten apart.
        private const val REQUEST_GALLERY = 410
        private const val REQUEST_CAMERA = 420

        @JvmStatic
        fun getStartIntent(context: Context?, networkEid: String, userEid: String): Intent =
            Intent(context, UserActivity::class.java).putExtra(NETWORK_EID, networkEid).putExtra(USER_EID, userEid)
    }
}
