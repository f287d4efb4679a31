/*
 * Turns DataModule's provideVideoRepository into a Factory for VideoDataManager. The constructor
 * and create() store the service, database, TransferUtility and Gson providers, and get() resolves
 * them in that order. The static provideVideoDataManager passes the values on and checks the
 * result for null. The static method also works alone with values already in hand.
 */
package com.melrerex.media_uploader.di.module;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.google.gson.Gson;
import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.HarService;
import com.melrerex.media_uploader.data.VideoDataManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies a VideoDataManager from the service, database, transfer utility and Gson providers. It
 * holds no instance, so each get() creates a new one.
 */
public final class VideoDataManagerFactory implements Factory<VideoDataManager> {
  private final Provider<HarService> serviceProvider;

  private final Provider<AppDatabase> databaseProvider;

  /**
   * Resolved third on every get(); if HarService or AppDatabase throws first, this provider is
   * never asked.
   */
  private final Provider<TransferUtility> transferUtilityProvider;

  /**
   * Gson is resolved last, so it is needed only when all three earlier providers succeed.
   */
  private final Provider<Gson> gsonProvider;

  public VideoDataManagerFactory(Provider<HarService> serviceProvider,
      Provider<AppDatabase> databaseProvider, Provider<TransferUtility> transferUtilityProvider,
      Provider<Gson> gsonProvider) {
    this.serviceProvider = serviceProvider;
    this.databaseProvider = databaseProvider;
    this.transferUtilityProvider = transferUtilityProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public VideoDataManager get() {
    // Each call asks every provider again, so whether instances are shared depends on the
    // providers' own scoping.
    return provideVideoDataManager(serviceProvider.get(), databaseProvider.get(), transferUtilityProvider.get(), gsonProvider.get());
  }

  /**
   * Only stores the providers; none is resolved until get() runs.
   */
  public static VideoDataManagerFactory create(Provider<HarService> serviceProvider,
      Provider<AppDatabase> databaseProvider, Provider<TransferUtility> transferUtilityProvider,
      Provider<Gson> gsonProvider) {
    return new VideoDataManagerFactory(serviceProvider, databaseProvider, transferUtilityProvider, gsonProvider);
  }

  /**
   * The name differs from the module's provideVideoRepository, but both take the same four values
   * in the same order.
   */
  public static VideoDataManager provideVideoDataManager(HarService service,
      AppDatabase appDatabase, TransferUtility transferUtility, Gson gson) {
    // The module's provideVideoRepository must not return null; a null result throws
    // NullPointerException with this message.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideVideoRepository(service, appDatabase, transferUtility, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
