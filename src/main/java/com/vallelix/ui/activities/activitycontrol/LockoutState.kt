package com.vallelix.ui.activities.activitycontrol

/** What decides the lockout: the statement accepted in this session, today's usage, and a push that opened a screen. */
data class LockoutState(
    val isStatementAccepted: Boolean = false,
    val dailyUsageOver: Boolean = false,
    val pushState: PushState = PushState.INACTIVE,
) {
    enum class PushState {
        /** No push flow is going on. */
        INACTIVE,

        /** A push just opened a screen; the lockout must come over it. */
        ACTIVE,

        /** No activity of the app is started; the lockout waits until one is. */
        BACKGROUND,
    }
}
