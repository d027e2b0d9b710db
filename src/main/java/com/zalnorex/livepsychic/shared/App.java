/*
 * The Application starts the process-wide services: Sugar ORM, the emoji provider, a cache under
 * the app's cache directory, and the Dagger component that supplies the API client and
 * preferences. The static getters return null until onCreate has run.
 */
package com.zalnorex.livepsychic.shared;

import android.app.Application;
import android.content.Context;

import com.orm.SugarContext;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;
import com.zalnorex.livepsychic.cache.CacheManager;

public class App extends Application {

    private static App instance;
    private static CacheManager cacheManager;
    private AppComponent appComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        SugarContext.init(this);
        EmojiManager.install(new GoogleEmojiProvider());
        cacheManager = new CacheManager(getCacheDir());
        // AppModule gets the application itself as its context, so the singletons it provides
        // outlive any activity.
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public static CacheManager getCacheManager() {
        return cacheManager;
    }

    public static Context getContext() {
        return instance;
    }
}
