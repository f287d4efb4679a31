/*
 * Declares the REST calls for sign-in, notifications, listing photos, videos, virtual tours, audio
 * and push settings as a Retrofit interface, and Retrofit builds its implementation. Each method
 * returns an RxJava Single or Completable that sends its request when subscribed. Path values fill
 * the braces in the route and Query values are appended to the URL. Field values are form-encoded,
 * and Body objects are serialized by the configured converter. Completable methods expose no
 * response body, so callers learn only success or failure.
 */
package com.melrerex.media_uploader.data

import com.melrerex.media_uploader.data.model.CreateVirtualTourResponse
import com.melrerex.media_uploader.data.model.EditLinkResponse
import com.melrerex.media_uploader.data.model.HarResponse
import com.melrerex.media_uploader.data.model.ListingContainer
import com.melrerex.media_uploader.data.model.ListingMediaDetailsContainer
import com.melrerex.media_uploader.data.model.ListingVirtualTourPhotosContainer
import com.melrerex.media_uploader.data.model.MatrixResponse
import com.melrerex.media_uploader.data.model.NotificationsContainer
import com.melrerex.media_uploader.data.model.PublishVirtualTourResponse
import com.melrerex.media_uploader.data.model.UserContainer
import com.melrerex.media_uploader.data.model.VirtualTourLinksContainer
import com.melrerex.media_uploader.data.model.VirtualTourRoomNamesContainer
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface HarService {
    @GET("/user")
    fun signIn(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("usertype") usertype: String
    ): Single<UserContainer>

    /**
     * The route already carries a fixed usertype query value, so only the user name is filled in.
     */
    @POST("/user/resetpassword/{user_name}?usertype=m")
    fun resetPassword(@Path("user_name") username: String): Single<HarResponse>

    /**
     * Both values are nullable, and Retrofit leaves out a query parameter whose value is null.
     * Passing null for start or size therefore sends no such parameter.
     */
    @GET("/notification")
    fun getNotifications(
        @Query("start") start: Int?,
        @Query("size") size: Int?
    ): Single<NotificationsContainer>

    @POST("/notification/{id}")
    fun markNotificationAsRead(@Path("id") id: Int): Completable

    @DELETE("/notification")
    fun deleteAllNotifications(): Completable

    @DELETE("/notification/{id}")
    fun deleteNotification(@Path("id") id: Int): Completable

    @GET("/media/mylistings")
    fun listings(): Single<List<ListingContainer>>

    @GET("/media/detail/{mls_num}")
    fun listingMediaDetails(
        @Path("mls_num") mlsNumber: String,
        @Query("status") status: String?
    ): Single<ListingMediaDetailsContainer>

    /**
     * photos is typed Any, so any object the converter can serialize may be sent as the request
     * body.
     */
    @POST("/media/photo/{mls_num}")
    fun savePhotosChanges(
        @Path("mls_num") mlsNumber: String,
        @Query("status") status: String?,
        @Body photos: Any
    ): Single<MatrixResponse>

    @POST("/media/3d/{tour_id}/photos")
    fun saveVirtualTourPhotosChanges(
        @Path("tour_id") tourId: Long,
        @Body photos: Any
    ): Single<HarResponse>

    @GET("/media/3d/{tour_id}/tourid")
    fun getVirtualTourPhotos(
        @Path("tour_id") tourId: Long
    ): Single<ListingVirtualTourPhotosContainer>

    @PUT("/media/3d/{tour_id}/{mls_num}")
    fun publishVirtualTour(
        @Path("tour_id") tourId: Long,
        @Path("mls_num") mlsNumber: String
    ): Single<PublishVirtualTourResponse>

    @DELETE("/media/3d/{tour_id}")
    fun deleteVirtualTour(
        @Path("tour_id") tourId: Long
    ): Completable

    /**
     * Wrapped in Response, so the caller can read the status code and headers as well as the
     * parsed body. A non-2xx reply arrives as a value rather than as an error of the Single.
     */
    @POST("/media/3d")
    fun createVirtualTour(
        @Body photos: Any
    ): Single<Response<CreateVirtualTourResponse>>

    @POST("/media/video/{mls_num}")
    fun approveVideo(
        @Path("mls_num") mlsNumber: String
    ): Single<HarResponse>

    @DELETE("/media/video/{mls_num}")
    fun rejectVideo(
        @Path("mls_num") mlsNumber: String
    ): Single<HarResponse>

    /**
     * videos is sent as a single form field. templateId fills the second path segment and is 1
     * when a Kotlin caller omits it.
     */
    @FormUrlEncoded
    @POST("/media/processvideo/{mls_num}/{template_id}")
    fun createVideoTour(
        @Path("mls_num") mlsNumber: String,
        @Field("videos") videos: String,
        @Path("template_id") templateId: Int = 1
    ): Single<HarResponse>

    @DELETE("/media/delete/video/{mls_num}")
    fun deleteVideo(
        @Path("mls_num") mlsNumber: String
    ): Single<HarResponse>

    @GET("/media/matrix_links/{mls_num}")
    fun getVirtualTourLinks(
        @Path("mls_num") mlsNumber: String
    ): Single<VirtualTourLinksContainer>

    /**
     * Each entry of the map is sent as its own form field.
     */
    @FormUrlEncoded
    @POST("/media/matrix_links/{mls_num}")
    fun updateVirtualTourLink(
        @Path("mls_num") mlsNumber: String,
        @FieldMap fields: Map<String, String>
    ): Single<HarResponse>

    @HTTP(method = "DELETE", path = "/media/matrix_links/{mls_num}", hasBody = true)
    fun deleteVirtualTourLink(
        @Path("mls_num") mlsNumber: String,
        @Body link: Any
    ): Single<HarResponse>

    @GET("/media/3d/roomlist")
    fun getVirtualTourRoomNames(): Single<VirtualTourRoomNamesContainer>

    /**
     * media_type picks the route segment. MediaRepository.uploadAudio calls this with "audio",
     * sending the uploaded file's URL and duration as form fields.
     */
    @FormUrlEncoded
    @POST("/media/{media_type}/{mls_num}")
    fun addMedia(
        @Path("media_type") mediaType: String,
        @Path("mls_num") mlsNumber: String,
        @Field("url") url: String,
        @Field("duration") duration: Float
    ): Completable

    /**
     * Counterpart of addMedia. MediaRepository.deleteAudio calls it with "audio" before it removes
     * the local file, the cache entry and the S3 object.
     */
    @DELETE("/media/{media_type}/{mls_num}")
    fun deleteMedia(
        @Path("media_type") mediaType: String,
        @Path("mls_num") mlsNumber: String
    ): Completable

    /**
     * The token is placed in the URL path, and Retrofit percent-encodes path values by default.
     */
    @POST("/setting/push/{user_id}/{token}")
    fun addPushToken(
        @Path("user_id") userId: Int,
        @Path("token") token: String
    ): Single<HarResponse>

    @HTTP(method = "DELETE", path = "/setting/push/{user_id}", hasBody = true)
    fun removePushToken(@Path("user_id") userId: Int): Single<HarResponse>

    @GET("/editlink/{member_number}")
    fun getListingsEditLink(
        @Path("member_number") memberNumber: Int
    ): Single<EditLinkResponse>
}
