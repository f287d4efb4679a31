/*
 * Builds the app's singleton data layer. It covers preferences, the Room database, AWS credentials
 * with an S3 client and transfer utility, a Retrofit service over a shared OkHttp client, and the
 * repositories that combine them. One Gson instance carries the custom adapters and goes to
 * preferences, the Retrofit converter, the token refresher and several repositories, so JSON
 * handling is the same in all of them. Because every provider is Singleton, each type is built
 * once per AppComponent, and consumers that ask for the same type share that object.
 */
package com.melrerex.media_uploader.di.module

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.room.Room
import androidx.work.WorkManager
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.melrerex.media_uploader.data.AppDatabase
import com.melrerex.media_uploader.data.AppPreferences
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.HarService
import com.melrerex.media_uploader.data.HarSigningInterceptor
import com.melrerex.media_uploader.data.TokenRefresher
import com.melrerex.media_uploader.data.ListingPhotoRepository
import com.melrerex.media_uploader.data.MediaRepository
import com.melrerex.media_uploader.data.VideoDataManager
import com.melrerex.media_uploader.data.VirtualTourRepository
import com.melrerex.media_uploader.data.model.ListingMediaDetailsContainer
import com.melrerex.media_uploader.data.model.ListingMediaDetailsContainer_MediaContainer_TypeAdapter
import com.melrerex.media_uploader.data.model.LocalDateTimeTypeAdapter
import com.melrerex.media_uploader.data.model.UriTypeAdapter
import com.melrerex.media_uploader.ui.main.vt.camera.CameraConnectionUtil
import com.melrerex.media_uploader.util.OkHttpClientFactory
import com.instabug.library.okhttplogger.InstabugOkhttpInterceptor
import dagger.Module
import dagger.Provides
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import org.threeten.bp.LocalDateTime
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit
import javax.inject.Singleton

@Module
object DataModule {

	@Singleton
	@Provides
	fun provideSharedPreferences(context: Context): SharedPreferences {
		return PreferenceManager.getDefaultSharedPreferences(context)
	}

	@Singleton
	@Provides
	fun providePreferenceHelper(sharedPreferences: SharedPreferences, gson: Gson): AppPreferences {
		return AppPreferences(sharedPreferences, gson)
	}

	@Singleton
	@Provides
	fun provideCognitoCredentialsProvider(context: Context): CognitoCredentialsProvider {
		return CognitoCachingCredentialsProvider(
				context,
				"COGNITO_IDENTITY_POOL_ID",
				Regions.US_EAST_1
		)
	}

	@Singleton
	@Provides
	fun provideAmazonS3Client(credentialsProvider: CognitoCredentialsProvider): AmazonS3Client {
		return AmazonS3Client(
				credentialsProvider,
				Region.getRegion(Regions.US_EAST_1)
		)
	}

	@Singleton
	@Provides
	fun provideTransferUtility(
			context: Context,
			amazonS3Client: AmazonS3Client
	): TransferUtility {
		return TransferUtility.builder()
				.s3Client(amazonS3Client)
				.context(context)
				.build()
	}

	@Singleton
	@Provides
	fun provideCameraHelper(context: Context) = CameraConnectionUtil(context)

	@Singleton
	@Provides
	fun provideHarRepository(
			context: Context,
			harService: HarService,
			appDatabase: AppDatabase,
			sharedPreferences: SharedPreferences,
			preferenceHelper: AppPreferences,
			workManager: WorkManager

	): HarRepository {
		// Because HarRepository asks for WorkManager, creating it for the first time triggers the
		// WorkManager.initialize call in AppModule.
		return HarRepository(
				context,
				harService,
				appDatabase,
				sharedPreferences,
				preferenceHelper,
                workManager
		)
	}

	@Singleton
	@Provides
	fun provideGson(): Gson {
		val gsonBuilder = GsonBuilder()
		gsonBuilder.registerTypeAdapter(
				ListingMediaDetailsContainer.MediaContainer::class.java,
				ListingMediaDetailsContainer_MediaContainer_TypeAdapter()
		)

		gsonBuilder.registerTypeAdapter(Uri::class.java, UriTypeAdapter())
		gsonBuilder.registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeTypeAdapter())

