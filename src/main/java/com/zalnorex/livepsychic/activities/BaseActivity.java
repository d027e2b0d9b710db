/*
 * Gives the app's activities a shared base. It injects dependencies at creation, keeps an Rx
 * subscription list that is cleared on pause and disposed on destroy, and registers a receiver
 * while resumed that turns in-app broadcasts into navigation, an update dialog, a logout or a
 * credit screen. Fragment changes go through navigateToFragment, which swaps the fragment in
 * R.id.fragmentContainer unless the one shown has the same class and equal arguments, as judged by
 * equalBundles. App settings are read from a cache under the key "AppSettings" and fetched from
 * the API only when missing or expired, and logScreenView uses them to decide whether to record a
 * screen view.
 */
package com.zalnorex.livepsychic.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.api.model.AppSettings;
import com.zalnorex.livepsychic.api.model.Product;
import com.zalnorex.livepsychic.api.response.AppSettingsResponse;
import com.zalnorex.livepsychic.cache.Result;
import com.zalnorex.livepsychic.fragments.AppRxFragment;
import com.zalnorex.livepsychic.fragments.BalanceFragment;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.fragments.ChatFragment;
import com.zalnorex.livepsychic.fragments.PsychicListFragment;
import com.zalnorex.livepsychic.fragments.PsychicProfileFragment;
import com.zalnorex.livepsychic.fragments.dialogs.TransparentProgressDialog;
import com.zalnorex.livepsychic.model.UserDataTable;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;
import com.zalnorex.livepsychic.util.OnFragmentInteractionListener;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Subclasses must let onCreate run before they touch injected fields, mSubscriptionList or
 * progressDialog, since all of them are set there.
 */
