package com.melrerex.media_uploader.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

public final class SharedPreferencesFactory implements e_2<SharedPreferences> {
  private final a<Context> contextProvider;

  public SharedPreferencesFactory(a<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static SharedPreferencesFactory create(a<Context> contextProvider) {
    return new SharedPreferencesFactory(contextProvider);
  }

  /**
   * Needs only a Context. HarRepository takes this provider directly as well as through
   * AppPreferences, and so does the FCM worker factory.
   */
  public static SharedPreferences provideSharedPreferences(Context context) {
    return h_2.c(DataModule.INSTANCE.provideSharedPreferences(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SharedPreferences get() {
    return provideSharedPreferences(contextProvider.get());
  }
}
