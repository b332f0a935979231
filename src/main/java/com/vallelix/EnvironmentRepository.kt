/*
 * Builds a new Environment from SharedPreferences on every call, filling each missing key with a
 * default. Nothing is cached, so a changed setting is seen on the next call.
 */
package com.vallelix

import android.content.SharedPreferences

/** Reads the environment from the "VallelixSharedPreferences" file. */
class EnvironmentRepository(private val sharedPreferences: SharedPreferences) {

    fun provideEnvironment(): Environment = with(sharedPreferences) {
        val name = getString(KEY_ENVIRONMENT, null) ?: DEFAULT_ENVIRONMENT
        // The stored name is compared case-insensitively with the Type constants. An unknown name
        // still gives LOCAL, while `name` keeps the stored text.
        Environment(
            name = name,
            type = Environment.Type.values().find { it.name.equals(name, ignoreCase = true) } ?: Environment.Type.LOCAL,
            host = getString(KEY_HOST, null) ?: DEFAULT_HOST,
            port = getInt(KEY_PORT, DEFAULT_PORT),
            emitterPort = getInt(KEY_EMITTER_PORT, DEFAULT_EMITTER_PORT),
            whiteLabelAppId = getString(KEY_WHITE_LABEL_APP_ID, null).orEmpty(),
            isDevelopmentBuild = getBoolean(KEY_DEVELOPMENT_BUILD, true),
        )
    }

    /**
     * The keys are public so other code can write the same settings this class reads; the defaults
     * stay private.
     */
    companion object {
        const val KEY_ENVIRONMENT = "environment"
        const val KEY_HOST = "backend_host"
        const val KEY_PORT = "backend_port"
        const val KEY_EMITTER_PORT = "emitter_port"
        const val KEY_WHITE_LABEL_APP_ID = "white_label_app_id"
        const val KEY_DEVELOPMENT_BUILD = "development_build"
        private const val DEFAULT_ENVIRONMENT = "local"
        private const val DEFAULT_HOST = "localhost"
        private const val DEFAULT_PORT = 8480
        private const val DEFAULT_EMITTER_PORT = 8481
    }
}