		return gsonBuilder.create()
	}

	@Provides
	@Singleton
	fun provideHarService(okHttpClient: OkHttpClient, gson: Gson): HarService {
		// Retrofit tries converter factories in the order they are added. The scalars converter
		// handles String and primitive bodies before Gson takes everything else, and service
		// methods may return RxJava 2 types.
		val retrofit = Retrofit.Builder()
				.baseUrl("https://api.mediaservice.example/")
				.client(okHttpClient)
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create(gson))
				.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
				.build()

		return retrofit.create(HarService::class.java)
	}

	@Provides
	@Singleton
	fun provideOkHttpClient(
			tokenRefresher: TokenRefresher,
			harSigningInterceptor: HarSigningInterceptor
	): OkHttpClient {
		// Connect, read and write timeouts are all 20 seconds. OkHttp runs application
		// interceptors in the order added, so token refresh comes before signing, then
		// InstabugOkhttpInterceptor.
		val clientBuilder = OkHttpClient.Builder()
				.connectTimeout(20, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(20, TimeUnit.SECONDS)
				.addInterceptor(TokenRefreshInterceptor(tokenRefresher))
				.addInterceptor(harSigningInterceptor)

		clientBuilder.addInterceptor(InstabugOkhttpInterceptor())

		// configure gets the builder after all the settings above. Timeouts it sets replace the
		// 20-second values, and interceptors it adds run after these.
		OkHttpClientFactory.configure(clientBuilder)
		return clientBuilder.build()
	}

	@Provides
	@Singleton
	fun provideTokenRefresher(
			context: Context,
			preferenceHelper: AppPreferences,
			harSigningInterceptor: HarSigningInterceptor,
			gson: Gson
	): TokenRefresher {
		// This receives the same HarSigningInterceptor singleton that the OkHttpClient uses, so
		// any state changed through one is seen by the other.
		return TokenRefresher(context, harSigningInterceptor, preferenceHelper, gson)
	}

	@Provides
	@Singleton
	fun provideHarSigningInterceptor(
			context: Context,
			preferenceHelper: AppPreferences
	): HarSigningInterceptor {
		return HarSigningInterceptor(context, preferenceHelper)
	}

	@Provides
	@Singleton
	fun provideAppDatabase(context: Context): AppDatabase {

		// Opens the Room database file named "database". As a singleton, this one instance is
		// shared by every repository given AppDatabase here.
		return Room.databaseBuilder(context, AppDatabase::class.java, "database")
				.build()
	}

	@Provides
	@Singleton
	fun provideListingRepository(
			harService: HarService,
			appDatabase: AppDatabase,
			preferenceHelper: AppPreferences,
			amazonS3Client: AmazonS3Client
	): ListingPhotoRepository {
		// The listing photo, media and video repositories get the same bucket name; the virtual
		// tour repository gets a different one.
		return ListingPhotoRepository(
				harService,
				appDatabase,
				preferenceHelper,
				"content.bucket.example",
				amazonS3Client
		)
	}

	@Provides
	@Singleton
	fun provideVirtualTourRepository(
			context: Context,
			harService: HarService,
			appDatabase: AppDatabase,
			preferenceHelper: AppPreferences,
			amazonS3Client: AmazonS3Client,
			transferUtility: TransferUtility,
			okHttpClient: OkHttpClient,
			gson: Gson
	): VirtualTourRepository {
		// This takes the shared OkHttpClient, so direct requests made with it pass through the
		// same token refresh and signing interceptors.
		return VirtualTourRepository(
				context,
				harService,
				appDatabase,
				preferenceHelper,
				"pictures.bucket.example",
				amazonS3Client,
				transferUtility,
				okHttpClient,
				gson
		)
	}

	@Provides
	@Singleton
	fun provideMediaRepository(
			context: Context,
			harService: HarService,
			appDatabase: AppDatabase,
			amazonS3Client: AmazonS3Client,
			transferUtility: TransferUtility,
			okHttpClient: OkHttpClient
	): MediaRepository {
		return MediaRepository(
				context,
				harService,
				appDatabase,
				"content.bucket.example",
				amazonS3Client,
				transferUtility,
				okHttpClient
		)
	}

	@Provides
	@Singleton
	fun provideVideoRepository(
			harService: HarService,
			appDatabase: AppDatabase,
			transferUtility: TransferUtility,
			gson: Gson
	): VideoDataManager {
		return VideoDataManager(
				harService,
				appDatabase,
				"content.bucket.example",
				transferUtility,
				gson
		)
	}

	/**
	 * Added first to the client, so it runs for every request through that client before the
	 * signing interceptor sees it.
	 */
	private class TokenRefreshInterceptor internal constructor(private val tokenRefresher: TokenRefresher) :
			Interceptor {
		override fun intercept(chain: Interceptor.Chain): Response {
			val originalRequest = chain.request()
			// Called before each request. A null result and a successful response both let the
			// original request go on unchanged.
			val errorResponse = tokenRefresher.refreshIfOutdated()
			// A failed refresh response is returned instead of sending the request
			return if (errorResponse == null || errorResponse.isSuccessful) chain.proceed(originalRequest) else errorResponse
		}
	}
}
