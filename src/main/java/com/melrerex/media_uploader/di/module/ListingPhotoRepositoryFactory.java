/*
 * Provides ListingPhotoRepository as a Factory over four providers: service, database, preference
 * store and S3 client. The constructor and create() only store them. get() resolves each once per
 * call and forwards the values to the static provideListingPhotoRepository, which calls
 * DataModule's provideListingRepository and throws NullPointerException if that returns null. No
 * instance is cached, so each get() makes a fresh call into the module.
 */
package com.melrerex.media_uploader.di.module;

import com.amazonaws.services.s3.AmazonS3Client;
import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarService;
import com.melrerex.media_uploader.data.ListingPhotoRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * Supplies the ListingPhotoRepository, exposed as provideListingRepository. It takes the S3 client
 * but neither the transfer utility nor a Context.
 */
public final class ListingPhotoRepositoryFactory implements Factory<ListingPhotoRepository> {
  private final Provider<HarService> apiProvider;

  private final Provider<AppDatabase> databaseProvider;

  private final Provider<AppPreferences> preferenceStoreProvider;

  private final Provider<AmazonS3Client> s3ClientProvider;

  /**
   * Stores the providers without calling them, so building the factory does not resolve the S3
   * client or the database.
   */
  public ListingPhotoRepositoryFactory(Provider<HarService> apiProvider, Provider<AppDatabase> databaseProvider,
      Provider<AppPreferences> preferenceStoreProvider, Provider<AmazonS3Client> s3ClientProvider) {
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.s3ClientProvider = s3ClientProvider;
  }

  /**
   * Equivalent to the constructor; nothing is resolved.
   */
  public static ListingPhotoRepositoryFactory create(Provider<HarService> apiProvider,
      Provider<AppDatabase> databaseProvider, Provider<AppPreferences> preferenceStoreProvider,
      Provider<AmazonS3Client> s3ClientProvider) {
    return new ListingPhotoRepositoryFactory(apiProvider, databaseProvider, preferenceStoreProvider, s3ClientProvider);
  }

  /**
   * Arguments follow the module's order: service, database, preference store, then S3 client.
   * get() resolves them in that same order, so an exception from an earlier provider stops the
   * later ones from being asked.
   */
  public static ListingPhotoRepository provideListingPhotoRepository(HarService api, AppDatabase database,
      AppPreferences preferenceStore, AmazonS3Client s3Client) {
    // Can be called without an instance when the four values are already at hand; the null check
    // still applies.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideListingRepository(api, database, preferenceStore, s3Client), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ListingPhotoRepository get() {
    return provideListingPhotoRepository(apiProvider.get(), databaseProvider.get(), preferenceStoreProvider.get(), s3ClientProvider.get());
  }
}
