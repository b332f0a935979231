package com.vallelix.storage.repository

/**
 * Indexes are matched by equality. The objects are singletons, and Message compares by messageEid,
 * so a Message trigger reaches only observers of that eid. Global reaches all observers.
 */
sealed class DBUpdateTriggerIndex {
    /**
     * Unspecific update trigger. Any trigger notifies everyone [observe]ing [DBUpdateTrigger]
     */
    object Global : DBUpdateTriggerIndex()

    /**
     * Current user profile has changed
     */
    object User : DBUpdateTriggerIndex()

    /**
     * User's list of groups has changed
     */
    object Groups : DBUpdateTriggerIndex()

    /**
     * User's networks have changed
     */
    object Network : DBUpdateTriggerIndex()

    /**
     * Platform announcements has changed
     */
    object PlatformAnnouncement : DBUpdateTriggerIndex()

    /**
     * Network menu needs to be refreshed
     */
    object Menu : DBUpdateTriggerIndex()

    /**
     * Tasks list has changed
     */
    object Tasks : DBUpdateTriggerIndex()

    /**
     * Message's attachments / reactions / etc / has changed
     */
    data class Message(val messageEid : String) : DBUpdateTriggerIndex()
}
