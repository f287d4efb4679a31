/*
 * Builds an AppDatabase from the Context supplied by its provider, delegating to
 * DataModule.provideAppDatabase and throwing NullPointerException on a null result. Each get()
 * calls DataModule again, which is why AppComponentImpl wraps this factory in DoubleCheck to keep
 * one database.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.data.AppDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AppDatabaseFactory implements Factory<AppDatabase> {
  private final Provider<Context> contextProvider;

  public AppDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static AppDatabaseFactory create(Provider<Context> contextProvider) {
    return new AppDatabaseFactory(contextProvider);
  }

  public static AppDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideAppDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AppDatabase get() {
    return provideDatabase(contextProvider.get());
  }
}
