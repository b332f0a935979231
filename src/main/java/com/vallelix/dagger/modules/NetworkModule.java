/*
 * Wires the app's HTTP stack into the dependency graph. It builds one OkHttpClient with the
 * header, auth, locale and response interceptors, a token authenticator, a cookie jar and
 * timeouts. It builds one Gson with custom adapters for error codes, dates, times and URIs.
 * Retrofit instances join the two under a base URL read from the stored Environment. Most API
 * services come from the shared RxJava Retrofit, while the auth, main, timeline and file services
 * build their own, the file service on a client copy with no read or write timeout. No provider
 * here carries a scope annotation, so Dagger runs it again for every injection of its type.
 */
package com.vallelix.dagger.modules;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vallelix.Environment;
import com.vallelix.EnvironmentRepository;
import com.vallelix.api.ActivityControlService;
import com.vallelix.api.AnnouncementsService;
import com.vallelix.api.AppsService;
import com.vallelix.api.AuthService;
import com.vallelix.api.ChatService;
import com.vallelix.api.FeaturedService;
import com.vallelix.api.FileService;
import com.vallelix.api.FilesService;
import com.vallelix.api.GroupService;
import com.vallelix.api.MenuService;
import com.vallelix.api.MessageService;
import com.vallelix.api.PollService;
import com.vallelix.api.PostableTypesService;
import com.vallelix.api.SearchService;
import com.vallelix.api.SettingsService;
import com.vallelix.api.VallelixCookieJarContainer;
import com.vallelix.api.VallelixService;
import com.vallelix.api.TaskService;
import com.vallelix.api.TimelineService;
import com.vallelix.api.TrackingService;
import com.vallelix.api.TranslationService;
import com.vallelix.api.UserService;
import com.vallelix.api.error.ApiError;
import com.vallelix.api.interceptor.AuthenticationInterceptor;
import com.vallelix.api.interceptor.DefaultHeaderInterceptor;
import com.vallelix.api.interceptor.LocalTimeTypeAdapter;
import com.vallelix.api.interceptor.LocaleInterceptor;
import com.vallelix.api.interceptor.ResponseInterceptor;
import com.vallelix.api.interceptor.TokenAuthenticator;
import com.vallelix.api.typeadapter.ErrorCodeTypeAdapter;
import com.vallelix.api.typeadapter.InstantTypeAdapter;
import com.vallelix.api.typeadapter.TimeWindowTypeAdapter;
import com.vallelix.api.typeadapter.UriTypeAdapter;
import com.vallelix.api.typeadapter.ZonedDateTimeTypeAdapter;
import com.vallelix.model.Message;
import com.vallelix.util.FileUtils;
import com.vallelix.util.NetworkUtils;

import java.util.concurrent.TimeUnit;

import dagger.Module;
import dagger.Provides;

