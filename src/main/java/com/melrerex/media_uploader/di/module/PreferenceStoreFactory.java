/*
 * Builds the AppPreferences store from SharedPreferences and Gson through
 * DataModule.providePreferenceHelper, throwing NullPointerException on a null result.
 */
package com.melrerex.media_uploader.di.module;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melrerex.media_uploader.data.AppPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PreferenceStoreFactory implements Factory<AppPreferences> {
  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<Gson> gsonProvider;

  public PreferenceStoreFactory(Provider<SharedPreferences> preferencesProvider,
      Provider<Gson> gsonProvider) {
    this.preferencesProvider = preferencesProvider;
    this.gsonProvider = gsonProvider;
  }

  public static PreferenceStoreFactory create(Provider<SharedPreferences> preferencesProvider,
      Provider<Gson> gsonProvider) {
    return new PreferenceStoreFactory(preferencesProvider, gsonProvider);
  }

  public static AppPreferences providePreferenceStore(SharedPreferences preferences, Gson gson) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.providePreferenceHelper(preferences, gson), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AppPreferences get() {
    // Both inputs are scoped in AppComponentImpl, so the store wraps the same SharedPreferences
    // object that the worker factory and HarRepository receive directly. Writes made through
    // either path therefore land in one preferences file object.
    return providePreferenceStore(preferencesProvider.get(), gsonProvider.get());
  }
}
