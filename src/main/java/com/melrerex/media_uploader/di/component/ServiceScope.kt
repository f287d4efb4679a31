package com.melrerex.media_uploader.di.component

import javax.inject.Scope

/**
 * Bindings with this scope live as long as one ServiceComponent.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceScope
