/*
 * Plays the HLS address if one is given, else the plain url, in a VideoView centred on a black
 * frame with standard media controls; with neither address it shows a message and closes. The
 * playback position is saved on recreation and sought to before playback starts again.
 */
package com.vallelix.ui.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import nl.vallelix.socrates.R

/** Plays a video over the full screen, preferring its streaming (HLS) address. */
class VideoActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The url is tried only when the HLS extra is absent; a present but blank HLS extra
        // reaches the blank check and ends the activity.
        val source = intent.getStringExtra(HLS) ?: intent.getStringExtra(URL)
        if (source.isNullOrBlank()) {
            Toast.makeText(this, R.string.video_unavailable, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        videoView = VideoView(this)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(videoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
        videoView.setVideoURI(Uri.parse(source))
        videoView.setOnErrorListener { _, _, _ ->
            Toast.makeText(this, R.string.video_unavailable, Toast.LENGTH_LONG).show()
            // Returning true marks the error as handled, so VideoView adds no dialog of its own.
            true
        }
        videoView.seekTo(savedInstanceState?.getInt(POSITION) ?: 0)
        videoView.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // videoView is set only when a source was found, so this check keeps an early finish from
        // throwing here.
        if (::videoView.isInitialized) outState.putInt(POSITION, videoView.currentPosition)
    }

    companion object {
        private const val HLS = "HLS"
        private const val URL = "URL"
        private const val NAME = "NAME"
        private const val POSITION = "POSITION"

        @JvmStatic
        fun getStartIntent(context: Context?, hls: String?, url: String?, name: String?): Intent =
            Intent(context, VideoActivity::class.java).putExtra(HLS, hls).putExtra(URL, url).putExtra(NAME, name)
    }
}
