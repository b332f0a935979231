/*
 * Broadcast receiver that reacts only to time zone changes by passing the stored network eid to
 * TimezoneUseCase, which sets the time zone.
 */
package com.vallelix.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.vallelix.usecase.TimezoneUseCase
import com.vallelix.util.SharedStorageUtils

import dagger.android.AndroidInjection

import javax.inject.Inject

class LocaleChangeReceiver : BroadcastReceiver() {

    @Inject
    lateinit var sharedStorageUtils: SharedStorageUtils

    @Inject
    lateinit var timezoneUseCase: TimezoneUseCase

    override fun onReceive(context: Context, intent: Intent?) {
        // Fields are injected on each broadcast, before they are read.
        AndroidInjection.inject(this, context)

        if (intent?.action == Intent.ACTION_TIMEZONE_CHANGED) {
            // A missing or blank eid skips the update.
            sharedStorageUtils.getNetworkEid()?.takeIf { it.isNotBlank() }?.let {
                timezoneUseCase.setTimeZone(it)
            }
        }
    }
}
