/*
 * The two requests the announcement view model posts: subscribe, and dismiss the shown
 * announcement.
 */
package com.vallelix.viewmodel.platformannouncement

sealed class PlatformAnnouncementsAction {
    object Subscribe : PlatformAnnouncementsAction()
    object DismissAnnouncement : PlatformAnnouncementsAction()
}
