/*
 * Writes the HarRepository straight into the service's dataManager field. The private constructor
 * keeps the class from being instantiated, so only the static method is used.
 */
package com.melrerex.media_uploader.services;

import com.melrerex.media_uploader.data.HarRepository;

/**
 * Sets the injected members of MyFirebaseMessagingService for ServiceComponentImpl.
 */
public final class MyFirebaseMessagingService_MembersInjector {
  private MyFirebaseMessagingService_MembersInjector() {
  }

  public static void injectDataManager(MyFirebaseMessagingService instance,
      HarRepository harRepository) {
    instance.dataManager = harRepository;
  }
}
