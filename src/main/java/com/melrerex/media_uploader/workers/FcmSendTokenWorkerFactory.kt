/*
 * Builds FcmSendTokenWorker through the ChildWorkerFactory interface, handing it the context and
 * parameters WorkManager supplies.
 */
package com.melrerex.media_uploader.workers

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.di.module.ChildWorkerFactory
import javax.inject.Inject
import javax.inject.Provider

/**
 * Providers, because the repository is still being built when this factory is created.
 */
class FcmSendTokenWorkerFactory @Inject constructor(
    private val harRepository: Provider<HarRepository>,
    private val sharedPreferences: Provider<SharedPreferences>
) : ChildWorkerFactory {
    override fun createWorker(context: Context, workerParameters: WorkerParameters): ListenableWorker {
        // get() is called once per created worker, so each run receives the instances the
        // providers return at that moment.
        return FcmSendTokenWorker(context, workerParameters, harRepository.get(), sharedPreferences.get())
    }
}
