/*
 * A WorkManager job that fetches the Firebase Messaging token, sends it through HarRepository and
 * records success in shared preferences. Later runs then return at once. All work is synchronous
 * on the worker's background thread: the token task and the repository's Completable are both
 * awaited in place.
 */
package com.melrerex.media_uploader.workers

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.melrerex.media_uploader.data.HarRepository
import timber.log.Timber

/**
 * Sends the Firebase push token to the server once. "SERVER_TOKEN_UPDATED" marks it as sent, and
 * HarRepository clears it on sign-in and sign-out so the next run sends it again.
 */
class FcmSendTokenWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val harRepository: HarRepository,
    private val sharedPreferences: SharedPreferences
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        // While the flag is set the token is not even fetched, so a token that changes later is
        // sent only once the flag is cleared.
        if (sharedPreferences.getBoolean("SERVER_TOKEN_UPDATED", false)) {
            return Result.success()
        }

        return try {
            // Tasks.await blocks this thread until the task finishes and rethrows its failure as
            // an exception, which the catch below turns into a retry.
            val token = Tasks.await(FirebaseMessaging.getInstance().token)
            harRepository.addPushToken(token).blockingAwait()
            // The flag is written only after blockingAwait returns, so a failed send leaves it
            // false and the next attempt sends again.
            sharedPreferences.edit { putBoolean("SERVER_TOKEN_UPDATED", true) }
            Result.success()
        } catch (e: Exception) {
            // WorkManager runs the work again later, still only with a network connection.
            Timber.e(e, "Sending the push token failed.")
            Result.retry()
        }
    }
}
