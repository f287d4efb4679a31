package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.data.AppDatabase;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

public final class AppDatabaseFactory implements e_2<AppDatabase> {
  private final a<Context> contextProvider;

  public AppDatabaseFactory(a<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static AppDatabaseFactory create(a<Context> contextProvider) {
    return new AppDatabaseFactory(contextProvider);
  }

  /**
   * Needs only a Context. In AppComponentImpl one database provider is passed to HarRepository and
   * to every media repository.
   */
  public static AppDatabase provideDatabase(Context context) {
    return h_2.c(DataModule.INSTANCE.provideAppDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AppDatabase get() {
    return provideDatabase(contextProvider.get());
  }
}
