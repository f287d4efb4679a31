/*
 * Registers two high-importance notification channels, "general" and "updates", each with
 * vibration, lights in the app's blue, and a localized name and description. Channels exist only
 * from Android O on, so on older versions nothing happens. Registering an existing ID again
 * updates its name and description but does not reset its importance, so the function can run on
 * every start.
 */
package com.melrerex.media_uploader.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.melrerex.media_uploader.R

fun createNotificationChannels(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notifications must name these string IDs to post here; changing an ID creates a new
        // channel and leaves the old one registered.
        nm.createNotificationChannel(NotificationChannel(
            "general",
            context.getString(R.string.notification_channel_general_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description =
                context.getString(R.string.notification_channel_general_description)
            enableVibration(true)
            enableLights(true)
            lightColor = ContextCompat.getColor(context, R.color.blue)
        })

        nm.createNotificationChannel(NotificationChannel(
            "updates",
            context.getString(R.string.notification_channel_updates_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description =
                context.getString(R.string.notification_channel_updates_description)
            enableVibration(true)
            enableLights(true)
            lightColor = ContextCompat.getColor(context, R.color.blue)
        })
    }
}
