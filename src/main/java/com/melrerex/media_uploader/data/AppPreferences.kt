/*
 * Stores the signed-in user, the registered cameras, cached room names, the selected camera and
 * three show-once flags in SharedPreferences through RxSharedPreferences. Each private accessor
 * builds a new Preference handle on every call, so nothing but the Rx wrapper is held between
 * calls. Object values are converted to and from JSON by an adapter built from the injected Gson.
 * Getters read the current value, setters write or delete it, and the observe methods expose the
 * camera and room-name values as streams that emit again after later writes through the same
 * wrapper.
 */
package com.melrerex.media_uploader.data

import android.content.SharedPreferences
import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melrerex.media_uploader.data.model.Cached
import com.melrerex.media_uploader.data.model.User
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamera
import io.reactivex.Observable

class AppPreferences(
    sharedPreferences: SharedPreferences,
    private val gson: Gson
) {

    /**
     * Every Preference handle is created from this one wrapper, so writes made through setters
     * reach the Observables returned by the observe methods.
     */
    private var rxPreferences: RxSharedPreferences = RxSharedPreferences.create(sharedPreferences)

    private fun getUserPreference(): Preference<User> {
        return rxPreferences.getObject(
            "USER",
            User.EMPTY,
            GsonPreferenceAdapter(gson, User::class.java)
        )
    }

    /**
     * The generic TypeToken keeps the element type RegisteredCamera when the JSON list is read
     * back. An empty list is returned while nothing is stored.
     */
    private fun registeredCamerasPreference(): Preference<List<RegisteredCamera>> {
        return rxPreferences.getObject(
            "REGISTERED_CAMERAS_2",
            listOf(),
            GsonPreferenceAdapter(gson, object : TypeToken<List<RegisteredCamera>>() {}.type)
        )
    }

    /**
     * Room names are wrapped in Cached, so readers can check with isExpired how old the list is.
     */
    private fun roomNamesPreference(): Preference<Cached<List<String>>> {
        return rxPreferences.getObject(
            "ROOM_NAMES",
            Cached(listOf()),
            GsonPreferenceAdapter(gson, object : TypeToken<Cached<List<String>>>() {}.type)
        )
    }

    private fun selectedCameraPreference(): Preference<String> {
        return rxPreferences.getString("SELECTED_CAMERA")
    }

    private fun showCameraIntroPreference(): Preference<Boolean> {
        return rxPreferences.getBoolean("SHOW_CAMERA_INTRO_PREFERENCE", true)
    }

    private fun showPhotoDeletingTipDialogPreference(): Preference<Boolean> {
        return rxPreferences.getBoolean("SHOW_PHOTO_DELETING_TIP_DIALOG", true)
    }

    private fun showPhotoReorderingTipDialogPreference(): Preference<Boolean> {
        return rxPreferences.getBoolean("SHOW_PHOTO_REORDERING_TIP_DIALOG", true)
    }

    /**
     * Falls back to User.EMPTY when nothing is stored, including after setUser(null) has deleted
     * the key.
     */
    val user: User get() = getUserPreference().get()!!

    fun setUser(user: User?) {
        if (user == null) {
            getUserPreference().delete()
        } else {
            getUserPreference().set(user)
        }
    }

    fun getRegisteredCameras(): List<RegisteredCamera> = registeredCamerasPreference().get()!!

    fun observeRegisteredCameras(): Observable<List<RegisteredCamera>> = registeredCamerasPreference().asObservable()

    fun observeRoomNames(): Observable<Cached<List<String>>> = roomNamesPreference().asObservable()

    /**
     * Reads the list, then writes a new list with the camera appended. Duplicates are detected by
     * serialNumber only: if the list already holds serial "A", adding another camera with serial
     * "A" leaves the stored list unchanged.
     */
    fun addRegisteredCamera(registeredCamera: RegisteredCamera) {
        val registeredCameras = getRegisteredCameras()
        if (!registeredCameras.map { it.serialNumber }.contains(registeredCamera.serialNumber)) {
            registeredCamerasPreference().set(registeredCameras + registeredCamera)
        }
    }

    /**
     * Wraps the names in a new Cached, which stamps them with the current time.
     */
    fun setRoomNames(roomNames: List<String>) {
        roomNamesPreference().set(Cached(roomNames))
    }

    /**
     * Kotlin's list minus drops the first element equal to the argument by equals(), not by
     * serialNumber. When no element matches, the same list is written back.
     */
    fun removeRegisteredCamera(registeredCamera: RegisteredCamera) {
        registeredCamerasPreference().set(getRegisteredCameras() - registeredCamera)
    }

    fun getSelectedCamera(): String? = selectedCameraPreference().get()

    /**
     * A null value deletes the key instead of storing null.
     */
    fun setSelectedCamera(selectedCamera: String?) {
        if (selectedCamera != null) {
            selectedCameraPreference().set(selectedCamera)
        } else {
            selectedCameraPreference().delete()
        }
    }

    /**
     * Defaults to true until setShowCameraIntro stores a value; the two tip-dialog flags below
     * default to true in the same way.
     */
    fun isShowCameraIntro() = showCameraIntroPreference().get()!!

    fun setShowCameraIntro(showIntro: Boolean) {
        showCameraIntroPreference().set(showIntro)
    }

    fun isShowPhotoDeletingTipDialog(): Boolean = showPhotoDeletingTipDialogPreference().get()!!

    fun setShowPhotoDeletingTipDialog(value: Boolean) {
        showPhotoDeletingTipDialogPreference().set(value)
    }

    fun isShowPhotoReorderingTipDialog(): Boolean = showPhotoReorderingTipDialogPreference().get()!!

    fun setShowPhotoReorderingTipDialog(value: Boolean) {
        showPhotoReorderingTipDialogPreference().set(value)
    }
}
