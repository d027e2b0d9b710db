package com.zalnorex.livepsychic.shared;

import com.zalnorex.livepsychic.api.ApiClient;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    ApiClient apiClient();

    UserPreferences userPreferences();
}
