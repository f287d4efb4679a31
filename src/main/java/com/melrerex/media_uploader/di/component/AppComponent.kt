/*
 * Root singleton Dagger graph, built from the MyApplication instance and the three listed modules.
 * The activity and service components depend on it, and its provision methods are the only
 * bindings they can draw from.
 */
package com.melrerex.media_uploader.di.component

import com.melrerex.media_uploader.MyApplication
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.ListingPhotoRepository
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.data.VideoDataManager
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.di.module.AppModule
import com.melrerex.media_uploader.di.module.AppModuleBindings
import com.melrerex.media_uploader.di.module.DataModule
import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil
import dagger.BindsInstance
import dagger.Component
import javax.inject.Singleton

@Component(modules = [AppModule::class, DataModule::class, AppModuleBindings::class])
@Singleton
interface AppComponent {
	@Component.Factory
	interface AppComponentFactory {
		/**
		 * BindsInstance puts the given MyApplication into the graph, where AppModule exposes it as
		 * Context.
		 */
		fun create(
				@BindsInstance myApplication: MyApplication
		): AppComponent
	}

	/**
	 * DataModule provides these as singletons, so repeated calls on one component return the same
	 * instance.
	 */
	fun provideHarRepository(): HarRepository
	fun provideMediaRepository(): MediaRepository
	fun provideListingRepository(): ListingPhotoRepository
	fun provideCameraHelper(): CameraConnectionUtil
	fun provideVideoRepository(): VideoDataManager
	fun provideVirtualTourRepository(): VirtualTourRepository
}
