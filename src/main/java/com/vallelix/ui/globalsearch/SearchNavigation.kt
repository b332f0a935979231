/*
 * The destinations a search row can open, one case per kind of screen; SearchNavigationHandler
 * maps each case to an intent. Content cases hold an eid, media cases hold nullable urls, Feedback
 * holds an external URL, and AllResults holds a category and the query.
 */
package com.vallelix.ui.globalsearch

import java.net.URL

/** Where a search result or row leads. */
sealed class SearchNavigation {
    data class User(val eid: String) : SearchNavigation()
    data class Update(val eid: String) : SearchNavigation()
    data class Conversation(val eid: String) : SearchNavigation()
    data class News(val eid: String) : SearchNavigation()
    data class Event(val eid: String) : SearchNavigation()
    data class Poll(val eid: String) : SearchNavigation()
    data class Group(val eid: String) : SearchNavigation()
    data class Image(val url: String?, val alt: String?) : SearchNavigation()
    data class Video(val hlsUrl: String?, val videoUrl: String?, val alt: String?) : SearchNavigation()
    data class Feedback(val url: URL) : SearchNavigation()
    data class AllResults(val type: SearchItemUiModel.SearchItemType, val query: String) : SearchNavigation()
}
