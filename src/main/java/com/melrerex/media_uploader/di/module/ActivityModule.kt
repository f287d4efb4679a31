package com.melrerex.media_uploader.di.module

import dagger.Module

/**
 * Activity-scoped bindings. Everything injected into activities and controllers comes from
 * AppComponent, so it holds none.
 */
@Module
object ActivityModule
