package com.melrerex.media_uploader.di.module;

import com.amazonaws.services.s3.AmazonS3Client;
import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarService;
import com.melrerex.media_uploader.data.ListingPhotoRepository;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

/**
 * Supplies the ListingPhotoRepository, exposed as provideListingRepository. It takes the S3 client
 * but neither the transfer utility nor a Context.
 */
public final class RemoteRepositoryFactory implements e_2<ListingPhotoRepository> {
  private final a<HarService> apiProvider;

  private final a<AppDatabase> databaseProvider;

  private final a<AppPreferences> preferenceStoreProvider;

  private final a<AmazonS3Client> s3ClientProvider;

  public RemoteRepositoryFactory(a<HarService> apiProvider, a<AppDatabase> databaseProvider,
      a<AppPreferences> preferenceStoreProvider, a<AmazonS3Client> s3ClientProvider) {
    this.apiProvider = apiProvider;
    this.databaseProvider = databaseProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.s3ClientProvider = s3ClientProvider;
  }

  public static RemoteRepositoryFactory create(a<HarService> apiProvider,
      a<AppDatabase> databaseProvider, a<AppPreferences> preferenceStoreProvider,
      a<AmazonS3Client> s3ClientProvider) {
    return new RemoteRepositoryFactory(apiProvider, databaseProvider, preferenceStoreProvider, s3ClientProvider);
  }

  /**
   * Arguments follow the module's order: service, database, preference store, then S3 client.
   * get() resolves them in that same order, so an exception from an earlier provider stops the
   * later ones from being asked.
   */
  public static ListingPhotoRepository provideRemoteRepository(HarService api, AppDatabase database,
      AppPreferences preferenceStore, AmazonS3Client s3Client) {
    return h_2.c(DataModule.INSTANCE.provideListingRepository(api, database, preferenceStore, s3Client), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ListingPhotoRepository get() {
    return provideRemoteRepository(apiProvider.get(), databaseProvider.get(), preferenceStoreProvider.get(), s3ClientProvider.get());
  }
}
