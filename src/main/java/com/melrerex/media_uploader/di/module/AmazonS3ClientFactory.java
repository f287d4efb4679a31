/*
 * Builds an AmazonS3Client by fetching Cognito credentials from its provider on each get() and
 * passing them to DataModule.provideAmazonS3Client; a null result becomes a NullPointerException.
 * The factory caches nothing, so single-instance behaviour depends on the DoubleCheck wrapper in
 * AppComponentImpl.
 */
package com.melrerex.media_uploader.di.module;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AmazonS3ClientFactory implements Factory<AmazonS3Client> {
  private final Provider<CognitoCredentialsProvider> credentialsProvider;

  public AmazonS3ClientFactory(Provider<CognitoCredentialsProvider> credentialsProvider) {
    this.credentialsProvider = credentialsProvider;
  }

  public static AmazonS3ClientFactory create(Provider<CognitoCredentialsProvider> credentialsProvider) {
    return new AmazonS3ClientFactory(credentialsProvider);
  }

  /**
   * Static so a client can be built from credentials directly, without going through a provider.
   */
  public static AmazonS3Client provideS3Client(CognitoCredentialsProvider credentials) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideAmazonS3Client(credentials), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AmazonS3Client get() {
    return provideS3Client(credentialsProvider.get());
  }
}
