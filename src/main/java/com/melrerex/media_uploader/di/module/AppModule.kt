/*
 * Supplies the application Context and a singleton WorkManager configured with HarWorkerFactory.
 */
package com.melrerex.media_uploader.di.module

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import com.melrerex.media_uploader.MyApplication
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
object AppModule {
    @Singleton
    @Provides
    fun provideWorkManager(context: Context, workerFactory: HarWorkerFactory): WorkManager {
        val configuration = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
        // Singleton scope runs this at most once per component, and initialize comes before
        // getInstance so the custom worker factory applies.
        WorkManager.initialize(context, configuration)
        return WorkManager.getInstance(context)
    }

	@Singleton
	@Provides
	fun provideContext(myApplication: MyApplication): Context {
		return myApplication
	}
}
