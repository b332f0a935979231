package com.vallelix.service

/** A user's presence; lastOnline is the server's time text. */
sealed class Status {
    object Online : Status()
    data class Idle(val lastOnline: String?) : Status()
    data class Offline(val lastOnline: String?) : Status()
    object Unknown : Status()
}
