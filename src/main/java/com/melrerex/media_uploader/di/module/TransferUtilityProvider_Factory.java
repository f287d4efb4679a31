/*
 * Dagger factory for TransferUtility. get() takes a Context and an AmazonS3Client from their
 * providers on each call and passes them to DataModule.INSTANCE.provideTransferUtility.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TransferUtilityProvider_Factory implements Factory<TransferUtility> {
  private final Provider<Context> contextProvider;

  private final Provider<AmazonS3Client> s3ClientProvider;

  public TransferUtilityProvider_Factory(Provider<Context> contextProvider,
      Provider<AmazonS3Client> s3ClientProvider) {
    this.contextProvider = contextProvider;
    this.s3ClientProvider = s3ClientProvider;
  }

  @Override
  public TransferUtility get() {
    return provideTransferUtility(contextProvider.get(), s3ClientProvider.get());
  }

  public static TransferUtilityProvider_Factory create(Provider<Context> contextProvider,
      Provider<AmazonS3Client> s3ClientProvider) {
    return new TransferUtilityProvider_Factory(contextProvider, s3ClientProvider);
  }

  public static TransferUtility provideTransferUtility(Context context, AmazonS3Client s3Client) {
    // checkNotNull turns a null result from the module into a NullPointerException carrying the
    // message shown, because the provider method is not declared nullable.
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideTransferUtility(context, s3Client), "Cannot return null from a non-@Nullable @Provides method");
  }
}
