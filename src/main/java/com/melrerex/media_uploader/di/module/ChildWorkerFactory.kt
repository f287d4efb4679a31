/*
 * Contract for building a ListenableWorker from a Context and its WorkerParameters.
 */
package com.melrerex.media_uploader.di.module

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

interface ChildWorkerFactory {
	fun createWorker(context: Context, workerParameters: WorkerParameters): ListenableWorker
}
