/*
 * Builds a CameraConnectionUtil by passing the provided Context to DataModule.provideCameraHelper,
 * rejecting a null result with a NullPointerException. Every get() asks DataModule anew, so the
 * single camera helper comes from the DoubleCheck wrapper in AppComponentImpl.
 */
package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class CameraFactory implements Factory<CameraConnectionUtil> {
  private final Provider<Context> contextProvider;

  public CameraFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static CameraFactory create(Provider<Context> contextProvider) {
    return new CameraFactory(contextProvider);
  }

  public static CameraConnectionUtil provideCamera(Context context) {
    return Preconditions.checkNotNull(DataModule.INSTANCE.provideCameraHelper(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CameraConnectionUtil get() {
    return provideCamera(contextProvider.get());
  }
}
