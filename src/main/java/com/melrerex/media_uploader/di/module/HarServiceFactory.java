package com.melrerex.media_uploader.di.module;

import com.google.gson.Gson;
import com.melrerex.media_uploader.data.HarService;

import e.a.e_2;
import e.a.h_2;
import g.a.a;
import okhttp3.OkHttpClient;

public final class HarServiceFactory implements e_2<HarService> {
  private final a<OkHttpClient> okHttpProvider;

  private final a<Gson> gsonProvider;

  public HarServiceFactory(a<OkHttpClient> okHttpProvider, a<Gson> gsonProvider) {
    this.okHttpProvider = okHttpProvider;
    this.gsonProvider = gsonProvider;
  }

  public static HarServiceFactory create(a<OkHttpClient> okHttpProvider, a<Gson> gsonProvider) {
    return new HarServiceFactory(okHttpProvider, gsonProvider);
  }

  /**
   * Takes the OkHttpClient built from TokenRefresher and HarSigningInterceptor. In
   * AppComponentImpl its provider must follow the client's.
   */
  public static HarService provideHarService(OkHttpClient okHttpClient, Gson gson) {
    return h_2.c(DataModule.INSTANCE.provideHarService(okHttpClient, gson), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HarService get() {
    return provideHarService(okHttpProvider.get(), gsonProvider.get());
  }
}
