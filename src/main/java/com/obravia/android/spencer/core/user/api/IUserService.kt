/*
 * Retrofit calls on the users API for the profile form, the user record and the profile picture.
 * Every call sends the caller's API name in the Api-Name header.
 */
package com.obravia.android.spencer.core.user.api

import com.obravia.android.spencer.core.user.data.SpencerUser

import io.reactivex.Observable

import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Url

/** Retrofit service for the users API. */
interface IUserService {

    @GET("api/users/{uuid}/profile-form")
    fun getProfileForm(@Path("uuid") uuid: String?, @Header(API_NAME) apiName: String): Observable<ProfileFormResponse>

    /**
     * A null uuid makes Retrofit throw when the call is built, before any request goes out.
     */
    @GET("api/users/{uuid}")
    fun getUserInfo(@Path("uuid") uuid: String?, @Header(API_NAME) apiName: String): Observable<SpencerUser>

    /**
     * Takes a complete url, such as a link from another response, instead of building one from a
     * uuid.
     */
    @GET
    fun getUserInfoForUrl(@Url url: String, @Header(API_NAME) apiName: String): Observable<SpencerUser>

    /**
     * The picture goes as a raw RequestBody; wrapping it in a ProgressRequestBody reports upload
     * progress.
     */
    @PUT("api/users/{uuid}/profile-picture")
    fun updateProfilePic(@Path("uuid") uuid: String, @Body body: RequestBody, @Header(API_NAME) apiName: String): Observable<SpencerUser>

    /**
     * Response<Void>: the result has no body, only a status.
     */
    @DELETE("api/users/{uuid}/profile-picture")
    fun deleteProfilePic(@Path("uuid") uuid: String?, @Header(API_NAME) apiName: String): Observable<Response<Void>>

    companion object {
        const val API_NAME = "Api-Name"
    }
}
