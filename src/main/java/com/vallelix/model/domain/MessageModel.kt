/*
 * Defines the contract that every message-like model shares: an id, a category and a raw
 * permissions string. It also holds enums that give names to the category and permission values.
 */
package com.vallelix.model.domain

interface MessageModel {
    val eid: String
    val type: Type
    val permissions: String

    enum class Type(val type: String) {
        EVENT("event"),
        UPDATE("update"),
        POLL("poll"),
        APP_UPDATE("app_update"),
        NEWS("news"),
        COMMENT("comment"),
        PRIVATE("private"),
        TASK("task"),
        BROADCAST("broadcast"),
        UNKNOWN("unknown");

        companion object {
            /**
             * Matches the raw string exactly, case included, so any unrecognised value becomes
             * UNKNOWN instead of throwing.
             */
            fun fromLegacy(type: String): Type {
                return values().find { it.type == type } ?: UNKNOWN
            }
        }
    }

    enum class MessagePermission(val permission: String) {
        DELETE("delete"),
        EDIT("edit"),
        LIKE("like"),
        CANCEL("cancel"),
        REINSTATE("reinstate"),

        // Polls
        LOCK("delete"),
        END_POLL("delete"),
        VOTE_POLL("vote"),

        //Events
        CANCEL_EVENT("cancel"),
        REINSATE_EVENT("reinstate")

    }
}
