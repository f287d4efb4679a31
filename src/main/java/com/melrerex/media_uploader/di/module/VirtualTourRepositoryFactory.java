/*
 * Supplies VirtualTourRepository by forwarding eight values to DataModule's
 * provideVirtualTourRepository: Context, HarService, AppDatabase, AppPreferences, the S3 client,
 * TransferUtility, OkHttpClient and Gson. The constructor and create() keep the eight providers,
 * and get() resolves them in field order. The static provideVirtualTourRepository passes the
 * values through and throws if the module returns null. It has the widest set of inputs among
 * these factories, taking the S3 client, the transfer utility and the preference store together.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarService;
import com.melrerex.media_uploader.data.VirtualTourRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

/**
 * Builds a VirtualTourRepository from eight dependencies. It caches nothing, so each get() asks
 * every provider again and returns a new repository.
 */
public final class VirtualTourRepositoryFactory implements Factory<VirtualTourRepository> {
  /**
   * The eight fields keep the same order as the constructor and the get() argument list. Adding a
   * dependency means updating all three together with create().
   */
  private final Provider<Context> contextProvider;

  private final Provider<HarService> serviceProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<AppPreferences> preferenceStoreProvider;

  /**
   * The S3 client is resolved fifth, after the preference store, so a failure in any of the first
   * four providers means it is never asked.
   */
  private final Provider<AmazonS3Client> s3ClientProvider;

  private final Provider<TransferUtility> transferUtilityProvider;

  /**
   * OkHttpClient is requested only after the S3 client and the transfer utility have both been
   * resolved.
   */
  private final Provider<OkHttpClient> okHttpClientProvider;

  /**
   * Gson is resolved last on every get().
   */
  private final Provider<Gson> gsonProvider;

  /**
   * Assigns the providers without resolving any, so this constructor cannot fail because of a
   * dependency.
   */
  public VirtualTourRepositoryFactory(Provider<Context> contextProvider,
      Provider<HarService> serviceProvider, Provider<AppDatabase> databaseProvider,
      Provider<AppPreferences> preferenceStoreProvider, Provider<AmazonS3Client> s3ClientProvider,
      Provider<TransferUtility> transferUtilityProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
    this.databaseProvider = databaseProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.s3ClientProvider = s3ClientProvider;
    this.transferUtilityProvider = transferUtilityProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public VirtualTourRepository get() {
    // Every provider is resolved on each call, so any sharing of instances depends on the scoping
    // of the providers passed in.
    return provideVirtualTourRepository(contextProvider.get(), serviceProvider.get(), databaseProvider.get(), preferenceStoreProvider.get(), s3ClientProvider.get(), transferUtilityProvider.get(), okHttpClientProvider.get(), gsonProvider.get());
  }

  /**
   * Only stores the providers and resolves none of them until get() runs.
   */
  public static VirtualTourRepositoryFactory create(Provider<Context> contextProvider,
      Provider<HarService> serviceProvider, Provider<AppDatabase> databaseProvider,
      Provider<AppPreferences> preferenceStoreProvider, Provider<AmazonS3Client> s3ClientProvider,
      Provider<TransferUtility> transferUtilityProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider) {
    return new VirtualTourRepositoryFactory(contextProvider, serviceProvider, databaseProvider, preferenceStoreProvider, s3ClientProvider, transferUtilityProvider, okHttpClientProvider, gsonProvider);
  }

  /**
   * Usable without a factory instance. It delegates to
   * DataModule.INSTANCE.provideVirtualTourRepository.
   */
  public static VirtualTourRepository provideVirtualTourRepository(Context context,
      HarService service, AppDatabase appDatabase, AppPreferences preferenceStore,
      AmazonS3Client s3Client, TransferUtility transferUtility, OkHttpClient okHttpClient,
      Gson gson) {
    // If the module returns null, this fails with NullPointerException instead of letting null
    // reach the injection site.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideVirtualTourRepository(context, service, appDatabase, preferenceStore, s3Client, transferUtility, okHttpClient, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
