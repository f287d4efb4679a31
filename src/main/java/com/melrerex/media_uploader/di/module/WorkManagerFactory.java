package com.melrerex.media_uploader.di.module;

import android.content.Context;

import androidx.work.t;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

public final class WorkManagerFactory implements e_2<t> {
  private final a<Context> contextProvider;

  private final a<HarWorkerFactory> workerFactoryProvider;

  public WorkManagerFactory(a<Context> contextProvider,
      a<HarWorkerFactory> workerFactoryProvider) {
    this.contextProvider = contextProvider;
    this.workerFactoryProvider = workerFactoryProvider;
  }

  public static WorkManagerFactory create(a<Context> contextProvider,
      a<HarWorkerFactory> workerFactoryProvider) {
    return new WorkManagerFactory(contextProvider, workerFactoryProvider);
  }

  /**
   * WorkManager is built with the worker factory passed here. In AppComponentImpl that factory is
   * part of the cycle back to HarRepository, so get() must not run before the cycle is bound.
   */
  public static t provideWorkManager(Context context, HarWorkerFactory workerFactory) {
    return h_2.c(AppModule.INSTANCE.provideWorkManager(context, workerFactory), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public t get() {
    return provideWorkManager(contextProvider.get(), workerFactoryProvider.get());
  }
}
