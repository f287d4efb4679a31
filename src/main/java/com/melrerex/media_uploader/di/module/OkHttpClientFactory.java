package com.melrerex.media_uploader.di.module;

import com.melrerex.media_uploader.data.HarSigningInterceptor;
import com.melrerex.media_uploader.data.TokenRefresher;

import e.a.e_2;
import e.a.h_2;
import g.a.a;
import okhttp3.OkHttpClient;

/**
 * Builds the HTTP client from TokenRefresher and HarSigningInterceptor. HarService and two media
 * repositories take this client, so a change in its dependencies reaches all of them.
 */
public final class OkHttpClientFactory implements e_2<OkHttpClient> {
  private final a<TokenRefresher> networkStoreProvider;

  private final a<HarSigningInterceptor> configStoreProvider;

  public OkHttpClientFactory(a<TokenRefresher> networkStoreProvider,
      a<HarSigningInterceptor> configStoreProvider) {
    this.networkStoreProvider = networkStoreProvider;
    this.configStoreProvider = configStoreProvider;
  }

  public static OkHttpClientFactory create(a<TokenRefresher> networkStoreProvider,
      a<HarSigningInterceptor> configStoreProvider) {
    return new OkHttpClientFactory(networkStoreProvider, configStoreProvider);
  }

  public static OkHttpClient provideOkHttpClient(TokenRefresher networkStore,
      HarSigningInterceptor configStore) {
    return h_2.c(DataModule.INSTANCE.provideOkHttpClient(networkStore, configStore), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(networkStoreProvider.get(), configStoreProvider.get());
  }
}
