/*
 * A Dagger module that builds the app's services from the application context. The API client is a
 * Retrofit client with Gson parsing, RxJava call adapting and a status-broadcasting OkHttp
 * interceptor. It also provides the preferences store and the device's ANDROID_ID under a
 * qualifier name.
 */
package com.zalnorex.livepsychic.shared;

import android.content.Context;
import android.provider.Settings;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.api.StatusBroadcastInterceptor;

import javax.inject.Named;
import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class AppModule {

    /** System property that points the app at another server than the one in the resources. */
    public static final String BASE_URL_PROPERTY = "livepsychic.api.url";

    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    ApiClient provideApiClient() {
        // The system property wins when set, and this is how the test rule points the app at its
        // backend. Otherwise the resource URL is used. The URL is read only once, when the
        // singleton client is first built. Retrofit rejects a base URL that does not end in a
        // slash.
        String baseUrl = System.getProperty(BASE_URL_PROPERTY, context.getString(R.string.api_base_url));
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder().addInterceptor(new StatusBroadcastInterceptor(context)).build())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiClient.class);
    }

    @Provides
    @Singleton
    UserPreferences provideUserPreferences() {
        // One private preferences file, shared because the provider is a singleton.
        return new UserPreferences(context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE));
    }

    @Provides
    @Named("android_id")
    String provideAndroidId() {
        // Not scoped, so the id is read again on each injection.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
