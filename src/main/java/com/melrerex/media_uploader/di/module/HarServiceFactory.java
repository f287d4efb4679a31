/*
 * Builds the HarService by reading the OkHttpClient and Gson providers on each get() and handing
 * both to DataModule.provideHarService; a null result becomes a NullPointerException. In
 * AppComponentImpl both inputs are scoped, so the service uses the same client and Gson as the
 * rest of the graph.
 */
package com.melrerex.media_uploader.di.module;

import com.google.gson.Gson;
import com.melrerex.media_uploader.data.HarService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

public final class HarServiceFactory implements Factory<HarService> {
  private final Provider<OkHttpClient> okHttpProvider;

  private final Provider<Gson> gsonProvider;

  public HarServiceFactory(Provider<OkHttpClient> okHttpProvider, Provider<Gson> gsonProvider) {
    this.okHttpProvider = okHttpProvider;
    this.gsonProvider = gsonProvider;
  }

  public static HarServiceFactory create(Provider<OkHttpClient> okHttpProvider, Provider<Gson> gsonProvider) {
    return new HarServiceFactory(okHttpProvider, gsonProvider);
  }

  public static HarService provideHarService(OkHttpClient okHttpClient, Gson gson) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideHarService(okHttpClient, gson), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HarService get() {
    return provideHarService(okHttpProvider.get(), gsonProvider.get());
  }
}
