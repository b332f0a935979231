package com.vallelix.api.interceptor

import com.vallelix.api.error.ApiError
import com.vallelix.api.typeadapter.ErrorCodeTypeAdapter
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import javax.inject.Inject

/**
 * Turns failures into ApiError: no connection into NO_CONNECTION, an unsuccessful response into
 * the code of its error body {"code": "not_found", "message": "..."}, else the code of its status.
 */
class ResponseInterceptor @Inject constructor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = try {
            chain.proceed(chain.request())
        } catch (e: ApiError) {
            throw e
        } catch (e: IOException) {
            throw ApiError(ApiError.Code.NO_CONNECTION, e.message ?: "No connection", e)
        }
        if (response.isSuccessful) return response

        val body = response.use { it.body?.string().orEmpty() }
        val json = try {
            JSONObject(body)
        } catch (e: JSONException) {
            null
        }
        val code = json?.optString("code")?.takeIf { it.isNotEmpty() }?.let(ErrorCodeTypeAdapter::parse)
            ?: ApiError.Code.fromStatus(response.code)
        val message = json?.optString("message")?.takeIf { it.isNotEmpty() } ?: "HTTP ${response.code} ${response.request.url.encodedPath}"
        throw ApiError(code, message)
    }
}
