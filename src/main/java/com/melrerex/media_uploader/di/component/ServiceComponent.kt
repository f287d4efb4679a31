/*
 * Service-scoped Dagger graph, created from AppComponent, that injects MyFirebaseMessagingService
 * with ServiceModule bindings and the repositories and helpers AppComponent exposes.
 */
package com.melrerex.media_uploader.di.component

import com.melrerex.media_uploader.di.module.ServiceModule
import com.melrerex.media_uploader.services.MyFirebaseMessagingService
import dagger.Component

@ServiceScope
@Component(
	dependencies = [AppComponent::class],
	modules = [ServiceModule::class]
)
interface ServiceComponent {

	@Component.Factory
	interface ServiceComponentFactory {
		fun create(appComponent: AppComponent): ServiceComponent
	}

	fun injectMyFirebaseMessagingService(myFirebaseMessagingService: MyFirebaseMessagingService)
}
