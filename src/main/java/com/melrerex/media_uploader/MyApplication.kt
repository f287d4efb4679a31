package com.melrerex.media_uploader

import android.app.Application
import com.melrerex.media_uploader.di.component.AppComponent
import com.melrerex.media_uploader.di.component.AppComponentImpl
import com.melrerex.media_uploader.util.createNotificationChannels

class MyApplication : Application() {
    /**
     * The one AppComponent of the process. Activities and the messaging service build their
     * components on top of it.
     */
    lateinit var appComponent: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        appComponent = AppComponentImpl.builder().create(this)

        createNotificationChannels(this)
        // Building HarRepository builds WorkManager with HarWorkerFactory. The manifest leaves out
        // WorkManager's default initializer, so this must happen before any work runs.
        appComponent.provideHarRepository()
        appComponent.provideVideoRepository().resumePendingUploads()
    }

    /**
     * Ends the session on this device after the server rejected the user key: the stored user,
     * local media, database, cookies and notifications are cleared.
     */
    fun clearData() {
        appComponent.provideHarRepository().clearSession()
    }
}
