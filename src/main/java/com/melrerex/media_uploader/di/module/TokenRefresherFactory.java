/*
 * Builds TokenRefresher from Context, AppPreferences, the HarSigningInterceptor and Gson. The
 * constructor and create() store four providers. get() resolves them in that order and hands the
 * values to the static provideTokenRefresher, which delegates to DataModule and throws
 * NullPointerException if the result is null. Each get() calls the module again, so any single
 * shared instance comes from the binding's scoping, not from this class.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.google.gson.Gson;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarSigningInterceptor;
import com.melrerex.media_uploader.data.TokenRefresher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies the TokenRefresher. It needs the HarSigningInterceptor provider as well as
 * AppPreferences and Gson, so it is created after both. The OkHttpClient provider takes it next.
 */
public final class TokenRefresherFactory implements Factory<TokenRefresher> {
  private final Provider<Context> contextProvider;

  private final Provider<AppPreferences> preferenceStoreProvider;

  /**
   * This provider is asked on each get(). TokenRefresher receives the same interceptor as the
   * OkHttpClient only if this provider is scoped.
   */
  private final Provider<HarSigningInterceptor> signingInterceptorProvider;

  private final Provider<Gson> gsonProvider;

  public TokenRefresherFactory(Provider<Context> contextProvider,
      Provider<AppPreferences> preferenceStoreProvider, Provider<HarSigningInterceptor> signingInterceptorProvider,
      Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.signingInterceptorProvider = signingInterceptorProvider;
    this.gsonProvider = gsonProvider;
  }

  public static TokenRefresherFactory create(Provider<Context> contextProvider,
      Provider<AppPreferences> preferenceStoreProvider, Provider<HarSigningInterceptor> signingInterceptorProvider,
      Provider<Gson> gsonProvider) {
    return new TokenRefresherFactory(contextProvider, preferenceStoreProvider, signingInterceptorProvider, gsonProvider);
  }

  /**
   * In AppComponentImpl the Gson provider passed here is the same one given to the preference
   * store and HarService.
   */
  public static TokenRefresher provideTokenRefresher(Context context, AppPreferences preferenceStore,
      HarSigningInterceptor signingInterceptor, Gson gson) {
    // Rejecting null here makes a missing refresher fail while the graph resolves it instead of at
    // first use.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideTokenRefresher(context, preferenceStore, signingInterceptor, gson), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TokenRefresher get() {
    return provideTokenRefresher(contextProvider.get(), preferenceStoreProvider.get(), signingInterceptorProvider.get(), gsonProvider.get());
  }
}
