/*
 * Registers FcmSendTokenWorkerFactory under the FcmSendTokenWorker class key, so HarWorkerFactory
 * can find it by class name when WorkManager asks for that worker.
 */
package com.melrerex.media_uploader.di.module

import androidx.work.ListenableWorker
import com.melrerex.media_uploader.workers.FcmSendTokenWorker
import com.melrerex.media_uploader.workers.FcmSendTokenWorkerFactory
import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.multibindings.IntoMap
import kotlin.reflect.KClass

/**
 * Fills the worker class to ChildWorkerFactory map that HarWorkerFactory reads. A new worker needs
 * its own entry here.
 */
@Module
abstract class AppModuleBindings {
    @Binds
    @IntoMap
    @WorkerKey(FcmSendTokenWorker::class)
    abstract fun bindFcmSendTokenWorkerFactory(factory: FcmSendTokenWorkerFactory): ChildWorkerFactory

    @MapKey
    annotation class WorkerKey(val value: KClass<out ListenableWorker>)
}
