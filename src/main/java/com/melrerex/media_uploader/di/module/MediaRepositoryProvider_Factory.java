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
public final class MediaRepositoryProvider_Factory implements Factory<VirtualTourRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<HarService> serviceProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<AppPreferences> listingProvider;

  private final Provider<AmazonS3Client> s3ClientProvider;

  private final Provider<TransferUtility> transferUtilityProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  public MediaRepositoryProvider_Factory(Provider<Context> contextProvider,
      Provider<HarService> serviceProvider, Provider<AppDatabase> databaseProvider,
      Provider<AppPreferences> listingProvider, Provider<AmazonS3Client> s3ClientProvider,
      Provider<TransferUtility> transferUtilityProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.serviceProvider = serviceProvider;
    this.databaseProvider = databaseProvider;
    this.listingProvider = listingProvider;
    this.s3ClientProvider = s3ClientProvider;
    this.transferUtilityProvider = transferUtilityProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public VirtualTourRepository get() {
    // Every provider is resolved on each call, so any sharing of instances depends on the scoping
    // of the providers passed in.
    return provideMediaRepository(contextProvider.get(), serviceProvider.get(), databaseProvider.get(), listingProvider.get(), s3ClientProvider.get(), transferUtilityProvider.get(), okHttpClientProvider.get(), gsonProvider.get());
  }

  /**
   * Only stores the providers and resolves none of them until get() runs.
   */
  public static MediaRepositoryProvider_Factory create(Provider<Context> contextProvider,
      Provider<HarService> serviceProvider, Provider<AppDatabase> databaseProvider,
      Provider<AppPreferences> listingProvider, Provider<AmazonS3Client> s3ClientProvider,
      Provider<TransferUtility> transferUtilityProvider,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider) {
    return new MediaRepositoryProvider_Factory(contextProvider, serviceProvider, databaseProvider, listingProvider, s3ClientProvider, transferUtilityProvider, okHttpClientProvider, gsonProvider);
  }

  /**
   * Usable without a factory instance. It delegates to
   * DataModule.INSTANCE.providePictureRepository and passes the AppPreferences argument through as
   * listingRepository.
   */
  public static VirtualTourRepository provideMediaRepository(Context context,
      HarService service, AppDatabase appDatabase, AppPreferences listingRepository,
      AmazonS3Client s3Client, TransferUtility transferUtility, OkHttpClient okHttpClient,
      Gson gson) {
    // If the module returns null, this fails with NullPointerException instead of letting null
    // reach the injection site.
    return Preconditions.checkNotNull(DataModule.INSTANCE.providePictureRepository(context, service, appDatabase, listingRepository, s3Client, transferUtility, okHttpClient, gson), "Cannot return null from a non-@Nullable @Provides method");
  }
}
