/*
 * Builds a CognitoCredentialsProvider from the provided Context through
 * DataModule.provideCognitoCredentialsProvider, throwing NullPointerException if that returns
 * null. Each get() builds a fresh one; AppComponentImpl scopes it so the S3 client and every
 * repository behind it share one set of credentials.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.amazonaws.auth.CognitoCredentialsProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class CognitoCredentialsFactory implements Factory<CognitoCredentialsProvider> {
  private final Provider<Context> contextProvider;

  public CognitoCredentialsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static CognitoCredentialsFactory create(Provider<Context> contextProvider) {
    return new CognitoCredentialsFactory(contextProvider);
  }

  public static CognitoCredentialsProvider provideCredentials(Context context) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideCognitoCredentialsProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CognitoCredentialsProvider get() {
    return provideCredentials(contextProvider.get());
  }
}
