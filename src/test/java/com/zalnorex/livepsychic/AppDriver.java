package com.zalnorex.livepsychic;

import static com.zalnorex.livepsychic.BackendRule.idleUntil;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.fragments.AppRxFragment;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Drives the app as a person would: starts it, logs in through the login screen, opens screens. */
public final class AppDriver {

    private AppDriver() {
    }

    public static PsychicActivity start() {
        PsychicActivity activity = Robolectric.buildActivity(PsychicActivity.class).setup().get();
        idleUntil(() -> current(activity) != null);
        return activity;
    }

    /** Logs in through LoginFragment, as the navigation's login item does. */
    public static void login(PsychicActivity activity, String email, String password) {
        activity.navigateToLogin(null);
        idleUntil(() -> current(activity) != null && current(activity).getView() != null
                && current(activity).getView().findViewById(R.id.loginButton) != null);
        View view = current(activity).getView();
        ((EditText) view.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) view.findViewById(R.id.passwordEditText)).setText(password);
        view.findViewById(R.id.loginButton).performClick();
        idleUntil(() -> preferences().isLoggedIn());
    }

    /** Opens a screen the way the app's own navigation does. */
    public static <T extends AppRxFragment> T open(PsychicActivity activity, T fragment) {
        activity.navigateToFragment(fragment, true, fragment.getClass().getSimpleName());
        idleUntil(() -> fragment.isResumed() && fragment.getView() != null);
        return fragment;
    }

    public static Fragment current(PsychicActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public static UserPreferences preferences() {
        return ((App) RuntimeEnvironment.getApplication()).getAppComponent().userPreferences();
    }
}
