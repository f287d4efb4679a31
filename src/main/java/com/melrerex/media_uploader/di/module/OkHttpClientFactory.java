/*
 * Builds the OkHttpClient from a TokenRefresher and a HarSigningInterceptor via
 * DataModule.provideOkHttpClient, rejecting a null result. Nothing is cached here;
 * AppComponentImpl's DoubleCheck keeps one client.
 */
package com.melrerex.media_uploader.di.module;

import com.melrerex.media_uploader.data.HarSigningInterceptor;
import com.melrerex.media_uploader.data.TokenRefresher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

public final class OkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<TokenRefresher> tokenRefresherProvider;

  private final Provider<HarSigningInterceptor> signingInterceptorProvider;

  public OkHttpClientFactory(Provider<TokenRefresher> tokenRefresherProvider,
      Provider<HarSigningInterceptor> signingInterceptorProvider) {
    this.tokenRefresherProvider = tokenRefresherProvider;
    this.signingInterceptorProvider = signingInterceptorProvider;
  }

  public static OkHttpClientFactory create(Provider<TokenRefresher> tokenRefresherProvider,
      Provider<HarSigningInterceptor> signingInterceptorProvider) {
    return new OkHttpClientFactory(tokenRefresherProvider, signingInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(TokenRefresher tokenRefresher,
      HarSigningInterceptor signingInterceptor) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideOkHttpClient(tokenRefresher, signingInterceptor), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public OkHttpClient get() {
    // The token refresher is fetched first, and building it already resolves the scoped signing
    // interceptor. So the second get() returns that same interceptor, and the client and refresher
    // share it.
    return provideOkHttpClient(tokenRefresherProvider.get(), signingInterceptorProvider.get());
  }
}
