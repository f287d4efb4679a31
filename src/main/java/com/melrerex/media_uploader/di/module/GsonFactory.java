/*
 * Supplies Gson from DataModule.provideGson and throws on a null result. The factory has no state,
 * so create() returns one shared instance, held in a lazily loaded holder class.
 */
package com.melrerex.media_uploader.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return provideGson();
  }

  public static GsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Gson provideGson() {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The nested class loads only when create() is first called, which gives a lazy singleton
   * without locking.
   */
  private static final class InstanceHolder {
    private static final GsonFactory INSTANCE = new GsonFactory();
  }
}
