package com.vallelix.ui.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.vallelix.ui.view.CroppingImageView
import com.vallelix.util.Logger
import com.vallelix.util.NetworkColorUtils
import java.io.File
import nl.vallelix.socrates.R

/**
 * Shows the image in a frame of the target's aspect ratio (square chat pictures, wide news covers),
 * aligned as the cropping view shows it (top, centred), and returns that part as a new file's Uri.
 */
class ImageCropperActivity : AppCompatActivity() {

    private var source: Bitmap? = null
    private val ratio by lazy { intent.getFloatExtra(RATIO, 1f) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = runCatching {
            contentResolver.openInputStream(Uri.parse(intent.getStringExtra(IMAGE_URI)))?.use(BitmapFactory::decodeStream)
        }.onFailure { Logger.reportWarning(TAG, "Image not readable", it) }.getOrNull()
        val image = source ?: return finishWith(null)
        val cropper = CroppingImageView(this).apply {
            id = R.id.imageCropper
            setImageBitmap(image)
        }
        val frame = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(cropper)
        }
        val toolbar = Toolbar(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(frame, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        setSupportActionBar(toolbar)
        NetworkColorUtils.updateToolbarAndStatusBarColors(this, toolbar)
        frame.post { cropper.layoutParams = FrameLayout.LayoutParams(frame.width, (frame.width / ratio).toInt(), Gravity.CENTER) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.imageCropper, Menu.NONE, R.string.menu_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.imageCropper) return super.onOptionsItemSelected(item)
        val image = source ?: return true
        val file = runCatching {
            File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg").also { file ->
                file.outputStream().use { crop(image).compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
            }
        }.onFailure { Logger.reportWarning(TAG, "Image not cropped", it) }.getOrNull()
        finishWith(file?.let(Uri::fromFile))
        return true
    }

    override fun onBackPressed() = finishWith(null)

    private fun crop(image: Bitmap): Bitmap {
        val width = minOf(image.width, (image.height * ratio).toInt())
        val height = minOf(image.height, (width / ratio).toInt())
        return Bitmap.createBitmap(image, (image.width - width) / 2, 0, width, height)
    }

    private fun finishWith(uri: Uri?) {
        setResult(if (uri != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, uri?.let { Intent().setData(it) })
        finish()
    }

    companion object {
        private val TAG = ImageCropperActivity::class.java.simpleName
        private const val IMAGE_URI = "IMAGE_URI"
        private const val RATIO = "RATIO"
        private const val NEWS_COVER_RATIO = 16f / 9f
        private const val QUALITY = 90

        @JvmStatic
        fun getStartIntentForChatImage(context: Context, uri: String): Intent = intent(context, uri, 1f)

        @JvmStatic
        fun getStartIntentForNewsCover(context: Context, imageUri: String): Intent = intent(context, imageUri, NEWS_COVER_RATIO)

        private fun intent(context: Context, uri: String, ratio: Float) =
            Intent(context, ImageCropperActivity::class.java).putExtra(IMAGE_URI, uri).putExtra(RATIO, ratio)
    }
}
