/*
 * Injects activity- and controller-level objects using an AppComponent, which the Factory's create
 * method supplies and which is the only state held here. Each public inject overload forwards to a
 * private helper. The helper asks the app component for repositories or the camera helper and
 * passes each value to the matching generated MembersInjector setter. Every provided value goes
 * through Preconditions.checkNotNull, so a provider that returns null throws a
 * NullPointerException at injection time instead of leaving a null member. Three controllers have
 * nothing to inject, and their overloads do nothing. Nothing is cached here: each injection calls
 * the providers again, so whether screens share an instance depends on how AppComponent scopes its
 * provide methods.
 */
package com.melrerex.media_uploader.di.component;

import com.melrerex.media_uploader.ui.base.LocationSettingsRequestActivity;
import com.melrerex.media_uploader.ui.base.LocationSettingsRequestActivity_MembersInjector;
import com.melrerex.media_uploader.ui.login.ForgotPasswordController;
import com.melrerex.media_uploader.ui.login.ForgotPasswordController_MembersInjector;
import com.melrerex.media_uploader.ui.login.LoginActivity;
import com.melrerex.media_uploader.ui.login.LoginActivity_MembersInjector;
import com.melrerex.media_uploader.ui.login.SignInController;
import com.melrerex.media_uploader.ui.login.SignInController_MembersInjector;
import com.melrerex.media_uploader.ui.main.AboutController;
import com.melrerex.media_uploader.ui.main.AboutController_MembersInjector;
import com.melrerex.media_uploader.ui.main.DashboardActivity;
import com.melrerex.media_uploader.ui.main.DashboardActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.DashboardController;
import com.melrerex.media_uploader.ui.main.DashboardController_MembersInjector;
import com.melrerex.media_uploader.ui.main.ListingDetailsController;
import com.melrerex.media_uploader.ui.main.ListingDetailsController_MembersInjector;
import com.melrerex.media_uploader.ui.main.SplashActivity;
import com.melrerex.media_uploader.ui.main.SplashActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.audio.AudioPlaybackController;
import com.melrerex.media_uploader.ui.main.audio.AudioPlaybackController_MembersInjector;
import com.melrerex.media_uploader.ui.main.audio.AudioRecordingController;
import com.melrerex.media_uploader.ui.main.audio.AudioRecordingController_MembersInjector;
import com.melrerex.media_uploader.ui.main.audio.AudioTourActivity;
import com.melrerex.media_uploader.ui.main.audio.AudioTourActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.notifications.NotificationsController;
import com.melrerex.media_uploader.ui.main.notifications.NotificationsController_MembersInjector;
import com.melrerex.media_uploader.ui.main.photo.PhotoDetailsController;
import com.melrerex.media_uploader.ui.main.photo.PhotoDetailsController_MembersInjector;
import com.melrerex.media_uploader.ui.main.photo.PhotoGalleryController;
import com.melrerex.media_uploader.ui.main.photo.PhotoGalleryController_MembersInjector;
import com.melrerex.media_uploader.ui.main.photo.PhotoSelectorActivity;
import com.melrerex.media_uploader.ui.main.photo.PhotoSelectorActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.photo.ResizePhotosDialogController;
import com.melrerex.media_uploader.ui.main.video.TranscodeDialogController;
import com.melrerex.media_uploader.ui.main.video.VideoApprovalActivity;
import com.melrerex.media_uploader.ui.main.video.VideoApprovalActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.video.VideoGalleryController;
import com.melrerex.media_uploader.ui.main.video.VideoGalleryController_MembersInjector;
import com.melrerex.media_uploader.ui.main.video.VideoPlayerActivity;
import com.melrerex.media_uploader.ui.main.video.VideoPlayerActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.video.VideoRecordingActivity;
import com.melrerex.media_uploader.ui.main.video.VideoRecordingActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.video.VideoSelectorActivity;
import com.melrerex.media_uploader.ui.main.video.VideoSelectorActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.UrlBottomSheetController;
import com.melrerex.media_uploader.ui.main.vt.VirtualTourDetailsController;
import com.melrerex.media_uploader.ui.main.vt.VirtualTourSelectorActivity;
import com.melrerex.media_uploader.ui.main.vt.VirtualTourSelectorActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.VirtualTourDetailsController_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.UrlBottomSheetController_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.camera.AddCameraController;
import com.melrerex.media_uploader.ui.main.vt.camera.LivePreviewController_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.camera.CameraIntroController;
import com.melrerex.media_uploader.ui.main.vt.camera.AddCameraController_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamerasController_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.camera.ConnectFirstCameraController_MembersInjector;
import com.melrerex.media_uploader.ui.main.vt.camera.ConnectFirstCameraController;
import com.melrerex.media_uploader.ui.main.vt.camera.LivePreviewController;
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamerasController;
import com.melrerex.media_uploader.ui.main.vt.camera.VirtualTourCameraActivity;
import com.melrerex.media_uploader.ui.main.vt.camera.VirtualTourCameraActivity_MembersInjector;
import com.melrerex.media_uploader.ui.main.virtualtour.tour.EditRoomNameController;
import com.melrerex.media_uploader.ui.main.virtualtour.tour.VirtualTourBuilderController;
import com.melrerex.media_uploader.ui.main.virtualtour.tour.VirtualTourBuilderController_MembersInjector;
import com.melrerex.media_uploader.ui.main.virtualtour.tour.EditRoomNameController_MembersInjector;

