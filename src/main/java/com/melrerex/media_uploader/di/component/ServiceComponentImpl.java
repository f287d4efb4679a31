/*
 * Fills the HarRepository field of a MyFirebaseMessagingService from an existing AppComponent, so
 * the service uses the app graph's single repository rather than building its own.
 */
package com.melrerex.media_uploader.di.component;

import com.melrerex.media_uploader.services.MyFirebaseMessagingService;
import com.melrerex.media_uploader.services.MyFirebaseMessagingService_MembersInjector;

import dagger.internal.Preconditions;

public final class ServiceComponentImpl implements ServiceComponent {
  private final AppComponent appComponent;

  private ServiceComponentImpl(AppComponent appComponentParam) {
    this.appComponent = appComponentParam;
  }

  public static ServiceComponent.ServiceComponentFactory factory() {
    return new Factory();
  }

  @Override
  public void injectMyFirebaseMessagingService(MyFirebaseMessagingService service) {
    injectService(service);
  }

  /**
   * The null check turns a null repository from the app component into a NullPointerException with
   * this message, before the field is touched.
   */
  private MyFirebaseMessagingService injectService(MyFirebaseMessagingService instance) {
    // The HarRepository comes through provideHarRepository, which returns the repository bound
    // through the delegate in AppComponentImpl.
    MyFirebaseMessagingService_MembersInjector.injectDataManager(instance, Preconditions.checkNotNull(appComponent.provideHarRepository(), "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  /**
   * Rejects a null AppComponent up front, so injection never dereferences a missing parent
   * component.
   */
  private static final class Factory implements ServiceComponent.ServiceComponentFactory {
    @Override
    public ServiceComponent create(AppComponent appComponent) {
      Preconditions.checkNotNull(appComponent);
      return new ServiceComponentImpl(appComponent);
    }
  }
}
