/*
 * Creates FcmSendTokenWorkerFactory instances for dependency injection. It stores the two
 * providers passed to create() and passes them, unresolved, to newInstance(). The repository and
 * preferences are therefore only fetched when a worker is actually built, not when this object or
 * the factory it makes is created.
 */
package com.melrerex.media_uploader.workers;

import android.content.SharedPreferences;

import com.melrerex.media_uploader.data.HarRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds an FcmSendTokenWorkerFactory from the two providers. A new factory is made on every get().
 */
public final class FcmSendTokenWorkerFactory_Factory implements Factory<FcmSendTokenWorkerFactory> {
  private final Provider<HarRepository> harRepositoryProvider;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public FcmSendTokenWorkerFactory_Factory(Provider<HarRepository> harRepositoryProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.harRepositoryProvider = harRepositoryProvider;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public FcmSendTokenWorkerFactory get() {
    // The providers themselves are passed on, not their get() results, so nothing is resolved
    // here.
    return newInstance(harRepositoryProvider, sharedPreferencesProvider);
  }

  public static FcmSendTokenWorkerFactory_Factory create(
      Provider<HarRepository> harRepositoryProvider,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new FcmSendTokenWorkerFactory_Factory(harRepositoryProvider, sharedPreferencesProvider);
  }

  /**
   * Lets code that already holds both providers build the factory directly, without this wrapper.
   */
  public static FcmSendTokenWorkerFactory newInstance(Provider<HarRepository> harRepository,
      Provider<SharedPreferences> sharedPreferences) {
    return new FcmSendTokenWorkerFactory(harRepository, sharedPreferences);
  }
}
