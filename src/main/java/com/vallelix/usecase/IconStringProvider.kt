/*
 * Exposes four string resources as properties. Each getter calls context.getString on every access
 * instead of storing the value.
 */
package com.vallelix.usecase

import android.content.Context
import nl.vallelix.socrates.R
import javax.inject.Inject

class IconStringProvider @Inject constructor(val context: Context) {

    val globe: String
        get() = context.getString(R.string.fa_globe)

    val building: String
        get() = context.getString(R.string.fa_building)

    val sitemap: String
        get() = context.getString(R.string.fa_sitemap)

    val users: String
        get() = context.getString(R.string.fa_users)
}
