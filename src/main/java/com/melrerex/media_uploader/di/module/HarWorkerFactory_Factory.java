/*
 * Dagger factory that builds a HarWorkerFactory from a map of worker classes to ChildWorkerFactory
 * providers. get() asks mapProvider for the map on every call and passes it to newInstance, so
 * nothing is cached here; create only wraps the provider.
 */
package com.melrerex.media_uploader.di.module;

import androidx.work.ListenableWorker;

import java.util.Map;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HarWorkerFactory_Factory implements Factory<HarWorkerFactory> {
  private final Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> mapProvider;

  public HarWorkerFactory_Factory(Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> mapProvider) {
    this.mapProvider = mapProvider;
  }

  @Override
  public HarWorkerFactory get() {
    return newInstance(mapProvider.get());
  }

  public static HarWorkerFactory_Factory create(Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> mapProvider) {
    return new HarWorkerFactory_Factory(mapProvider);
  }

  public static HarWorkerFactory newInstance(
      Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>> map) {
    return new HarWorkerFactory(map);
  }
}
