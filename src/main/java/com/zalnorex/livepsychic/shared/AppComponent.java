/*
 * The Dagger component over AppModule. It exposes the singleton API client and preferences, and it
 * fills the injected fields of the base activity and base fragment.
 */
package com.zalnorex.livepsychic.shared;

import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.fragments.BaseFragment;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    ApiClient apiClient();

    UserPreferences userPreferences();

    void inject(BaseActivity activity);

    void inject(BaseFragment fragment);
}
