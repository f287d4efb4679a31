/*
 * Lets WorkManager build workers through the dependency graph by looking up a per-class
 * ChildWorkerFactory provider in a map keyed by worker class.
 */
package com.melrerex.media_uploader.di.module

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import javax.inject.Provider

/**
 * Creates each worker through the ChildWorkerFactory registered for its class. For a class with no
 * entry it returns null, and WorkManager falls back to its default factory.
 */
class HarWorkerFactory(
    private val workerFactories: Map<Class<out ListenableWorker>, @JvmSuppressWildcards Provider<ChildWorkerFactory>>
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        // Matches on Class.name, the fully qualified name. For example, the key
        // FcmSendTokenWorker::class matches
        // com.melrerex.media_uploader.workers.FcmSendTokenWorker. The scan is linear over all
        // entries.
        val factory = workerFactories.entries.firstOrNull { it.key.name == workerClassName }?.value
        return factory?.get()?.createWorker(appContext, workerParameters)
    }
}