import okhttp3.OkHttpClient;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZonedDateTime;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class NetworkModule {
  /**
   * Static path for code outside the Dagger graph. It opens the "VallelixSharedPreferences" file
   * directly instead of using the injected SharedPreferences.
   */
  public static Environment getEnvironment(Context context) {
    SharedPreferences sharedPrefs = context.getSharedPreferences("VallelixSharedPreferences", Context.MODE_PRIVATE);
    // A new repository is built on every call, so the result reflects what the preferences file
    // holds at that moment, through the same provideEnvironment logic the injected path uses.
    return new EnvironmentRepository(sharedPrefs).provideEnvironment();
  }

  @Provides
  Environment provideEnvironment(
      EnvironmentRepository environmentRepository
  ) {
    // Delegates without caching, so each injection of Environment asks the repository again.
    return environmentRepository.provideEnvironment();
  }

  @Provides
  EnvironmentRepository provideEnvironmentRepository(
      SharedPreferences sharedPreferences
  ) {
    return new EnvironmentRepository(sharedPreferences);
  }

  @Provides
  AuthService provideAuthService(
      OkHttpClient okHttpClient,
      Gson gson,
      Environment environment
  ) {
    // Uses the auth base URL and registers no call adapter factory, so AuthService methods can
    // only use Retrofit's built-in return types such as Call, not RxJava types. Retrofit rejects a
    // base URL whose path does not end in a slash.
    return new Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(environment.getAuthBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(AuthService.class);
  }

  @Provides
  VallelixService provideVallelixService(
      OkHttpClient okHttpClient,
      Gson gson,
      Environment environment
  ) {
    // Without an RxJava adapter, VallelixService is used through Call and its callbacks.
    return new Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(environment.getApiBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        // Callers touch views in the callbacks: deliver them on the main thread, as Retrofit does on Dalvik.
        .callbackExecutor(new android.os.Handler(android.os.Looper.getMainLooper())::post)
        .build()
        .create(VallelixService.class);
  }

  @Provides
  Retrofit provideRetrofitRx(
      OkHttpClient okHttpClient,
      Gson gson,
      Environment environment
  ) {
    // Shared by the Rx-based service providers below. Because it is unscoped, each of those
    // injections builds a new Retrofit with the API base URL, the common Gson and the RxJava3
    // adapter, so service methods can return Observable, Single and similar types.
    return new Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(environment.getApiBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build();
  }

  @Provides
  FeaturedService provideFeaturedService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(FeaturedService.class);
  }

  @Provides
  MessageService provideMessageService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(MessageService.class);
  }

  @Provides
  UserService provideUserService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(UserService.class);
  }

  @Provides
  ChatService provideChatService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(ChatService.class);
  }

  @Provides
  FileService provideFileService(
      OkHttpClient okHttpClient,
      Gson gson,
      Environment environment
  ) {
    // newBuilder keeps the base client's interceptors, authenticator, cookie jar and 45-second
    // connect timeout and shares its connection pool. A timeout of zero means no limit, so long
    // uploads or downloads are not cut off by the one-minute read and write limits.
    OkHttpClient uploadOkHttpClient = okHttpClient.newBuilder().writeTimeout(0, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS).build();

    return new Retrofit.Builder()
        .client(uploadOkHttpClient)
        .baseUrl(environment.getApiBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
        .create(FileService.class);
  }

  @Provides
  TimelineService provideTimelineService(
      OkHttpClient okHttpClient,
      Gson gson,
      Environment environment
  ) {
    // Same configuration as provideRetrofitRx but built inline, taking the client, Gson and
    // Environment directly instead of the shared Retrofit binding.
    return new Retrofit.Builder()
        .client(okHttpClient)
        .baseUrl(environment.getApiBaseUrl())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        .build()
        .create(TimelineService.class);
  }

  @Provides
  PollService providePollService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(PollService.class);
  }

  @Provides
  TranslationService provideTranslationService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(TranslationService.class);
  }

  @Provides
  GroupService provideGroupService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(GroupService.class);
  }

  @Provides
  FilesService provideFilesService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(FilesService.class);
  }

  @Provides
  SettingsService provideSettingsService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(SettingsService.class);
  }


  @Provides
  AnnouncementsService provideAnnouncementService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(AnnouncementsService.class);
  }


  @Provides
  TrackingService provideTrackingService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(TrackingService.class);
  }

  @Provides
  ActivityControlService provideActivityControlService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(ActivityControlService.class);
  }

  @Provides
  SearchService provideSearchService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(SearchService.class);
  }

  @Provides
  PostableTypesService providePostableTypesService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(PostableTypesService.class);
  }

  @Provides
  MenuService provideMenuService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(MenuService.class);
  }

  @Provides
  AppsService provideAppsService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(AppsService.class);
  }

  @Provides
  TaskService provideTaskService(
      Retrofit retrofitRx
  ) {
    return retrofitRx.create(TaskService.class);
  }

  @Provides
  OkHttpClient provideOkHttpClient(
      DefaultHeaderInterceptor headerInterceptor,
      AuthenticationInterceptor authInterceptor,
      LocaleInterceptor localeInterceptor,
      ResponseInterceptor responseInterceptor,
      TokenAuthenticator authenticator,
      VallelixCookieJarContainer cookieJar
  ) {
    // Application interceptors run in the order added on the way out and in reverse on the way
    // back, so the response interceptor sees each response first and the header interceptor last.
    // The authenticator is asked for a retry request when a response comes back 401. The read and
    // write timeouts apply to each socket operation, not to the whole call.
    return new OkHttpClient.Builder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(1, TimeUnit.MINUTES)
        .writeTimeout(1, TimeUnit.MINUTES)
        .cookieJar(cookieJar)
        .addInterceptor(headerInterceptor)
        .addInterceptor(authInterceptor)
        .addInterceptor(localeInterceptor)
        .addInterceptor(responseInterceptor)
        .authenticator(authenticator)
        .build();
  }

  @Provides
  Gson provideGson(
      ErrorCodeTypeAdapter errorCodeTypeAdapter,
      ZonedDateTimeTypeAdapter zonedDateTimeTypeAdapter,
      TimeWindowTypeAdapter timeWindowTypeAdapter,
      LocalTimeTypeAdapter localTimeTypeAdapter,
      UriTypeAdapter uriTypeAdapter,
      InstantTypeAdapter instantTypeAdapter
  ) {
    GsonBuilder gsonBuilder = new GsonBuilder();
    // Maps with object keys are written as arrays of key/value pairs instead of using each key's
    // toString as a JSON name.
    gsonBuilder.enableComplexMapKeySerialization();
    // JSON member names match the Java field names exactly, with no case conversion.
    gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);
    // Applies only to java.util.Date values; the threeten types get the adapters registered below.
    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
    // registerTypeAdapter matches the exact class only, so a subclass of any of these types falls
    // back to Gson's default handling.
    gsonBuilder.registerTypeAdapter(ApiError.Code.class, errorCodeTypeAdapter);
    gsonBuilder.registerTypeAdapter(ZonedDateTime.class, zonedDateTimeTypeAdapter);
    gsonBuilder.registerTypeAdapter(Message.TimeWindow.class, timeWindowTypeAdapter);
    gsonBuilder.registerTypeAdapter(LocalTime.class, localTimeTypeAdapter);
    gsonBuilder.registerTypeAdapter(Uri.class, uriTypeAdapter);
    gsonBuilder.registerTypeAdapter(Instant.class, instantTypeAdapter);
    return gsonBuilder.create();
  }

  @Provides
  NetworkUtils provideNetworkUtils(
      Context context,
      Environment environment
  ) {
    // Takes the unscoped Environment binding, so each NetworkUtils sees the environment as read
    // when it was created.
    return new NetworkUtils(context, environment);
  }

  @Provides
  FileUtils provideFileUtils(
  ) {
    return new FileUtils();
  }

}