public abstract class BaseActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    static final int RC_REQUEST = 10001;
    /**
     * Intent actions handled by mBroadcastReceiver. Because the receiver is registered as not
     * exported, only broadcasts sent from inside this app reach it, and only while the activity is
     * resumed.
     */
    public static final String BROADCAST_FORBIDDEN_ACTION = "com.zalnorex.livepsychicFORBIDDEN";
    public static final String BROADCAST_UNAUTHORIZED_ACTION = "com.zalnorex.livepsychicUNAUTHORIZED";
    public static final String BROADCAST_NEW_VERSION_ACTION = "com.zalnorex.livepsychicNEW_VERSION";
    public static final String BROADCAST_LIVE_CHAT_ACTION = "com.zalnorex.livepsychicLIVE_CHAT";
    public static final String BROADCAST_BUY_CREDIT_ACTION = "com.zalnorex.livepsychicBUY_CREDIT";
    public static final String BROADCAST_RECEIVER_SMS_ACTION = "com.zalnorex.livepsychicBROADCAST_RECEIVER_SMS_ACTION";
    public static final String BROADCAST_PSYCHIC_PROFILE_ACTION = "com.zalnorex.livepsychicPSYCHIC_PROFILE";
    private static final String TAG = BaseActivity.class.getSimpleName();
    private static final String API_KEY = "YOUR_API_KEY";
    @Inject
    protected UserPreferences userPreferences;
    /**
     * Holds the API subscriptions started by this activity, so they can be dropped together on
     * pause and disposed on destroy.
     */
    protected CompositeSubscription mSubscriptionList;
    @Inject
    protected ApiClient apiClient;
    @Inject
    @Named(value = "android_id")
    public String androidId;

    public List<String> skuList = new ArrayList<>();
    public List<Product> productList = new ArrayList<>();

    /**
     * Built in onCreate as non-cancelable, so the user cannot dismiss it; code must close it
     * through hideProgressDialog.
     */
    public TransparentProgressDialog progressDialog = null;
    /**
     * Kept across broadcasts so that repeated forbidden or new-version broadcasts reuse one
     * visible dialog instead of stacking copies.
     */
    private AlertDialog forbiddenDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((App) getApplicationContext()).getAppComponent().inject(this);
        super.onCreate(savedInstanceState);
        mSubscriptionList = new CompositeSubscription();
        progressDialog = new TransparentProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action, and each registration uses a
        // single-action filter.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_FORBIDDEN_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_UNAUTHORIZED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_NEW_VERSION_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_LIVE_CHAT_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_BUY_CREDIT_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_RECEIVER_SMS_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, mBroadcastReceiver, new IntentFilter(BROADCAST_PSYCHIC_PROFILE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        // One unregister call removes every filter this receiver was registered with in onResume,
        // which keeps the register/unregister pairs balanced across resume cycles.
        unregisterReceiver(mBroadcastReceiver);
        if (mSubscriptionList != null) {
            // clear unsubscribes pending requests but leaves the composite usable, so requests
            // started after the next onResume can still be added.
            mSubscriptionList.clear();
        }
    }

    @Override
    public void onDestroy() {
        if (mSubscriptionList != null) {
            // unsubscribe, unlike clear, also makes the composite cancel anything added later,
            // which is only acceptable once the activity is being destroyed.
            mSubscriptionList.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action closes this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the permission result to whatever fragment currently fills the container, so
        // fragments that asked for permissions through the activity still get the answer.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null)
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Runs on the main thread while the activity is resumed and maps each broadcast action to one
     * UI reaction.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action throws a NullPointerException here rather than falling
            // through the switch.
            switch (Objects.requireNonNull(intent.getAction())) {
                case BaseActivity.BROADCAST_PSYCHIC_PROFILE_ACTION:
                    // A missing PSYCHIC_ID extra reads as 0, and only positive ids trigger
                    // navigation, so a profile broadcast without an id is ignored.
                    int psychicId = intent.getIntExtra("PSYCHIC_ID", 0);
                    if (psychicId > 0)
                        navigateToFragment(PsychicProfileFragment.newInstance(psychicId, 0), true, PsychicProfileFragment.TAG);
                    break;
                case BaseActivity.BROADCAST_FORBIDDEN_ACTION:
                case BaseActivity.BROADCAST_NEW_VERSION_ACTION:
                    // A new dialog is built only when none exists or the previous one has been
                    // closed.
                    if (forbiddenDialog == null || !forbiddenDialog.isShowing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
                        String message = getString(R.string.something_went_wrong_error);
                        if (intent.getAction().equals(BaseActivity.BROADCAST_NEW_VERSION_ACTION)) {
                            message = getString(R.string.new_version);
                        }
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.click_to_install, (dialog, which) -> {
                            final String appPackageName = getPackageName();
                            try {
                                // Tries the Play Store app through the market scheme first, and
                                // falls back to the store web page when no installed activity
                                // handles that URI.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            dialog.cancel();
                        });
                        forbiddenDialog = builder.create();
                        // Button styling waits for the show listener because an AlertDialog
                        // creates its buttons only when it is shown; before that, getButton
                        // returns null.
                        forbiddenDialog.setOnShowListener(dialog -> {
                            Button b = forbiddenDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            b.setTextColor(getResources().getColor(R.color.colorPrimary));
                            b.setAllCaps(true);
                        });
                        forbiddenDialog.setCancelable(false);
                        forbiddenDialog.show();
                    }
                    break;
                case BaseActivity.BROADCAST_UNAUTHORIZED_ACTION:
                    // Every subclass drops the stored access token. Only PsychicActivity also
                    // wipes the cached user rows, refreshes its navigation menu and returns to the
                    // psychic list without a back-stack entry.
                    userPreferences.saveAccessToken(null);
                    if (BaseActivity.this instanceof PsychicActivity) {
                        PsychicActivity activity = (PsychicActivity) BaseActivity.this;
                        UserDataTable.deleteAll(UserDataTable.class);
                        activity.configureNavigationItem();
                        navigateToFragment(PsychicListFragment.newInstance(), false, PsychicListFragment.TAG);
                    }
                    break;
                case BaseActivity.BROADCAST_LIVE_CHAT_ACTION:
                    // Same rule as the profile case: a chat opens only for a positive PSYCHIC_ID,
                    // and it goes onto the back stack so Back returns to the previous screen.
                    int psychicChatId = intent.getIntExtra("PSYCHIC_ID", 0);
                    if (psychicChatId > 0)
                        navigateToFragment(ChatFragment.newInstance(psychicChatId), true, ChatFragment.TAG);
                    break;
                case BaseActivity.BROADCAST_BUY_CREDIT_ACTION:
                    // PsychicActivity handles credit purchase its own way. Any other activity
                    // empties its back stack and shows the balance screen as the new root.
                    if (BaseActivity.this instanceof PsychicActivity) {
                        PsychicActivity activity = (PsychicActivity) BaseActivity.this;
                        activity.navigateToBuyCreditStatement();
                    } else {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); ++i) {
                                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so
                                // the stack is already empty after the first pass of this loop.
                                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                        navigateToFragment(BalanceFragment.newInstance(0), false, BalanceFragment.TAG);
                    }
                    break;
            }
        }
    };

    @Override
    public void navigateToFragment(AppRxFragment f, boolean addToBackStack, String tag) {
        try {
            // When the fragment shown has the same simple class name and equal non-null arguments,
            // it is only re-resumed. For example, requesting PsychicProfileFragment for id 5 while
            // that same profile is shown adds no transaction and no back-stack entry.
            Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            if (oldFragment != null && f.getClass().getSimpleName().equals(oldFragment.getClass().getSimpleName()) && equalBundles(f.getArguments(), oldFragment.getArguments())) {
                oldFragment.onResume();
                return;
            }
            // The title is cleared only when pushing onto the back stack, so a plain replacement
            // keeps the current title until the new fragment changes it.
            if (addToBackStack) {
                this.setTitle("");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, f);
            if (addToBackStack) {
                transaction.addToBackStack(null);
                this.setTitle("");
            }

            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            // commit is asynchronous: the old fragment stays in the container until the fragment
            // manager runs the transaction.
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    // True if either of the two objects is null.
    private boolean objectIsNull(Object a, Object b) {
        if (a == null && b == null) {
            return true;
        } else if (a == null) {
            return true;
        } else if (b == null) {
            return true;
        }
        return false;
    }

    /**
     * Compares two Bundles and returns true if they are equal.  Two Bundles are
     * considered equal if they contain the exact same key/value pairs.
     *
     * @return true if and only if bundles b1 and b2 are non-null and contain
     * identical key/value pairs.
     */
    public boolean equalBundles(Bundle b1, Bundle b2) {
        // A missing bundle never counts as equal
        if (objectIsNull(b1, b2)) {
            return false;
        }

        // Needed since Bundle doesn't override equals().
        if (b1.size() != b2.size()) {
            return false;
        }

        // Use a Set since we can't assume the keys are in the same order, and
        // we don't want duplicates.
        Set<String> allKeys = new HashSet<>(b1.keySet());
        allKeys.addAll(b2.keySet());

        // Example: {id=5, mode=0} against {mode=0, id=5} gives true, {id=5} against {id=6} gives
        // false, and {id=5, x=null} against itself gives false because null values never match.
        for (String key : allKeys) {
            // Does the key exist in both?
            if (!b1.containsKey(key) || !b2.containsKey(key)) {
                return false;
            } else {
                Object val1 = b1.get(key);
                Object val2 = b2.get(key);

                // Same logic as above
                if (objectIsNull(val1, val2)) {
                    return false;
                }

                // If the values are both Bundles, compare recursively.
                if (val1 instanceof Bundle && val2 instanceof Bundle) {
                    if (!equalBundles((Bundle) val1, (Bundle) val2)) {
                        return false;
                    }
                }
                // Other values themselves must also be equal.
                else if (!Objects.equals(val1, val2)) {
                    return false;
                }
            }
        }

        return true;
    }

    public void hideKeyBoard() {
        // Without a focused view there is no window token to pass to the input method manager, so
        // nothing is hidden.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void showKeyBoard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_FORCED asks the input method to open the keyboard even though no explicit user
            // action requested it.
            imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }

    protected void showCloseAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        // A null title leaves the dialog with only its message.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.close, (dialog, which) -> {
            dialog.dismiss();
            // Closing the alert refreshes the balance, but only when a PsychicActivity is showing
            // BalanceFragment, so a purchase outcome shown here is reflected on that screen.
            if (BaseActivity.this instanceof PsychicActivity) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                if (fragment instanceof BalanceFragment) {
                    ((BalanceFragment) fragment).updateBalance();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialog -> {
        });
        // Not cancelable, so Back or an outside tap does not close it; only the Close button does,
        // which guarantees the balance refresh runs.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    /**
     * The caller's listener runs when OK is pressed; the two-argument title overload below passes
     * null, so OK only closes that dialog.
     */
    public void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .create()
                .show();
    }

    public void showMessageOK(String title, String message) {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }


    public void handleErrorResponse(View fragmentView, Throwable error) {
        // Connectivity is checked first, so when offline the connection message is shown whatever
        // error was passed. When online, a null error or one without a message shows nothing.
        if (!Utils.isNetworkAvailable(this)) {
            Snackbar.make(fragmentView, R.string.error_connection, Snackbar.LENGTH_LONG).show();
        } else if (error != null && error.getMessage() != null) {
            Snackbar.make(fragmentView, error.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    public void transparentActionBar() {
        Window window = this.getWindow();
        // translucent status bar
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and in that case only
        // the status bar flag is applied.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    public void hideProgressDialog() {
        // Safe to call repeatedly or when the dialog was never shown, because it dismisses only a
        // showing dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void loadRemoteAppSettings(BaseFragment.LoadSettingSuccess successCallback) {
        String cacheKey = "AppSettings";
        Result result = App.getCacheManager().get(cacheKey, AppSettingsResponse.class);
        // A cache hit calls OnSuccess synchronously before this method returns. Otherwise the
        // callback fires later on the main thread, after the request completes.
        if (!result.isExpired() && result.getCachedObject() != null) {
            successCallback.OnSuccess(((AppSettingsResponse) result.getCachedObject()).getData());
            return;
        }
        // The request runs on a new thread and reports on the main thread. Because it is held in
        // mSubscriptionList, pausing the activity before the response arrives cancels it, and
        // neither callback fires.
        mSubscriptionList.add(apiClient.appSettings(API_KEY, apiClient.version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appSettingsResponse -> {
                    if (appSettingsResponse.getSuccess()) {
                        // Only successful responses are cached, so a failure response is fetched
                        // again on the next call. The value 7200 is passed to the cache manager as
                        // the lifetime of the entry.
                        App.getCacheManager().put(cacheKey, appSettingsResponse, AppSettingsResponse.class, 7200, false);
                        successCallback.OnSuccess(appSettingsResponse.getData());
                    } else {
                        // The server's error message and the throwable's message both reach
                        // OnError as plain strings, and either may be null.
                        successCallback.OnError(appSettingsResponse.getErrorMessage());
                    }
                }, throwable -> successCallback.OnError(throwable.getMessage())));
    }

    protected void logScreenView() {
        // The Handler is created on the calling thread's looper, so the 200 ms delay lets the
        // title settle before it is read as the screen name.
        new Handler().postDelayed(() -> loadRemoteAppSettings(new BaseFragment.LoadSettingSuccess() {
            @Override
            public void OnSuccess(AppSettings result) {
                if (result.isFirebaseScreenViewEnabled()) {
                    Bundle params = new Bundle();
                    String screenName = BaseActivity.this.getTitle().toString();
                    String screenClass = BaseActivity.this.getClass().getSimpleName();
                    // An empty or null activity title falls back to the class's simple name, so
                    // the Firebase event always carries a non-empty screen name.
                    screenName = Strings.isNullOrEmpty(screenName) ? screenClass : screenName;
                    params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                    params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);

                    FirebaseAnalytics.getInstance(BaseActivity.this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);

                    // This request is not added to mSubscriptionList, so pausing does not cancel
                    // it; both its result and any error are ignored.
                    apiClient.logScreenViews(API_KEY, apiClient.version, userPreferences.restoreAccessToken(), screenName, screenClass, "Android", Build.BRAND, Build.MODEL, "Android " + Build.VERSION.RELEASE, "19.4")
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                            }, error -> {
                            });
                }
            }

            @Override
            public void OnError(String message) {

            }
        }), 200);
    }
}
