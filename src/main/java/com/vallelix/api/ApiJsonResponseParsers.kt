package com.vallelix.api

import android.view.View
import com.vallelix.model.AppEntry
import com.vallelix.model.Application
import com.vallelix.model.domain.LegacyMainMenuAppEntry
import com.vallelix.model.findEntryWithPosition
import com.vallelix.model.findName
import java.util.Locale

/** Turns the apps of a network into the entries the app opens. */
object ApiJsonResponseParsers {

    private const val MAIN_POSITION = "main"

    /** The "main" entry; unless mainOnly, else the first entry with a url. */
    fun getBestAppEntry(entries: List<Application.Entry>, mainOnly: Boolean): Application.Entry? =
        entries.find { it.position == MAIN_POSITION }
            ?: if (mainOnly) null else entries.firstOrNull { !it.url.isNullOrEmpty() || !it.androidPackage.isNullOrEmpty() }

    /**
     * An entry with an Android package opens that app (its url is the fallback), an external entry
     * opens its url in the browser, any other opens inside the app's web view.
     */
    fun getAppEntry(entry: Application.Entry, eid: String): AppEntry = when {
        !entry.androidPackage.isNullOrEmpty() ->
            AppEntry(AppEntry.AppType.EXTERNAL_ANDROID, eid, entry.androidPackage, entry.url)
        entry.external -> AppEntry(AppEntry.AppType.EXTERNAL_WEB, eid, entry.url.orEmpty())
        else -> AppEntry(AppEntry.AppType.INTERNAL_WEB, eid, entry.url.orEmpty())
    }

    /** The main-menu entry of each app that has a "main" entry, with the app it came from. */
    fun makeMainMenuAppEntries(apps: List<Application>?): List<Pair<Application, LegacyMainMenuAppEntry>> {
        val localeTag = Locale.getDefault().toLanguageTag()
        return apps.orEmpty().mapNotNull { app ->
            val entry = app.findEntryWithPosition(MAIN_POSITION) ?: return@mapNotNull null
            app to LegacyMainMenuAppEntry(
                name = app.findName(localeTag) ?: app.localName.orEmpty(),
                icon = entry.iconThumbnailUrl ?: app.iconThumbnailUrl,
                uiId = View.generateViewId(),
                appEntry = getAppEntry(entry, app.eid),
            )
        }
    }
}
