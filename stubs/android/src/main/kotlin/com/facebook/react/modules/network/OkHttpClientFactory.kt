// Stand-in for React Native's OkHttpClientFactory (served only as native builds that can't load on the JVM).
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
    fun createNewNetworkModuleClient(): OkHttpClient
}
