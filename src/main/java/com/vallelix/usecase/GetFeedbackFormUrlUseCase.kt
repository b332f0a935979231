/*
 * Builds the link to a feedback form for whoever is using the app. It reads the first active
 * network and the first present active user, then turns the form token and both eids into an HTTPS
 * URL. The URL-building step is split into its own method so it can be called with plain strings.
 */
package com.vallelix.usecase

import com.gojuno.koptional.rxjava3.filterSome
import com.vallelix.storage.repository.UserRepository
import com.vallelix.storage.repository.network.NetworkRepositoryRx
import io.reactivex.rxjava3.core.Single
import java.net.URL
import okhttp3.HttpUrl
import javax.inject.Inject

/**
 * This fixed value is sent as the appversion query parameter; it is not read from the running
 * build.
 */
private const val DEFAULT_APP_VERSION = "8.8.12"

class GetFeedbackFormUrlUseCase @Inject constructor(
    private val networkRepositoryRx: NetworkRepositoryRx,
    private val userRepository: UserRepository
) {

    /**
     * Each source is limited to its first item. Empty user options are skipped by filterSome, so
     * the Single waits for a real user. If either stream ends before giving a usable item,
     * firstOrError makes the Single fail.
     */
    fun execute(typeformToken: String): Single<URL> {
        return networkRepositoryRx
            .observeActiveNetwork()
            .firstOrError()
            .flatMap { networkModel ->
                userRepository
                    .observeActiveUser()
                    .filterSome()
                    .firstOrError()
                    .map { user ->
                        buildFeedbackUrl(
                            typeformToken = typeformToken,
                            networkEid = networkModel.eid,
                            userEid = user.eid
                        )
                    }
            }
    }

    /**
     * HttpUrl.Builder percent-encodes the token segment and every query value. The user agent
     * comes from the http.agent system property, which returns null if that property is unset.
     */
    internal fun buildFeedbackUrl(
        typeformToken: String,
        networkEid: String,
        userEid: String
    ): URL =
        HttpUrl.Builder()
            .scheme("https")
            .host("app-feedback.typeform.example")
            .addPathSegment("to")
            .addPathSegment(typeformToken)
            .addQueryParameter("networkeid", networkEid)
            .addQueryParameter("usereid", userEid)
            .addQueryParameter("appversion", DEFAULT_APP_VERSION)
            .addQueryParameter("useragent", System.getProperty("http.agent"))
            .build()
            .toUrl()
}
