package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.google.gson.Gson;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarSigningInterceptor;
import com.melrerex.media_uploader.data.TokenRefresher;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

/**
 * Supplies the TokenRefresher. It needs the HarSigningInterceptor provider as well as
 * AppPreferences and Gson, so it is created after both. The OkHttpClient provider takes it next.
 */
public final class NetworkStoreFactory implements e_2<TokenRefresher> {
  private final a<Context> contextProvider;

  private final a<AppPreferences> preferenceStoreProvider;

  private final a<HarSigningInterceptor> configStoreProvider;

  private final a<Gson> gsonProvider;

  public NetworkStoreFactory(a<Context> contextProvider,
      a<AppPreferences> preferenceStoreProvider, a<HarSigningInterceptor> configStoreProvider,
      a<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.configStoreProvider = configStoreProvider;
    this.gsonProvider = gsonProvider;
  }

  public static NetworkStoreFactory create(a<Context> contextProvider,
      a<AppPreferences> preferenceStoreProvider, a<HarSigningInterceptor> configStoreProvider,
      a<Gson> gsonProvider) {
    return new NetworkStoreFactory(contextProvider, preferenceStoreProvider, configStoreProvider, gsonProvider);
  }

  /**
   * In AppComponentImpl the Gson provider passed here is the same one given to the preference
   * store and HarService.
   */
  public static TokenRefresher provideNetworkStore(Context context, AppPreferences preferenceStore,
      HarSigningInterceptor configStore, Gson gson) {
    return h_2.c(DataModule.INSTANCE.provideHarTokenUpdater(context, preferenceStore, configStore, gson), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TokenRefresher get() {
    return provideNetworkStore(contextProvider.get(), preferenceStoreProvider.get(), configStoreProvider.get(), gsonProvider.get());
  }
}
