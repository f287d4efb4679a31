/*
 * Builds the app-wide object graph from one MyApplication and hands out repositories, the video
 * manager and the camera helper through the AppComponent accessors. initialize wires each provider
 * once, in dependency order, so every provider exists before any provider that reads it. Most
 * providers are wrapped in DoubleCheck, so the first get() builds the object and later calls
 * return that same instance. The context, worker-factory and worker-map providers are unwrapped
 * and rebuild their value on each get(). Apart from storing the application, nothing is
 * constructed during initialize; objects are built when an accessor or a dependent provider first
 * calls get().
 */
package com.melrerex.media_uploader.di.component;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.gson.Gson;
import com.melrerex.media_uploader.MyApplication;
import com.melrerex.media_uploader.data.AppDatabase;
import com.melrerex.media_uploader.data.AppPreferences;
import com.melrerex.media_uploader.data.HarRepository;
import com.melrerex.media_uploader.data.HarService;
import com.melrerex.media_uploader.data.HarSigningInterceptor;
import com.melrerex.media_uploader.data.ListingPhotoRepository;
import com.melrerex.media_uploader.data.MediaRepository;
import com.melrerex.media_uploader.data.TokenRefresher;
import com.melrerex.media_uploader.data.VideoDataManager;
import com.melrerex.media_uploader.data.VirtualTourRepository;
import com.melrerex.media_uploader.di.module.AmazonS3ClientFactory;
import com.melrerex.media_uploader.di.module.AppDatabaseFactory;
import com.melrerex.media_uploader.di.module.CameraFactory;
import com.melrerex.media_uploader.di.module.ChildWorkerFactory;
import com.melrerex.media_uploader.di.module.CognitoCredentialsFactory;
import com.melrerex.media_uploader.di.module.ContextFactory;
import com.melrerex.media_uploader.di.module.GsonFactory;
import com.melrerex.media_uploader.di.module.HarRepositoryFactory;
import com.melrerex.media_uploader.di.module.HarServiceFactory;
import com.melrerex.media_uploader.di.module.HarSigningInterceptorFactory;
import com.melrerex.media_uploader.di.module.HarWorkerFactory;
import com.melrerex.media_uploader.di.module.HarWorkerFactory_Factory;
import com.melrerex.media_uploader.di.module.ListingPhotoRepositoryFactory;
import com.melrerex.media_uploader.di.module.MediaRepositoryFactory;
import com.melrerex.media_uploader.di.module.OkHttpClientFactory;
import com.melrerex.media_uploader.di.module.PreferenceStoreFactory;
import com.melrerex.media_uploader.di.module.SharedPreferencesFactory;
import com.melrerex.media_uploader.di.module.TokenRefresherFactory;
import com.melrerex.media_uploader.di.module.TransferUtilityProvider_Factory;
import com.melrerex.media_uploader.di.module.VideoDataManagerFactory;
import com.melrerex.media_uploader.di.module.VirtualTourRepositoryFactory;
import com.melrerex.media_uploader.di.module.WorkManagerFactory;
import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil;
import com.melrerex.media_uploader.workers.FcmSendTokenWorker;
import com.melrerex.media_uploader.workers.FcmSendTokenWorkerFactory;
import com.melrerex.media_uploader.workers.FcmSendTokenWorkerFactory_Factory;

import java.util.Map;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Holds one provider per binding, and all of them share the providers created before them, so
 * singletons such as harService, database and s3Client are the same objects in every repository.
 */
public final class AppComponentImpl implements AppComponent {
  /**
   * Wraps the instance passed to create; every Context in the graph ultimately comes from here
   * through the context provider.
   */
  private Provider<MyApplication> application;

  /**
   * Unscoped, which costs nothing because ContextFactory only returns the application object it is
   * given.
   */
  private Provider<Context> context;

  private Provider<SharedPreferences> preferences;

  private Provider<Gson> gson;

  private Provider<AppPreferences> preferenceStore;

  private Provider<HarSigningInterceptor> signingInterceptor;

  private Provider<TokenRefresher> tokenRefresher;

  private Provider<OkHttpClient> okHttpClient;

  private Provider<HarService> harService;

  private Provider<AppDatabase> database;

  private Provider<HarRepository> harRepository;

  private Provider<FcmSendTokenWorkerFactory> fcmWorkerFactory;

  /**
   * Keyed by worker class, with exactly one entry (FcmSendTokenWorker), so the worker factory can
   * look up no other worker type through this map.
   */
  private Provider<Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>> workerProviderMap;

  private Provider<HarWorkerFactory> workerFactoryProvider;

  private Provider<WorkManager> workManager;

  private Provider<CognitoCredentialsProvider> credentialsProvider;

  private Provider<AmazonS3Client> s3Client;

  private Provider<TransferUtility> transferUtility;

  private Provider<VirtualTourRepository> virtualTourRepository;

  private Provider<ListingPhotoRepository> listingPhotoRepository;

  private Provider<VideoDataManager> videoDataManager;

  private Provider<MediaRepository> mediaRepository;

  private Provider<CameraConnectionUtil> cameraProvider;

  /**
   * Private: the only way to build a component is builder().create(...), which rejects a null
   * application before initialize runs.
   */
  private AppComponentImpl(MyApplication applicationParam) {
    initialize(applicationParam);
  }

