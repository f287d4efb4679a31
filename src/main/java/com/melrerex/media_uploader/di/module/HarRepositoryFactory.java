/*
 * Supplies HarRepository to the dependency graph through a Factory that holds six providers and
 * resolves them only when get() runs. The constructor and create() just store the providers. get()
 * pulls one value from each and hands them to the static provideHarRepository, which delegates to
 * DataModule and rejects a null result. Because nothing is resolved at construction, creating this
 * factory never touches WorkManager; only get() does.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarRepository;
import com.melrerex.media_uploader.data.HarService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Builds the HarRepository that sits in the dependency cycle. It takes WorkManager, and
 * WorkManager's worker factory in turn needs this repository.
 */
public final class HarRepositoryFactory implements Factory<HarRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<HarService> apiProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<SharedPreferences> preferencesProvider;

  private final Provider<AppPreferences> preferenceStoreProvider;

  /**
   * This provider is asked on every get() and its result is not held here, so whether repositories
   * share one WorkManager depends on how this provider is scoped.
   */
  private final Provider<WorkManager> workManagerProvider;

  public HarRepositoryFactory(Provider<Context> contextProvider, Provider<HarService> apiProvider,
      Provider<AppDatabase> databaseProvider, Provider<SharedPreferences> preferencesProvider,
      Provider<AppPreferences> preferenceStoreProvider, Provider<WorkManager> workManagerProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
    this.preferencesProvider = preferencesProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.workManagerProvider = workManagerProvider;
  }

  /**
   * Equivalent to calling the constructor; it resolves no provider.
   */
  public static HarRepositoryFactory create(Provider<Context> contextProvider,
      Provider<HarService> apiProvider, Provider<AppDatabase> databaseProvider,
      Provider<SharedPreferences> preferencesProvider, Provider<AppPreferences> preferenceStoreProvider,
      Provider<WorkManager> workManagerProvider) {
    return new HarRepositoryFactory(contextProvider, apiProvider, databaseProvider, preferencesProvider, preferenceStoreProvider, workManagerProvider);
  }

  /**
   * Takes both the raw SharedPreferences and the AppPreferences built from them, so both providers
   * must exist before this factory is created.
   */
  public static HarRepository provideHarRepository(Context context, HarService api,
      AppDatabase database, SharedPreferences sharedPreferences, AppPreferences preferenceStore,
      WorkManager workManager) {
    // Preconditions.checkNotNull throws NullPointerException with this message if DataModule
    // returns null, so callers never receive a null repository.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideHarRepository(context, api, database, sharedPreferences, preferenceStore, workManager), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Arguments are evaluated left to right, so WorkManager is resolved last, after the database and
   * preferences. An exception from an earlier provider means WorkManager is never asked.
   */
  @Override
  public HarRepository get() {
    return provideHarRepository(contextProvider.get(), apiProvider.get(), databaseProvider.get(), preferencesProvider.get(), preferenceStoreProvider.get(), workManagerProvider.get());
  }
}
