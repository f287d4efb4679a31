package com.melrerex.media_uploader.di.module;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melrerex.media_uploader.data.AppPreferences;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

/**
 * Builds AppPreferences from SharedPreferences and Gson. Almost every later provider in
 * AppComponentImpl depends on it, so it is created right after those two.
 */
public final class PreferenceStoreFactory implements e_2<AppPreferences> {
  private final a<SharedPreferences> preferencesProvider;

  private final a<Gson> gsonProvider;

  public PreferenceStoreFactory(a<SharedPreferences> preferencesProvider,
      a<Gson> gsonProvider) {
    this.preferencesProvider = preferencesProvider;
    this.gsonProvider = gsonProvider;
  }

  public static PreferenceStoreFactory create(a<SharedPreferences> preferencesProvider,
      a<Gson> gsonProvider) {
    return new PreferenceStoreFactory(preferencesProvider, gsonProvider);
  }

  public static AppPreferences providePreferenceStore(SharedPreferences preferences, Gson gson) {
    return h_2.c(DataModule.INSTANCE.providePreferenceHelper(preferences, gson), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AppPreferences get() {
    return providePreferenceStore(preferencesProvider.get(), gsonProvider.get());
  }
}
