package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.MyApplication;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

public final class ContextFactory implements e_2<Context> {
  private final a<MyApplication> applicationProvider;

  public ContextFactory(a<MyApplication> applicationProvider) {
    this.applicationProvider = applicationProvider;
  }

  public static ContextFactory create(a<MyApplication> applicationProvider) {
    return new ContextFactory(applicationProvider);
  }

  /**
   * The module call runs, but its return value is ignored. The Context handed out is always the
   * MyApplication instance passed in.
   */
  public static Context provideContext(MyApplication application) {
    AppModule.INSTANCE.provideContext(application);
    return h_2.c(application, "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Context get() {
    return provideContext(applicationProvider.get());
  }
}
