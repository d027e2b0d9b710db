package com.zalnorex.livepsychic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnorex.livepsychic.api.response.AppSettingsResponse;
import com.zalnorex.livepsychic.cache.CacheManager;
import com.zalnorex.livepsychic.cache.Result;
import com.zalnorex.livepsychic.model.UserDataTable;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Rule
    public BackendRule backendRule = new BackendRule();

    private App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void apiClientReachesTheBackendAndTheAnswerIsCached() {
        AppSettingsResponse response = app().getAppComponent().apiClient().appSettings("key", 10).toBlocking().first();
        assertTrue(response.getSuccess());
        assertTrue(response.getData().isFirebaseScreenViewEnabled());

        App.getCacheManager().put("AppSettings", response, AppSettingsResponse.class, 7200, false);
        Result result = App.getCacheManager().get("AppSettings", AppSettingsResponse.class);
        assertFalse(result.isExpired());
        assertTrue(((AppSettingsResponse) result.getCachedObject()).getData().isFirebaseScreenViewEnabled());
    }

    @Test
    public void expiredEntriesAreHandedBackOnlyWhenStoredSo() throws Exception {
        CacheManager cache = new CacheManager(Files.createTempDirectory("cache").toFile());
        cache.put("kept", "value", String.class, 0, true);
        cache.put("dropped", "value", String.class, 0, false);
        Result kept = cache.get("kept", String.class);
        assertTrue(kept.isExpired());
        assertEquals("value", kept.getCachedObject());
        assertNull(cache.get("dropped", String.class).getCachedObject());
        assertTrue(cache.get("missing", String.class).isExpired());
    }

    @Test
    public void loginStateAndStoredUserComeFromPreferencesAndDatabase() {
        UserPreferences preferences = app().getAppComponent().userPreferences();
        assertFalse(preferences.isLoggedIn());
        assertTrue(preferences.isUser());
        preferences.saveAccessToken("token");
        new UserDataTable(7).save();
        assertTrue(preferences.isLoggedIn());
        assertEquals(7, preferences.getUserData().getUserId());
    }
}
