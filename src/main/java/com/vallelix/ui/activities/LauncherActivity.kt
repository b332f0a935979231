package com.vallelix.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vallelix.util.SharedStorageUtils
import dagger.android.AndroidInjection
import javax.inject.Inject

/**
 * The entry point, also after logout: without a session to sign-in, without a chosen network to
 * the network list, else to the main screen. It shows nothing itself.
 */
class LauncherActivity : Activity() {

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        startActivity(
            when {
                !sharedStorageUtils.isRefreshTokenValid -> Intent(this, SamlLoginActivity::class.java)
                sharedStorageUtils.networkEid == null -> SelectNetworkActivity.getStartIntent(this, true)
                else -> MainActivity.getStartIntent(this)
            }
        )
        finish()
    }
}
