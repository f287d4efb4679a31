package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarSigningInterceptor;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

/**
 * Supplies the HarSigningInterceptor and needs AppPreferences. TokenRefresher and the OkHttpClient
 * both take its result, so it sits between the preference store and the network providers in the
 * build order.
 */
public final class ConfigStoreFactory implements e_2<HarSigningInterceptor> {
  private final a<Context> contextProvider;

  private final a<AppPreferences> preferenceStoreProvider;

  public ConfigStoreFactory(a<Context> contextProvider,
      a<AppPreferences> preferenceStoreProvider) {
    this.contextProvider = contextProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
  }

  public static ConfigStoreFactory create(a<Context> contextProvider,
      a<AppPreferences> preferenceStoreProvider) {
    return new ConfigStoreFactory(contextProvider, preferenceStoreProvider);
  }

  public static HarSigningInterceptor provideConfigStore(Context context,
      AppPreferences preferenceStore) {
    return h_2.c(DataModule.INSTANCE.provideHarSigningInterceptor(context, preferenceStore), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public HarSigningInterceptor get() {
    return provideConfigStore(contextProvider.get(), preferenceStoreProvider.get());
  }
}
