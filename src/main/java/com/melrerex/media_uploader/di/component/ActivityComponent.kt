package com.melrerex.media_uploader.di.component

import com.melrerex.media_uploader.di.module.ActivityModule
import com.melrerex.media_uploader.ui.base.LocationSettingsRequestActivity
import com.melrerex.media_uploader.ui.login.ForgotPasswordController
import com.melrerex.media_uploader.ui.login.LoginActivity
import com.melrerex.media_uploader.ui.login.SignInController
import com.melrerex.media_uploader.ui.main.AboutController
import com.melrerex.media_uploader.ui.main.DashboardActivity
import com.melrerex.media_uploader.ui.main.DashboardController
import com.melrerex.media_uploader.ui.main.ListingDetailsController
import com.melrerex.media_uploader.ui.main.SplashActivity
import com.melrerex.media_uploader.ui.main.audio.AudioPlaybackController
import com.melrerex.media_uploader.ui.main.audio.AudioRecordingController
import com.melrerex.media_uploader.ui.main.audio.AudioTourActivity
import com.melrerex.media_uploader.ui.main.notifications.NotificationsController
import com.melrerex.media_uploader.ui.main.photo.PhotoDetailsController
import com.melrerex.media_uploader.ui.main.photo.PhotoGalleryController
import com.melrerex.media_uploader.ui.main.photo.PhotoSelectorActivity
import com.melrerex.media_uploader.ui.main.photo.ResizePhotosDialogController
import com.melrerex.media_uploader.ui.main.video.TranscodeDialogController
import com.melrerex.media_uploader.ui.main.video.VideoApprovalActivity
import com.melrerex.media_uploader.ui.main.video.VideoGalleryController
import com.melrerex.media_uploader.ui.main.video.VideoPlayerActivity
import com.melrerex.media_uploader.ui.main.video.VideoRecordingActivity
import com.melrerex.media_uploader.ui.main.video.VideoSelectorActivity
import com.melrerex.media_uploader.ui.main.vt.UrlBottomSheetController
import com.melrerex.media_uploader.ui.main.vt.VirtualTourDetailsController
import com.melrerex.media_uploader.ui.main.vt.VirtualTourSelectorActivity
import com.melrerex.media_uploader.ui.main.vt.camera.AddCameraController
import com.melrerex.media_uploader.ui.main.vt.camera.CameraIntroController
import com.melrerex.media_uploader.ui.main.vt.camera.ConnectFirstCameraController
import com.melrerex.media_uploader.ui.main.vt.camera.LivePreviewController
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamerasController
import com.melrerex.media_uploader.ui.main.vt.camera.VirtualTourCameraActivity
import com.melrerex.media_uploader.ui.main.virtualtour.tour.EditRoomNameController
import com.melrerex.media_uploader.ui.main.virtualtour.tour.VirtualTourBuilderController
import dagger.Component

/**
 * Scoped bindings from ActivityModule live as long as one ActivityComponent instance, and each
 * factory create call starts a fresh set of them.
 */
@ActivityScope
@Component(
	dependencies = [AppComponent::class],
	modules = [ActivityModule::class]
)
/**
 * Only the types exposed by AppComponent's provision methods can be injected here. Other
 * singletons, such as Gson or OkHttpClient, must be exposed there first. Members injection follows
 * the declared parameter type, so a subclass passed to one of these methods gets only the fields
 * of that type and its supertypes. A new activity or controller needs its own method here, or its
 * injected members stay unset.
 */
interface ActivityComponent {

	@Component.Factory
	interface ActivityComponentFactory {
		/**
		 * A component dependency must be passed to the factory. Dagger checks it for null when
		 * create is called, so a missing AppComponent fails at once, not at first use.
		 */
		fun create(appComponent: AppComponent): ActivityComponent
	}

	//Injectable activities
	fun injectVideoSelectorActivity(activity: VideoSelectorActivity)
	fun injectVideoPlayerActivity(activity: VideoPlayerActivity)
	fun injectAudioTourActivity(activity: AudioTourActivity)
	fun injectLoginActivity(activity: LoginActivity)
	fun injectDashboardActivity(activity: DashboardActivity)
	fun injectVirtualTourCameraActivity(activity: VirtualTourCameraActivity)
	fun injectVideoApprovalActivity(activity: VideoApprovalActivity)
	fun injectVideoRecordingActivity(activity: VideoRecordingActivity)
	fun injectPhotoSelectorActivity(activity: PhotoSelectorActivity)
	fun injectVirtualTourSelectorActivity(activity: VirtualTourSelectorActivity)
	fun injectSplashActivity(activity: SplashActivity)

	//Injectable controllers
	fun injectPhotoGalleryController(photoGalleryController: PhotoGalleryController)
	fun injectPhotoDetailsController(photoDetailsController: PhotoDetailsController)
	fun injectResizePhotosDialogController(resizePhotosDialogController: ResizePhotosDialogController)
	fun injectTranscodeDialogController(transcodeDialogController: TranscodeDialogController)
	fun injectAudioPlaybackController(audioPlaybackController: AudioPlaybackController)
	fun injectAudioRecordingController(audioRecordingController: AudioRecordingController)
	fun injectVirtualTourDetailsController(virtualTourDetailsController: VirtualTourDetailsController)
	fun injectListingDetailsController(listingDetailsController: ListingDetailsController)
	fun injectUrlBottomSheetController(urlBottomSheetController: UrlBottomSheetController)
	fun injectDashboardController(dashboardController: DashboardController)
	fun injectLivePreviewController(livePreviewController: LivePreviewController)
	fun injectRegisteredCamerasController(registeredCamerasController: RegisteredCamerasController)
	fun injectAddCameraController(addCameraController: AddCameraController)
	fun injectCameraIntroController(cameraIntroController: CameraIntroController)
	fun injectVirtualTourBuilderController(virtualTourBuilderController: VirtualTourBuilderController)
	fun injectEditRoomNameController(editRoomNameController: EditRoomNameController)
	fun injectVideoGalleryController(videoGalleryController: VideoGalleryController)
	fun injectForgotPasswordController(forgotPasswordController: ForgotPasswordController)
	fun injectSignInController(signInController: SignInController)
	fun injectConnectFirstCameraController(connectFirstCameraController: ConnectFirstCameraController)
	fun injectAboutController(aboutController: AboutController)
	fun injectNotificationsController(notificationsController: NotificationsController)

	//Other injectable parts
	fun injectLocationSettingsRequestActivity(locationSettingsRequestActivity: LocationSettingsRequestActivity)

}
