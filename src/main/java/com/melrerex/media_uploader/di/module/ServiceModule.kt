package com.melrerex.media_uploader.di.module

import dagger.Module

/**
 * Service-scoped bindings. The messaging service gets everything from AppComponent, so it holds
 * none.
 */
@Module
object ServiceModule
