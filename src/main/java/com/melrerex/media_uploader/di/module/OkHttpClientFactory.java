package com.melrerex.media_uploader.di.module;

import com.melrerex.media_uploader.data.HarSigningInterceptor;
import com.melrerex.media_uploader.data.TokenRefresher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Builds the HTTP client from TokenRefresher and HarSigningInterceptor. HarService and two media
 * repositories take this client, so a change in its dependencies reaches all of them.
 */
public final class OkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<TokenRefresher> networkStoreProvider;

  private final Provider<HarSigningInterceptor> configStoreProvider;

  public OkHttpClientFactory(Provider<TokenRefresher> networkStoreProvider,
      Provider<HarSigningInterceptor> configStoreProvider) {
    this.networkStoreProvider = networkStoreProvider;
    this.configStoreProvider = configStoreProvider;
  }

  public static OkHttpClientFactory create(Provider<TokenRefresher> networkStoreProvider,
      Provider<HarSigningInterceptor> configStoreProvider) {
    return new OkHttpClientFactory(networkStoreProvider, configStoreProvider);
  }

  public static OkHttpClient provideOkHttpClient(TokenRefresher networkStore,
      HarSigningInterceptor configStore) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideOkHttpClient(networkStore, configStore), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(networkStoreProvider.get(), configStoreProvider.get());
  }
}
