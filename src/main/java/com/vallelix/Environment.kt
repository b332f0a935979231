package com.vallelix

/**
 * The backend the app talks to. There is one environment, LOCAL: the backend replacement on
 * the host named in the settings (see EnvironmentRepository).
 */
class Environment(
    val name: String,
    val type: Type,
    val host: String,
    val port: Int,
    val emitterPort: Int,
    val whiteLabelAppId: String,
    val isDevelopmentBuild: Boolean,
) {
    val apiBaseUrl: String = "http://$host:$port/api/"
    val authBaseUrl: String = "http://$host:$port/auth/"
    val emitterUrl: String = "http://$host:$emitterPort"

    enum class Type { LOCAL }
}
