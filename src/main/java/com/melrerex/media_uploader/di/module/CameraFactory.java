package com.melrerex.media_uploader.di.module;

import android.content.Context;

import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil;

import e.a.e_2;
import e.a.h_2;
import g.a.a;

public final class CameraFactory implements e_2<CameraConnectionUtil> {
  private final a<Context> contextProvider;

  public CameraFactory(a<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  public static CameraFactory create(a<Context> contextProvider) {
    return new CameraFactory(contextProvider);
  }

  /**
   * Depends only on the Context. In AppComponentImpl its only ordering constraint is that it
   * follows the Context provider.
   */
  public static CameraConnectionUtil provideCamera(Context context) {
    return h_2.c(DataModule.INSTANCE.provideCameraHelper(context), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public CameraConnectionUtil get() {
    return provideCamera(contextProvider.get());
  }
}
