package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.amazonaws.auth.CognitoCredentialsProvider;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

public final class CognitoCredentialsFactory implements e_2<CognitoCredentialsProvider> {
  private final a<Context> contextProvider;

  public CognitoCredentialsFactory(a<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static CognitoCredentialsFactory create(a<Context> contextProvider) {
    return new CognitoCredentialsFactory(contextProvider);
  }

  /**
   * Needs only a Context. It heads the S3 chain: the S3 client is built from these credentials,
   * and the transfer utility from that client.
   */
  public static CognitoCredentialsProvider provideCredentials(Context context) {
    return h_2.c(DataModule.INSTANCE.provideCognitoCredentialsProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CognitoCredentialsProvider get() {
    return provideCredentials(contextProvider.get());
  }
}
