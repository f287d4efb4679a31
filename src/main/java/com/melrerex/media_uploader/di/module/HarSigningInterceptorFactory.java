/*
 * Wraps DataModule's provideHarSigningInterceptor as a Factory. The constructor stores the Context
 * and AppPreferences providers, and each get() resolves both and passes them to the static provide
 * method, which rejects a null result.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarSigningInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies the HarSigningInterceptor and needs AppPreferences. TokenRefresher and the OkHttpClient
 * both take its result, so it sits between the preference store and the network providers in the
 * build order.
 */
public final class HarSigningInterceptorFactory implements Factory<HarSigningInterceptor> {
  private final Provider<Context> contextProvider;

  private final Provider<AppPreferences> preferenceStoreProvider;

  public HarSigningInterceptorFactory(Provider<Context> contextProvider,
      Provider<AppPreferences> preferenceStoreProvider) {
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  public static HarSigningInterceptorFactory create(Provider<Context> contextProvider,
      Provider<AppPreferences> preferenceStoreProvider) {
    return new HarSigningInterceptorFactory(contextProvider, preferenceStoreProvider);
  }

  public static HarSigningInterceptor provideHarSigningInterceptor(Context context,
      AppPreferences preferenceStore) {
    // A null return from the module throws NullPointerException here rather than reaching
    // TokenRefresher or the OkHttpClient.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideHarSigningInterceptor(context, preferenceStore), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HarSigningInterceptor get() {
    // Context is resolved before AppPreferences. Every get() calls the module again, so sharing
    // one interceptor depends on how the graph scopes this binding.
    return provideHarSigningInterceptor(contextProvider.get(), preferenceStoreProvider.get());
  }
}
