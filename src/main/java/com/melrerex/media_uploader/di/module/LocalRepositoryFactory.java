package com.melrerex.media_uploader.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.t;

import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarRepository;
import com.melrerex.media_uploader.data.HarService;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

/**
 * Builds the HarRepository that sits in the dependency cycle. It takes WorkManager, and
 * WorkManager's worker factory in turn needs this repository.
 */
public final class LocalRepositoryFactory implements e_2<HarRepository> {
  private final a<Context> contextProvider;

  private final a<HarService> apiProvider;

  private final a<AppDatabase> databaseProvider;

  private final a<SharedPreferences> preferencesProvider;

  private final a<AppPreferences> preferenceStoreProvider;

  private final a<t> workManagerProvider;

  public LocalRepositoryFactory(a<Context> contextProvider, a<HarService> apiProvider,
      a<AppDatabase> databaseProvider, a<SharedPreferences> preferencesProvider,
      a<AppPreferences> preferenceStoreProvider, a<t> workManagerProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
    this.preferencesProvider = preferencesProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.workManagerProvider = workManagerProvider;
  }

  public static LocalRepositoryFactory create(a<Context> contextProvider,
      a<HarService> apiProvider, a<AppDatabase> databaseProvider,
      a<SharedPreferences> preferencesProvider, a<AppPreferences> preferenceStoreProvider,
      a<t> workManagerProvider) {
    return new LocalRepositoryFactory(contextProvider, apiProvider, databaseProvider, preferencesProvider, preferenceStoreProvider, workManagerProvider);
  }

  /**
   * Takes both the raw SharedPreferences and the AppPreferences built from them, so both providers
   * must exist before this factory is created.
   */
  public static HarRepository provideLocalRepository(Context context, HarService api,
      AppDatabase database, SharedPreferences sharedPreferences, AppPreferences preferenceStore,
      t workManager) {
    return h_2.c(DataModule.INSTANCE.provideUploadScheduler(context, api, database, sharedPreferences, preferenceStore, workManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Arguments are evaluated left to right, so WorkManager is resolved last, after the database and
   * preferences. An exception from an earlier provider means WorkManager is never asked.
   */
  @Override
  public HarRepository get() {
    return provideLocalRepository(contextProvider.get(), apiProvider.get(), databaseProvider.get(), preferencesProvider.get(), preferenceStoreProvider.get(), workManagerProvider.get());
  }
}
