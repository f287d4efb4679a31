/*
 * Supplies MediaRepository by forwarding six resolved dependencies to DataModule's
 * provideMediaRepository: Context, HarService, AppDatabase, the S3 client, TransferUtility and
 * OkHttpClient. The constructor and create() keep only the providers. get() resolves them left to
 * right and passes them to the static provideMediaRepository, which throws NullPointerException
 * with its message if the module returns null. The factory caches nothing itself.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.HarService;
import com.melrerex.media_uploader.data.MediaRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Supplies MediaRepository, exposed as provideMediaRepository. It takes both the S3 client and the
 * transfer utility, so it can be created only after both providers exist.
 */
public final class MediaRepositoryFactory implements Factory<MediaRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<HarService> apiProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<AmazonS3Client> s3ClientProvider;

  private final Provider<TransferUtility> transferUtilityProvider;

  /**
   * The OkHttpClient provider is resolved last, so an exception from an earlier provider stops the
   * client from being requested.
   */
  private final Provider<OkHttpClient> okHttpProvider;

  /**
   * Stores the providers only and asks none of them, so the factory can exist before the S3 client
   * or transfer utility is built.
   */
  public MediaRepositoryFactory(Provider<Context> contextProvider, Provider<HarService> apiProvider,
      Provider<AppDatabase> databaseProvider, Provider<AmazonS3Client> s3ClientProvider,
      Provider<TransferUtility> transferUtilityProvider, Provider<OkHttpClient> okHttpProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
    this.s3ClientProvider = s3ClientProvider;
    this.transferUtilityProvider = transferUtilityProvider;
    this.okHttpProvider = okHttpProvider;
  }

  public static MediaRepositoryFactory create(Provider<Context> contextProvider, Provider<HarService> apiProvider,
      Provider<AppDatabase> databaseProvider, Provider<AmazonS3Client> s3ClientProvider,
      Provider<TransferUtility> transferUtilityProvider, Provider<OkHttpClient> okHttpProvider) {
    return new MediaRepositoryFactory(contextProvider, apiProvider, databaseProvider, s3ClientProvider, transferUtilityProvider, okHttpProvider);
  }

  /**
   * Takes values that are already resolved, so a caller holding its own instances can build a
   * repository without providers.
   */
  public static MediaRepository provideMediaRepository(Context context, HarService api,
      AppDatabase database, AmazonS3Client s3Client, TransferUtility transferUtility,
      OkHttpClient okHttpClient) {
    // A null from the module throws NullPointerException here instead of reaching the injection
    // site.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideMediaRepository(context, api, database, s3Client, transferUtility, okHttpClient), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Every call to get() asks all six providers again before building. An exception from any of
   * them, including the credentials chain behind the S3 client, propagates out of this call.
   */
  @Override
  public MediaRepository get() {
    return provideMediaRepository(contextProvider.get(), apiProvider.get(), databaseProvider.get(), s3ClientProvider.get(), transferUtilityProvider.get(), okHttpProvider.get());
  }
}
