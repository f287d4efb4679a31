package com.melrerex.media_uploader.di.module;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

/**
 * Builds the S3 client from the Cognito credentials provider. The transfer utility and the media
 * and listing repositories all take the client from here.
 */
public final class AmazonS3ClientFactory implements e_2<AmazonS3Client> {
  private final a<CognitoCredentialsProvider> credentialsProvider;

  public AmazonS3ClientFactory(a<CognitoCredentialsProvider> credentialsProvider) {
    this.credentialsProvider = credentialsProvider;
  }

  public static AmazonS3ClientFactory create(a<CognitoCredentialsProvider> credentialsProvider) {
    return new AmazonS3ClientFactory(credentialsProvider);
  }

  public static AmazonS3Client provideS3Client(CognitoCredentialsProvider credentials) {
    return h_2.c(DataModule.INSTANCE.provideAmazonS3Client(credentials), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public AmazonS3Client get() {
    return provideS3Client(credentialsProvider.get());
  }
}