import dagger.internal.Preconditions;

public final class DaggerActivityComponent implements ActivityComponent {
  /**
   * Every helper reads its providers from this app component. It is set once in the constructor
   * and, being final, is never reassigned.
   */
  private final AppComponent dependencies;

  /**
   * Returns a new Factory on each call. The factory holds no state, so a caller may keep one or
   * call this each time.
   */
  public static ActivityComponent.ActivityComponentFactory factory() {
    return new Factory();
  }

  /**
   * Private, so its only caller is Factory.create, which has already rejected a null AppComponent;
   * the helpers can therefore use the field without checking it.
   */
  private DaggerActivityComponent(AppComponent dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Java picks each public inject overload at compile time from the argument's declared type. The
   * overload then delegates to a private helper and discards the instance that helper returns.
   */
  @Override
  public void inject(AboutController controller) {
    injectAboutController(controller);
  }

  @Override
  public void inject(AddCameraController controller) {
    injectAddCameraController(controller);
  }

  /**
   * Forwards to a helper that sets two members, so it makes two provider calls for each injection.
   */
  @Override
  public void inject(AudioPlaybackController controller) {
    injectAudioPlaybackController(controller);
  }

  @Override
  public void inject(AudioRecordingController controller) {
    injectAudioRecordingController(controller);
  }

  @Override
  public void inject(ConnectFirstCameraController controller) {
    injectConnectFirstCameraController(controller);
  }

  @Override
  public void inject(DashboardController controller) {
    injectDashboardController(controller);
  }

  @Override
  public void inject(ForgotPasswordController controller) {
    injectForgotPasswordController(controller);
  }

  /**
   * Forwards to the helper with the most media-related providers: listing, audio and video
   * sources.
   */
  @Override
  public void inject(ListingDetailsController controller) {
    injectListingDetailsController(controller);
  }

  @Override
  public void inject(LivePreviewController controller) {
    injectLivePreviewController(controller);
  }

  @Override
  public void inject(NotificationsController controller) {
    injectNotificationsController(controller);
  }

  @Override
  public void inject(PhotoDetailsController controller) {
    injectPhotoDetailsController(controller);
  }

  @Override
  public void inject(PhotoGalleryController controller) {
    injectPhotoGalleryController(controller);
  }

  @Override
  public void inject(RegisteredCamerasController controller) {
    injectRegisteredCamerasController(controller);
  }

  /**
   * Satisfies the interface overload. The empty body calls no provider on the app component and
   * leaves the controller unchanged.
   */
  @Override
  public void inject(ResizePhotosDialogController controller) {
    // No members to inject.
  }

  @Override
  public void inject(SignInController controller) {
    injectSignInController(controller);
  }

  /**
   * Same no-op shape as the resize dialog overload. If the controller gains injected members, this
   * body needs a matching helper call, or those members stay unset.
   */
  @Override
  public void inject(TranscodeDialogController controller) {
    // No members to inject.
  }

  @Override
  public void inject(UrlBottomSheetController controller) {
    injectUrlBottomSheetController(controller);
  }

  @Override
  public void inject(VideoGalleryController controller) {
    injectVideoGalleryController(controller);
  }

  @Override
  public void inject(VirtualTourDetailsController controller) {
    injectVirtualTourDetailsController(controller);
  }

  @Override
  public void inject(VirtualTourBuilderController controller) {
    injectVirtualTourBuilderController(controller);
  }

  @Override
  public void inject(EditRoomNameController controller) {
    injectEditRoomNameController(controller);
  }

  /**
   * The third no-op overload: the instance passes through untouched.
   */
  @Override
  public void inject(CameraIntroController controller) {
    // No members to inject.
  }

  /**
   * Activities follow the same pattern as controllers. Their helpers carry a 2 suffix, which is
   * only part of the private name and changes no behaviour.
   */
  @Override
  public void inject(AudioTourActivity activity) {
    injectAudioTourActivity2(activity);
  }

  @Override
  public void inject(DashboardActivity activity) {
    injectDashboardActivity2(activity);
  }

  @Override
  public void inject(LoginActivity activity) {
    injectLoginActivity2(activity);
  }

  /**
   * Unlike the others, this entry point has its own name instead of an inject overload, so callers
   * must invoke it by that name. It forwards to injectLocationSettingsActivity.
   */
  @Override
  public void injectLocationSettingsRequestActivity(LocationSettingsRequestActivity activity) {
    injectLocationSettingsActivity(activity);
  }

  @Override
  public void inject(PhotoSelectorActivity activity) {
    injectPhotoSelectorActivity2(activity);
  }

  @Override
  public void inject(SplashActivity activity) {
    injectSplashActivity2(activity);
  }

  @Override
  public void inject(VideoSelectorActivity activity) {
    injectVideoSelectorActivity2(activity);
  }

  @Override
  public void inject(VideoPlayerActivity activity) {
    injectVideoPlayerActivity2(activity);
  }

  @Override
  public void inject(VideoApprovalActivity activity) {
    injectVideoApprovalActivity2(activity);
  }

  @Override
  public void inject(VideoRecordingActivity activity) {
    injectVideoRecordingActivity2(activity);
  }

  @Override
  public void inject(VirtualTourCameraActivity activity) {
    injectVirtualTourCameraActivity2(activity);
  }

  @Override
  public void inject(VirtualTourSelectorActivity activity) {
    injectVirtualTourSelectorActivity2(activity);
  }

  /**
   * Each helper follows one pattern: fetch a value from the app component, reject null through
   * checkNotNull, then hand it to the generated static setter for that member. Here the
   * HarRepository fills the controller's repository member.
   */
  private AudioRecordingController injectAudioRecordingController(
      AudioRecordingController audioRecordingController) {
    AudioRecordingController_MembersInjector.injectRepository(audioRecordingController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return audioRecordingController;
  }

  private AboutController injectAboutController(AboutController aboutController) {
    // The message states the contract assumed for the app component's provide methods: they are
    // treated as non-nullable, so a null is reported here as a provider error rather than showing
    // up later inside the controller.
    AboutController_MembersInjector.injectDataManager(aboutController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return aboutController;
  }

  /**
   * Sets two members in order, the HarRepository first and then the MediaRepository. If
   * provideMediaRepository returns null, the exception is thrown after dataManager is already
   * assigned, leaving the controller partly injected.
   */
  private AudioPlaybackController injectAudioPlaybackController(AudioPlaybackController audioPlaybackController) {
    AudioPlaybackController_MembersInjector.injectDataManager(audioPlaybackController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    AudioPlaybackController_MembersInjector.injectAudioDataManager(audioPlaybackController, Preconditions.checkNotNull(dependencies.provideMediaRepository(), "Cannot return null from a non-@Nullable component method"));
    return audioPlaybackController;
  }

  /**
   * Needs only the MediaRepository. No HarRepository is requested, so this activity does not
   * depend on that provider.
   */
  private AudioTourActivity injectAudioTourActivity2(AudioTourActivity audioTourActivity) {
    AudioTourActivity_MembersInjector.injectMediaRepository(audioTourActivity, Preconditions.checkNotNull(dependencies.provideMediaRepository(), "Cannot return null from a non-@Nullable component method"));
    return audioTourActivity;
  }

  /**
   * Draws from three providers. The data manager, audio manager and video manager come from
   * provideHarRepository, provideMediaRepository and provideVideoRepository in that order. A null
   * from any of them stops the assignments that follow it.
   */
  private ListingDetailsController injectListingDetailsController(
      ListingDetailsController listingDetailsController) {
    ListingDetailsController_MembersInjector.injectDataManager(listingDetailsController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    ListingDetailsController_MembersInjector.injectAudioDataManager(listingDetailsController, Preconditions.checkNotNull(dependencies.provideMediaRepository(), "Cannot return null from a non-@Nullable component method"));
    ListingDetailsController_MembersInjector.injectVideoDataManager(listingDetailsController, Preconditions.checkNotNull(dependencies.provideVideoRepository(), "Cannot return null from a non-@Nullable component method"));
    return listingDetailsController;
  }

  /**
   * DashboardActivity and DashboardController both receive a provideHarRepository result through
   * separate generated injectors. Whether they get the same instance depends on how AppComponent
   * scopes that provider.
   */
  private DashboardActivity injectDashboardActivity2(DashboardActivity dashboardActivity) {
    DashboardActivity_MembersInjector.injectDataManager(dashboardActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return dashboardActivity;
  }

  private DashboardController injectDashboardController(DashboardController dashboardController) {
    DashboardController_MembersInjector.injectDataManager(dashboardController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return dashboardController;
  }

  private ForgotPasswordController injectForgotPasswordController(
      ForgotPasswordController forgotPasswordController) {
    // ForgotPasswordController goes through its own injector, a different injector from the one
    // SignInController uses below.
    ForgotPasswordController_MembersInjector.injectDataManager(forgotPasswordController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return forgotPasswordController;
  }

  private LocationSettingsRequestActivity injectLocationSettingsActivity(
      LocationSettingsRequestActivity locationSettingsRequestActivity) {
    // The helper behind the separately named entry point. It sets only the data manager, from
    // provideHarRepository.
    LocationSettingsRequestActivity_MembersInjector.injectDataManager(locationSettingsRequestActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return locationSettingsRequestActivity;
  }

  private LoginActivity injectLoginActivity2(LoginActivity loginActivity) {
    LoginActivity_MembersInjector.injectDataManager(loginActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return loginActivity;
  }

  /**
   * Same single HarRepository dependency as the forgot-password screen, set through this
   * controller's own generated setter.
   */
  private SignInController injectSignInController(SignInController signInController) {
    SignInController_MembersInjector.injectDataManager(signInController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return signInController;
  }

  private NotificationsController injectNotificationsController(
      NotificationsController notificationsController) {
    NotificationsController_MembersInjector.injectDataManager(notificationsController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return notificationsController;
  }

  /**
   * The HarRepository goes to a setter named injectRepository, not injectDataManager. Generated
   * setter names follow the target class's members, so renaming a member there changes which
   * method must be called here.
   */
  private PhotoDetailsController injectPhotoDetailsController(PhotoDetailsController photoDetailsController) {
    PhotoDetailsController_MembersInjector.injectRepository(photoDetailsController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return photoDetailsController;
  }

  /**
   * The pairing is by setter, not by type name: listingDataManager receives provideHarRepository
   * and photoDataManager receives provideListingRepository. Swapping either provider call changes
   * which object the gallery uses for each role.
   */
  private PhotoGalleryController injectPhotoGalleryController(
      PhotoGalleryController photoGalleryController) {
    PhotoGalleryController_MembersInjector.injectListingDataManager(photoGalleryController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    PhotoGalleryController_MembersInjector.injectPhotoDataManager(photoGalleryController, Preconditions.checkNotNull(dependencies.provideListingRepository(), "Cannot return null from a non-@Nullable component method"));
    return photoGalleryController;
  }

  private PhotoSelectorActivity injectPhotoSelectorActivity2(
      PhotoSelectorActivity photoSelectorActivity) {
    // Like the other selector activities, it takes only the HarRepository, here through a member
    // the injector names repository.
    PhotoSelectorActivity_MembersInjector.injectRepository(photoSelectorActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return photoSelectorActivity;
  }

  private SplashActivity injectSplashActivity2(SplashActivity splashActivity) {
    SplashActivity_MembersInjector.injectDataManager(splashActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return splashActivity;
  }

  /**
   * Video screens combine the HarRepository with the VideoRepository. Here the Har value goes to a
   * setter explicitly named injectHarRepository, and the video value is set after it.
   */
  private VideoGalleryController injectVideoGalleryController(VideoGalleryController videoGalleryController) {
    VideoGalleryController_MembersInjector.injectHarRepository(videoGalleryController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    VideoGalleryController_MembersInjector.injectVideoDataManager(videoGalleryController, Preconditions.checkNotNull(dependencies.provideVideoRepository(), "Cannot return null from a non-@Nullable component method"));
    return videoGalleryController;
  }

  private VideoSelectorActivity injectVideoSelectorActivity2(
      VideoSelectorActivity videoSelectorActivity) {
    VideoSelectorActivity_MembersInjector.injectDataManager(videoSelectorActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return videoSelectorActivity;
  }

  /**
   * Same two providers and order as the video gallery: a null VideoRepository leaves dataManager
   * already set.
   */
  private VideoPlayerActivity injectVideoPlayerActivity2(VideoPlayerActivity videoPlayerActivity) {
    VideoPlayerActivity_MembersInjector.injectDataManager(videoPlayerActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    VideoPlayerActivity_MembersInjector.injectVideoDataManager(videoPlayerActivity, Preconditions.checkNotNull(dependencies.provideVideoRepository(), "Cannot return null from a non-@Nullable component method"));
    return videoPlayerActivity;
  }

  /**
   * Same two providers as the player activity, but the Har value lands in a member the injector
   * calls dataRepository.
   */
  private VideoApprovalActivity injectVideoApprovalActivity2(
      VideoApprovalActivity videoApprovalActivity) {
    VideoApprovalActivity_MembersInjector.injectDataRepository(videoApprovalActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    VideoApprovalActivity_MembersInjector.injectVideoDataManager(videoApprovalActivity, Preconditions.checkNotNull(dependencies.provideVideoRepository(), "Cannot return null from a non-@Nullable component method"));
    return videoApprovalActivity;
  }

  /**
   * Only the HarRepository: unlike the player and approval activities, the recording activity
   * receives no VideoRepository.
   */
  private VideoRecordingActivity injectVideoRecordingActivity2(
      VideoRecordingActivity videoRecordingActivity) {
    VideoRecordingActivity_MembersInjector.injectRepository(videoRecordingActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return videoRecordingActivity;
  }

  /**
   * Virtual-tour camera screens draw on provideVirtualTourRepository, and in most cases also on
   * provideCameraHelper. This controller takes only the tour repository.
   */
  private AddCameraController injectAddCameraController(AddCameraController addCameraController) {
    AddCameraController_MembersInjector.injectVtDataManager(addCameraController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    return addCameraController;
  }

  /**
   * Takes only the camera helper, stored in the member the injector names cameraConnectionUtil,
   * and no repository at all.
   */
  private LivePreviewController injectLivePreviewController(LivePreviewController livePreviewController) {
    LivePreviewController_MembersInjector.injectCameraConnectionUtil(livePreviewController, Preconditions.checkNotNull(dependencies.provideCameraHelper(), "Cannot return null from a non-@Nullable component method"));
    return livePreviewController;
  }

  /**
   * Order matters only on failure. The tour repository is set before the camera helper, so a null
   * camera helper leaves vtDataManager assigned and cameraConnectionUtil unset when the
   * NullPointerException propagates.
   */
  private ConnectFirstCameraController injectConnectFirstCameraController(
      ConnectFirstCameraController connectFirstCameraController) {
    ConnectFirstCameraController_MembersInjector.injectVtDataManager(connectFirstCameraController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    ConnectFirstCameraController_MembersInjector.injectCameraConnectionUtil(connectFirstCameraController, Preconditions.checkNotNull(dependencies.provideCameraHelper(), "Cannot return null from a non-@Nullable component method"));
    return connectFirstCameraController;
  }

  /**
   * Same two providers and the same order as ConnectFirstCameraController, applied to the camera
   * activity.
   */
  private VirtualTourCameraActivity injectVirtualTourCameraActivity2(
      VirtualTourCameraActivity virtualTourCameraActivity) {
    VirtualTourCameraActivity_MembersInjector.injectVtDataManager(virtualTourCameraActivity, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    VirtualTourCameraActivity_MembersInjector.injectCameraConnectionUtil(virtualTourCameraActivity, Preconditions.checkNotNull(dependencies.provideCameraHelper(), "Cannot return null from a non-@Nullable component method"));
    return virtualTourCameraActivity;
  }

  /**
   * Also the tour repository followed by the camera helper. The provider results reach this
   * controller as well as the other camera screens, so any sharing between them is decided by
   * AppComponent's scoping.
   */
  private RegisteredCamerasController injectRegisteredCamerasController(
      RegisteredCamerasController registeredCamerasController) {
    RegisteredCamerasController_MembersInjector.injectVtDataManager(registeredCamerasController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    RegisteredCamerasController_MembersInjector.injectCameraConnectionUtil(registeredCamerasController, Preconditions.checkNotNull(dependencies.provideCameraHelper(), "Cannot return null from a non-@Nullable component method"));
    return registeredCamerasController;
  }

  /**
   * Room renaming needs just the virtual tour repository, with no Har data or camera access.
   */
  private EditRoomNameController injectEditRoomNameController(EditRoomNameController editRoomNameController) {
    EditRoomNameController_MembersInjector.injectVtDataManager(editRoomNameController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    return editRoomNameController;
  }

  /**
   * Mixes listing-level and tour-level sources: the Har repository goes into dataManager, then the
   * virtual tour repository into vtDataManager.
   */
  private VirtualTourDetailsController injectVirtualTourDetailsController(
      VirtualTourDetailsController virtualTourDetailsController) {
    VirtualTourDetailsController_MembersInjector.injectDataManager(virtualTourDetailsController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    VirtualTourDetailsController_MembersInjector.injectVtDataManager(virtualTourDetailsController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    return virtualTourDetailsController;
  }

  private VirtualTourSelectorActivity injectVirtualTourSelectorActivity2(
      VirtualTourSelectorActivity virtualTourSelectorActivity) {
    // Only the HarRepository, even though the screen is tour-related. The tour repository is left
    // to the controllers it hosts.
    VirtualTourSelectorActivity_MembersInjector.injectDataManager(virtualTourSelectorActivity, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return virtualTourSelectorActivity;
  }

  private UrlBottomSheetController injectUrlBottomSheetController(
      UrlBottomSheetController urlBottomSheetController) {
    // Same two-provider shape and order as the tour details controller, applied to the URL bottom
    // sheet.
    UrlBottomSheetController_MembersInjector.injectDataManager(urlBottomSheetController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    UrlBottomSheetController_MembersInjector.injectVtDataManager(urlBottomSheetController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    return urlBottomSheetController;
  }

  /**
   * The widest helper, with three providers set in this order: Har repository, virtual tour
   * repository, camera helper. A null from a later provider leaves the earlier members already
   * set.
   */
  private VirtualTourBuilderController injectVirtualTourBuilderController(
      VirtualTourBuilderController virtualTourBuilderController) {
    VirtualTourBuilderController_MembersInjector.injectDataManager(virtualTourBuilderController, Preconditions.checkNotNull(dependencies.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    VirtualTourBuilderController_MembersInjector.injectVtDataManager(virtualTourBuilderController, Preconditions.checkNotNull(dependencies.provideVirtualTourRepository(), "Cannot return null from a non-@Nullable component method"));
    VirtualTourBuilderController_MembersInjector.injectCameraConnectionUtil(virtualTourBuilderController, Preconditions.checkNotNull(dependencies.provideCameraHelper(), "Cannot return null from a non-@Nullable component method"));
    return virtualTourBuilderController;
  }

  /**
   * The only path to a DaggerActivityComponent instance.
   */
  private static final class Factory implements ActivityComponent.ActivityComponentFactory {
    /**
     * Builds a new component around the given AppComponent on each call. Separate components share
     * nothing except what that AppComponent supplies.
     */
    @Override
    public ActivityComponent create(AppComponent appComponent) {
      // Rejects a null AppComponent up front with a NullPointerException, so the helpers can read
      // the field without their own checks.
      Preconditions.checkNotNull(appComponent);
      return new DaggerActivityComponent(appComponent);
    }
  }
}