  public static AppComponent.AppComponentFactory builder() {
    return new Builder();
  }

  /**
   * Order matters: each create(...) call must receive providers that were already assigned,
   * because a null field passed here would only fail later, on the first get().
   */
  @SuppressWarnings("unchecked")
  private void initialize(final MyApplication applicationParam) {
    this.application = InstanceFactory.create(applicationParam);
    this.context = ContextFactory.create(application);
    // Scoped so SharedPreferences is looked up once and the same object reaches the preference
    // store, the worker factory and the HAR repository.
    this.preferences = DoubleCheck.provider(SharedPreferencesFactory.create(context));
    this.gson = DoubleCheck.provider(GsonFactory.create());
    this.preferenceStore = DoubleCheck.provider(PreferenceStoreFactory.create(preferences, gson));
    this.signingInterceptor = DoubleCheck.provider(HarSigningInterceptorFactory.create(context, preferenceStore));
    this.tokenRefresher = DoubleCheck.provider(TokenRefresherFactory.create(context, preferenceStore, signingInterceptor, gson));
    // tokenRefresher and okHttpClient read the same scoped signingInterceptor provider, so the
    // refresher and the HTTP client share one interceptor instance.
    this.okHttpClient = DoubleCheck.provider(OkHttpClientFactory.create(tokenRefresher, signingInterceptor));
    this.harService = DoubleCheck.provider(HarServiceFactory.create(okHttpClient, gson));
    this.database = DoubleCheck.provider(AppDatabaseFactory.create(context));
    // The repository needs WorkManager, which needs the worker factory, which needs the repository:
    // a delegate is created first and bound once the repository provider exists.
    this.harRepository = new DelegateFactory<>();
    // Receives the still-unbound delegate rather than the real repository; a get() through it
    // before the delegate is set fails.
    this.fcmWorkerFactory = FcmSendTokenWorkerFactory_Factory.create(harRepository, preferences);
    // The capacity of 1 matches the single put below; registering another worker means adding
    // another put.
    MapProviderFactory.Builder workerMapBuilder = MapProviderFactory.builder(1);
    workerMapBuilder.put(FcmSendTokenWorker.class, fcmWorkerFactory);
    this.workerProviderMap = workerMapBuilder.build();
    this.workerFactoryProvider = HarWorkerFactory_Factory.create(workerProviderMap);
    // WorkManager receives the unscoped worker-factory provider, but the DoubleCheck here means
    // that factory is built at most once, when WorkManager is first built.
    this.workManager = DoubleCheck.provider(WorkManagerFactory.create(context, workerFactoryProvider));
    // Must run exactly once and before any get() on harRepository or fcmWorkerFactory; the inner
    // DoubleCheck keeps a single repository even though callers reach it through the delegate.
    DelegateFactory.setDelegate(harRepository, DoubleCheck.provider(HarRepositoryFactory.create(context, harService, database, preferences, preferenceStore, workManager)));
    // Credentials feed the S3 client, and the client feeds TransferUtility; all three are scoped,
    // so every media repository shares one client and one transfer utility.
    this.credentialsProvider = DoubleCheck.provider(CognitoCredentialsFactory.create(context));
    this.s3Client = DoubleCheck.provider(AmazonS3ClientFactory.create(credentialsProvider));
    this.transferUtility = DoubleCheck.provider(TransferUtilityProvider_Factory.create(context, s3Client));
    this.virtualTourRepository = DoubleCheck.provider(VirtualTourRepositoryFactory.create(context, harService, database, preferenceStore, s3Client, transferUtility, okHttpClient, gson));
    this.listingPhotoRepository = DoubleCheck.provider(ListingPhotoRepositoryFactory.create(harService, database, preferenceStore, s3Client));
    this.videoDataManager = DoubleCheck.provider(VideoDataManagerFactory.create(harService, database, transferUtility, gson));
    this.mediaRepository = DoubleCheck.provider(MediaRepositoryFactory.create(context, harService, database, s3Client, transferUtility, okHttpClient));
    this.cameraProvider = DoubleCheck.provider(CameraFactory.create(context));
  }

  /**
   * Each accessor calls get() on a scoped provider: the first call builds the object and its whole
   * dependency chain, and later calls return the cached instance. For HarRepository, that chain
   * also includes WorkManager.
   */
  @Override
  public HarRepository provideHarRepository() {
    return harRepository.get();
  }

  @Override
  public MediaRepository provideMediaRepository() {
    return mediaRepository.get();
  }

  @Override
  public ListingPhotoRepository provideListingRepository() {
    return listingPhotoRepository.get();
  }

  @Override
  public CameraConnectionUtil provideCameraHelper() {
    return cameraProvider.get();
  }

  @Override
  public VideoDataManager provideVideoRepository() {
    return videoDataManager.get();
  }

  @Override
  public VirtualTourRepository provideVirtualTourRepository() {
    return virtualTourRepository.get();
  }

  /**
   * The only construction path; Preconditions.checkNotNull throws on a null application before any
   * provider is wired.
   */
  private static final class Builder implements AppComponent.AppComponentFactory {
    @Override
    public AppComponent create(MyApplication application) {
      Preconditions.checkNotNull(application);
      return new AppComponentImpl(application);
    }
  }
}
