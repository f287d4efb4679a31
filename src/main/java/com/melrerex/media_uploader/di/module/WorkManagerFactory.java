/*
 * Builds the WorkManager from a Context and a HarWorkerFactory via AppModule.provideWorkManager,
 * rejecting a null result. This ties the app's worker factory into WorkManager, which in turn is
 * what HarRepository receives.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import androidx.work.WorkManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class WorkManagerFactory implements Factory<WorkManager> {
  private final Provider<Context> contextProvider;

  private final Provider<HarWorkerFactory> workerFactoryProvider;

  public WorkManagerFactory(Provider<Context> contextProvider,
      Provider<HarWorkerFactory> workerFactoryProvider) {
    this.contextProvider = contextProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static WorkManagerFactory create(Provider<Context> contextProvider,
      Provider<HarWorkerFactory> workerFactoryProvider) {
    return new WorkManagerFactory(contextProvider, workerFactoryProvider);
  }

  public static WorkManager provideWorkManager(Context context, HarWorkerFactory workerFactory) {
    return Preconditions.checkNotNull(AppModule.INSTANCE.provideWorkManager(context, workerFactory), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public WorkManager get() {
    // The worker-factory provider is unscoped, so each get() here would create a new
    // HarWorkerFactory; the DoubleCheck around this factory in AppComponentImpl limits that to
    // one.
    return provideWorkManager(contextProvider.get(), workerFactoryProvider.get());
  }
}
