package com.vallelix.usecase

import com.vallelix.Environment
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Single
import java.net.URI
import javax.inject.Inject

class CheckIsInternalUrlUseCase @Inject constructor(private val environment: Environment, private val dbHandler: IDBHandler) {
    /**
     * A missing network fails the Single with IllegalStateException, while a URL with no host,
     * such as a relative path, yields false instead.
     */
    fun execute(url: String, networkEid: String) = Single.fromCallable {
        val network = dbHandler.getNetwork(networkEid)
            ?: error("No network with eid: $networkEid")

        val networkDomain = network.subdomain + ".company.example"
        val networkBaseUrlDomain = removeWww(network.baseUrl.host)
        val backendUrlDomain = removeWww(environment.apiBaseUrl.host)
        val host = URI.create(url).host?.let { removeWww(it) } ?: return@fromCallable false

        networkDomain == host || networkBaseUrlDomain == host || backendUrlDomain == host
    }

    private fun removeWww(host: String): String =
        if (host.startsWith("www.", ignoreCase = true)) host.substring(4) else host

    private val String.host: String
        get() = URI.create(this).host
}
