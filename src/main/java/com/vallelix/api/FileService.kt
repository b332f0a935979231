/*
 * Declares a Retrofit multipart upload of one file to a network.
 */
package com.vallelix.api

import com.vallelix.model.FileUploadResponse
import io.reactivex.rxjava3.core.Single
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** Uploads; type is one of image, file, video, icon, avatar, news_header_background. */
interface FileService {

    /**
     * Sends two parts, the text part "type" and the file itself. The caller builds both the
     * RequestBody and the MultipartBody.Part.
     */
    @Multipart
    @POST("networks/{network_eid}/files/")
    fun uploadFile(
        @Path("network_eid") networkEid: String,
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part
    ): Single<FileUploadResponse>
}
