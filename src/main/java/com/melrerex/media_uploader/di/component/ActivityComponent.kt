/*
 * Defines the activity-scoped Dagger graph that fills injected fields in the app's activities and
 * controllers. It is built through its factory from an existing AppComponent. Every binding it
 * hands out therefore comes from ActivityModule or from a provision method that AppComponent
 * exposes; anything AppComponent binds but does not expose cannot reach these classes. Each screen
 * passes itself to the matching inject method. Objects marked with ActivityScope are shared by all
 * targets injected through the same component instance.
 */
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

@ActivityScope
@Component(
	dependencies = [AppComponent::class],
	modules = [ActivityModule::class]
)
interface ActivityComponent {

	/**
	 * Dagger generates this factory's implementation. create needs a fully built AppComponent,
	 * because that is this graph's only source of the app-wide singletons.
	 */
	@Component.Factory
	interface ActivityComponentFactory {
		fun create(appComponent: AppComponent): ActivityComponent
	}

	//Injectable activities
	fun inject(activity: VideoSelectorActivity)
	fun inject(activity: VideoPlayerActivity)
	fun inject(activity: AudioTourActivity)
	fun inject(activity: LoginActivity)
	fun inject(activity: DashboardActivity)
	fun inject(activity: VirtualTourCameraActivity)
	fun inject(activity: VideoApprovalActivity)
	fun inject(activity: VideoRecordingActivity)
	fun inject(activity: PhotoSelectorActivity)
	fun inject(activity: VirtualTourSelectorActivity)
	fun inject(activity: SplashActivity)

	//Injectable controllers
	fun inject(photoGalleryController: PhotoGalleryController)
	fun inject(photoDetailsController: PhotoDetailsController)
	fun inject(resizePhotosDialogController: ResizePhotosDialogController)
	fun inject(transcodeDialogController: TranscodeDialogController)
	fun inject(audioPlaybackController: AudioPlaybackController)
	fun inject(audioRecordingController: AudioRecordingController)
	fun inject(virtualTourDetailsController: VirtualTourDetailsController)
	fun inject(listingDetailsController: ListingDetailsController)
	fun inject(urlBottomSheetController: UrlBottomSheetController)
	fun inject(dashboardController: DashboardController)
	fun inject(livePreviewController: LivePreviewController)
	fun inject(registeredCamerasController: RegisteredCamerasController)
	fun inject(addCameraController: AddCameraController)
	fun inject(cameraIntroController: CameraIntroController)
	fun inject(virtualTourBuilderController: VirtualTourBuilderController)
	fun inject(editRoomNameController: EditRoomNameController)
	fun inject(videoGalleryController: VideoGalleryController)
	fun inject(forgotPasswordController: ForgotPasswordController)
	fun inject(signInController: SignInController)
	fun inject(connectFirstCameraController: ConnectFirstCameraController)
	fun inject(aboutController: AboutController)
	fun inject(notificationsController: NotificationsController)

	//Other injectable parts
	fun injectLocationSettingsRequestActivity(locationSettingsRequestActivity: LocationSettingsRequestActivity)

}
