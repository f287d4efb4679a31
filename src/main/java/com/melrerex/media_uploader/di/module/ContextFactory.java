/*
 * Supplies the application object as the graph's Context: provideContext calls
 * AppModule.provideContext, discards that call's result and returns the application it was given.
 * A null application fails the null check with a NullPointerException.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.MyApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextFactory implements Factory<Context> {
  private final Provider<MyApplication> applicationProvider;

  public ContextFactory(Provider<MyApplication> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static ContextFactory create(Provider<MyApplication> applicationProvider) {
    return new ContextFactory(applicationProvider);
  }

  public static Context provideContext(MyApplication application) {
    AppModule.INSTANCE.provideContext(application);
    return Preconditions.checkNotNull(application, "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Context get() {
    return provideContext(applicationProvider.get());
  }
}
