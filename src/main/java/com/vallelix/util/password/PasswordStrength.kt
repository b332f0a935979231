package com.vallelix.util.password

/** Judges a new password by its [PasswordScorer] score: below half the scale it is too weak. */
object PasswordStrength {
    private const val MIN_SCORE = 50

    /** The scorer needs at least three characters; shorter passwords are weak. */
    fun isWeak(password: String) = password.length < 3 || PasswordScorer().score(password) < MIN_SCORE
}
