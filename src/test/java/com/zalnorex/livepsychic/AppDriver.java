/*
 * Static test helpers that act through the app's real UI and navigation under Robolectric. Each
 * then waits with BackendRule.idleUntil until the effect shows, since the app's requests are
 * answered on background threads. start records the activity controller that leaveAndReturn later
 * drives, so start must come first. dialog, row and text read what the screens show.
 */
package com.zalnorex.livepsychic;

import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.fragments.AppRxFragment;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a person would: starts it, logs in through the login screen, opens screens. */
public final class AppDriver {

    /**
     * The controller of the latest start, shared by all callers.
     */
    private static ActivityController<PsychicActivity> started;

    private AppDriver() {
    }

    public static PsychicActivity start() {
        started = Robolectric.buildActivity(PsychicActivity.class).setup();
        PsychicActivity activity = started.get();
        // Returns once a fragment is in the container, whenever that happens after setup.
        idleUntil(() -> current(activity) != null);
        return activity;
    }

    /** Sends the last started app to the background and brings it back, as switching to another app does. */
    public static void leaveAndReturn() {
        started.pause().stop().restart().resume();
    }

    /** Logs in through LoginFragment, as the navigation's login item does. */
    public static void login(PsychicActivity activity, String email, String password) {
        activity.navigateToLogin(null);
        // The login screen counts as ready once its login button is in the current fragment's
        // view.
        idleUntil(() -> current(activity) != null && current(activity).getView() != null
                && current(activity).getView().findViewById(R.id.loginButton) != null);
        submitLogin(activity, email, password);
        // Finishes only once a token is stored, so a rejected login makes this wait fail after 30
        // s.
        idleUntil(() -> preferences().isLoggedIn());
    }

    /** Fills in the login screen shown and taps its login button. */
    public static void submitLogin(PsychicActivity activity, String email, String password) {
        // Uses whatever fragment is current, which must be the login screen.
        View view = current(activity).getView();
        ((EditText) view.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) view.findViewById(R.id.passwordEditText)).setText(password);
        view.findViewById(R.id.loginButton).performClick();
    }

    /** Opens a screen the way the app's own navigation does. */
    public static <T extends AppRxFragment> T open(PsychicActivity activity, T fragment) {
        // Goes on the back stack under the fragment's simple class name as its tag.
        activity.navigateToFragment(fragment, true, fragment.getClass().getSimpleName());
        idleUntil(() -> fragment.isResumed() && fragment.getView() != null);
        return fragment;
    }

    public static Fragment current(PsychicActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    public static UserPreferences preferences() {
        // The same singleton the app uses, taken from the application's Dagger component.
        return ((App) RuntimeEnvironment.getApplication()).getAppComponent().userPreferences();
    }

    /**
     * Picks the spinner's item as a device delivers it, once every request started so far is answered: one
     * listener call on the next looper turn (Robolectric's one-argument setSelection calls the listener twice).
     */
    public static void select(Spinner spinner, int position) {
        // Waiting first means no earlier request's answer reaches the screen after the pick.
        BackendRule.idleUntilAnswered();
        spinner.setSelection(position, false);
    }

    /** Clicks and runs the main looper: ButterKnife takes one click per looper turn, dialogs answer through it. */
    public static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a shown alert whose message starts with the text (the latest such) and returns it; others may show over it. */
    public static AlertDialog dialog(String message) {
        // A one-element array so the lambda can assign the result.
        AlertDialog[] found = new AlertDialog[1];
        idleUntil(() -> {
            // There is no break, so the loop keeps the last match in shown order, which is the
            // most recently shown dialog.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && text(dialog.findViewById(android.R.id.message)).startsWith(message)) {
                    found[0] = (AlertDialog) dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The row at the position, bound as the list's adapter binds it (shown or not); null while there is none. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A position past the end gives null, so callers can wait for the row with idleUntil.
        if (adapter == null || position >= adapter.getItemCount()) {
            return null;
        }
        // Builds a fresh holder on each call rather than reusing the one the list shows, so rows
        // scrolled out of view work too. Changes made to the returned view do not reach the list.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The text of a TextView, "" for none. */
    public static String text(View view) {
        // Any non-null view must be a TextView, or the cast throws ClassCastException.
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
