/*
 * Base fragment that gives every screen the same plumbing. It injects dependencies, keeps a
 * non-cancelable progress dialog and an Rx subscription list tied to the lifecycle, offers alert
 * dialog helpers, and drives the host PsychicActivity's action bar, shadow and bottom bar. Each
 * resume reads app settings through loadRemoteAppSettings, from the cache or the network, then
 * logs a screen view to analytics and to the backend. Photo picking and capture save their request
 * in fields before asking for a permission, so onRequestPermissionsResult can replay the same call
 * once it is granted. Call validation runs through the API before CallActivity opens, and WebRTC
 * capturer creation prefers a front camera.
 */
package com.zalnorex.livepsychic.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.BaseActivity;
import com.zalnorex.livepsychic.activities.CallActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.api.model.AppSettings;
import com.zalnorex.livepsychic.api.response.AppSettingsResponse;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.cache.Result;
import com.zalnorex.livepsychic.fragments.dialogs.TransparentProgressDialog;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;
import com.zalnorex.livepsychic.util.OnFragmentInteractionListener;
import com.zalnorex.livepsychic.util.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.VideoCapturer;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Screens extend this class for shared dialogs, navigation, permissions, API calls and toolbar
 * control. Most helpers quietly do nothing when the fragment is detached or the host is not a
 * PsychicActivity, but the toolbar and bottom-bar helpers dereference the host without a check.
 */
public class BaseFragment extends AppRxFragment implements OnFragmentInteractionListener {

    /**
     * Progress dialog
     */
    public TransparentProgressDialog progressDialog = null;
    public int currentPage = 1;
    protected static final int TYPING_TIMER_LENGTH = 1000;
    /**
     * Permission request codes. onRequestPermissionsResult switches on them to decide which
     * pending pick to replay, so the two values must stay distinct.
     */
    protected static final int REQUEST_GALLERY_PERMISSION = 101;
    public static final int REQUEST_CAMERA_PERMISSION = 300;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment, which is normally
     * the main thread.
     */
    protected Handler mTypingHandler = new Handler();
    /**
     * Filled by the inject call in onCreate, so this and the other injected fields are null before
     * onCreate runs.
     */
    @Inject
    public ApiClient apiClient;
    /**
     * The named qualifier picks which String binding is injected, so other String bindings cannot
     * collide with it.
     */
    @Inject
    @Named("android_id")
    public String androidId;
    /**
     * Created in onCreate. onPause clears it so it can be reused after resume, while onDestroy
     * unsubscribes it for good. In RxJava 1, anything added after that is unsubscribed at once.
     */
    protected CompositeSubscription mSubscriptionList;
    @Inject
    public UserPreferences userPreferences;
    /**
     * Only showMessageOK and showUploadPhotoConfirm record their dialog here; the other dialog
     * helpers leave it untouched.
     */
    protected Dialog currentAlertDialog;

    private static final String TAG = "BaseFragment";

    /**
     * Pending pick state, saved by chooseFromLibrary and chooseFromCamera before a permission
     * prompt and read back by onRequestPermissionsResult to repeat the same call.
     */
    private File currentFile = null;
    private int currentRequestCode = 0;
    private boolean requestMultiple = false;

    protected int pageSize = 20;
    protected int pageCount = 0;

    /**
     * Injection runs before super.onCreate, so the injected fields are already set when the
     * parent's creation logic runs. requireActivity throws if the fragment is not attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize Dagger injection
        ((App) requireActivity().getApplicationContext()).getAppComponent().inject(this);
        super.onCreate(savedInstanceState);
        // Made non-cancelable so back presses cannot hide it while a request is in flight; each
        // flow must dismiss it itself.
        progressDialog = new TransparentProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        mSubscriptionList = new CompositeSubscription();
    }

    /**
     * Cancels every pending request first so no callback reaches a destroyed fragment, then
     * dismisses the progress dialog so its window is not left attached to the activity.
     */
    @Override
    public void onDestroy() {
        if (mSubscriptionList != null) {
            mSubscriptionList.unsubscribe();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // clear() unsubscribes the current requests but leaves the composite usable. In
        // validatePhoneCall this also fires doOnUnsubscribe, which hides the progress dialog when
        // the screen pauses.
        if (mSubscriptionList != null) {
            mSubscriptionList.clear();
        }
        super.onPause();
    }

    /**
     * Delegates to the host activity; when the host is not a PsychicActivity, navigation is
     * silently skipped.
     */
    @Override
    public void navigateToFragment(AppRxFragment navigateTo, boolean requireToLogin, String TAG) {
        if (getPsychicActivity() != null) {
            getPsychicActivity().navigateToFragment(navigateTo, requireToLogin, TAG);
        }
    }

    /**
     * Picks the profile screen by account type: isUser() true opens PsychicProfileFragment with
     * second argument 0, otherwise ClientProfileFragment. Both ask for login.
     */
    public void goToProfilePage(int userId) {
        if (userPreferences.isUser()) {
            navigateToFragment(PsychicProfileFragment.newInstance(userId, 0), true, PsychicProfileFragment.TAG);
        } else {
            navigateToFragment(ClientProfileFragment.newInstance(userId), true, ClientProfileFragment.TAG);
        }
    }

    /**
     * Always hides the progress dialog first. An offline device gets the generic connection
     * message whatever the error says. Online, the throwable's message is shown only when the
     * error and its message are both non-null; otherwise nothing appears.
     */
    public void handleErrorResponse(Throwable error) {
        progressDialog.dismiss();
        if (getContext() != null) {
            if (!Utils.isNetworkAvailable(getActivity())) {
                showMessageOK(getString(R.string.error_connection), null);
            } else {
                if (error != null && error.getMessage() != null) {
                    showMessageOK(error.getMessage(), null);
                }
            }
        }
    }

    public void handleErrorResponse(BaseResponse baseResponse) {
        progressDialog.dismiss();
        // A null response only hides the progress dialog. A null or empty error message is dropped
        // by showMessageOK's empty check.
        if (baseResponse != null) {
            showMessageOK(baseResponse.getErrorMessage(), null);
        }
    }

    /**
     * Shows a plain OK dialog with no listener; it passes no auto-dismiss flag, so the dialog
     * stays until the user closes it.
     */
    public void showFlashMessage(String message) {
        showMessageOK(message, null);
    }

    /**
     * The shorter showMessageOK overloads all funnel into the four-argument version, filling in a
     * null title and false for auto-dismiss as needed.
     */
    public void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
        showMessageOK(null, message, okListener);
    }

    public void showMessageOK(String message, DialogInterface.OnClickListener okListener, boolean removeMessageAfter3Seconds) {
        showMessageOK(null, message, okListener, removeMessageAfter3Seconds);
    }

    public void showMessageOK(String title, String message, DialogInterface.OnClickListener okListener) {
        showMessageOK(title, message, okListener, false);
    }

    public void showMessageOK(String title, String message, DialogInterface.OnClickListener okListener, boolean removeMessageAfter3Seconds) {
        // Nothing is shown when the message is null or empty or the fragment is detached. The
        // message is parsed as HTML, so markup such as bold tags renders instead of appearing as
        // text.
        if (!Strings.isNullOrEmpty(message) && getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle).setMessage(Html.fromHtml(message)).setPositiveButton(android.R.string.ok, okListener);
            if (title != null) {
                builder.setTitle(title);
            }
            // The dialog is cancelable only without a listener: showMessageOK(text, null) can be
            // closed by back or an outside tap, but with a listener the user must press OK so the
            // listener runs.
            builder.setCancelable(okListener == null);
            currentAlertDialog = builder.create();
            currentAlertDialog.show();
            if (removeMessageAfter3Seconds) {
                // After 3000 ms this dismisses this dialog, even when another was opened since.
                Dialog dialog = currentAlertDialog;
                new Handler().postDelayed(() -> {
                    // Skips the dismiss when the user already closed this dialog during the three
                    // seconds.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Gallery is the positive button and browse the negative one, and each caller supplies its own
     * action. Unlike most helpers, this one does not check that the fragment is attached.
     */
    public void showUploadPhotoConfirm(DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle).setMessage(getString(R.string.upload_attachment_confirm)).setPositiveButton(R.string.photo_gallery, okListener)
                .setNegativeButton(R.string.browse, cancelListener);
        builder.setTitle(getString(R.string.upload_attachment));
        builder.setCancelable(true);
        currentAlertDialog = builder.create();
        currentAlertDialog.show();
    }

    /**
     * Plain-text message, not HTML. Made non-cancelable so the user must choose to verify, which
     * closes the dialog and opens AccountVerificationFragment, or to cancel.
     */
    public void showVerificationAlert(String message) {
        if (!Strings.isNullOrEmpty(message) && getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle).setMessage(message).setPositiveButton(R.string.verify_account_button, (dialog, which) -> {
                        dialog.dismiss();
                        navigateToFragment(AccountVerificationFragment.newInstance(), true, AccountVerificationFragment.TAG);
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                ;
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Same rules as showMessageOK, but the message is shown verbatim without HTML parsing, the
     * dialog is not stored in currentAlertDialog, and it has no auto-dismiss.
     */
    public void showPlainTextMessage(String title, String message, DialogInterface.OnClickListener okListener) {
        if (!Strings.isNullOrEmpty(message) && getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setCancelable(okListener == null);
            builder.create().show();
        }
    }

    /**
     * The message is parsed in legacy HTML mode. The dialog keeps its default cancelable state, so
     * back, an outside tap or the close button all dismiss it.
     */
    public void showCloseAlert(final String title, final String message) {
        if (!Strings.isNullOrEmpty(message) && getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
            builder.setPositiveButton(R.string.close, (dialog, which) -> {
                dialog.dismiss();
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(dialogInterface -> {
            });
            dialog.show();
        }
    }

    /**
     * Only checks attachment; null or empty titles and messages are passed through. No merely
     * dismisses, and the dialog stays cancelable.
     */
    public void showDialogYesNo(String title, String message, DialogInterface.OnClickListener okListener) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, okListener)
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder1.create().show();
    }

    /**
     * Same as showDialogYesNo, but the negative button is labelled cancel and the dialog cannot be
     * dismissed by back or an outside tap.
     */
    public void showDialogCancelYes(String title, String message, DialogInterface.OnClickListener okListener) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, okListener)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder1.setCancelable(false);
        builder1.create().show();
    }

    /**
     * The only button is retry and the dialog is non-cancelable, so the user can leave it only
     * through okListener; AlertDialog buttons close the dialog on click.
     */
    public void showRetryDialog(String title, String message, DialogInterface.OnClickListener okListener) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.retry, okListener);
        builder1.setCancelable(false);
        builder1.create().show();
    }

    /**
     * Uses a fixed service-purchase title; cancel only dismisses, and the dialog is
     * non-cancelable.
     */
    public void showConfirmBuyService(String message, DialogInterface.OnClickListener okListener) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setTitle(R.string.b_service)
                .setMessage(message)
                .setPositiveButton(R.string.yes, okListener)
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder1.setCancelable(false);
        builder1.create().show();
    }

    /**
     * The positive button opens BlockedAdvisorsAndBlocksFragment with argument 1; OK just closes
     * the dialog.
     */
    public void showBlockedAdvisorsDialog(String message) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.blocked_advisors, (dialog, which) -> {
                    navigateToFragment(BlockedAdvisorsAndBlocksFragment.newInstance(1), true, BlockedAdvisorsAndBlocksFragment.TAG);
                }).setNegativeButton(R.string.ok, (dialog, which) -> dialog.dismiss());
        builder1.setCancelable(false);
        builder1.create().show();
    }

    /**
     * Uses the fixed "Low Balance" title and a string resource message; buy credit opens
     * BalanceFragment with argument 0, and close uses a null listener, which only dismisses.
     */
    public void showBuyCreditAlert(boolean checkBalance) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder1.setTitle("Low Balance");
        builder1.setMessage(getString(R.string.insufficient_balance)).setPositiveButton(R.string.buy_credit, (dialog, which) -> {
                    navigateToFragment(BalanceFragment.newInstance(0), true, BalanceFragment.TAG);
                }).setNegativeButton(R.string.close, null)
                .create();
        // show() builds and displays a dialog from the builder and returns it; cancelable is then
        // turned off on that shown instance.
        builder1.show().setCancelable(false);

    }

    /**
     * Same flow as the other overload, with a caller-supplied title and message and a cancel
     * button instead of close.
     */
    public void showBuyCreditAlert(String title, String message) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder1.setTitle(title);
        builder1.setMessage(message).setPositiveButton(R.string.buy_credit, (dialog, which) -> {
                    navigateToFragment(BalanceFragment.newInstance(0), true, BalanceFragment.TAG);
                }).setNegativeButton(R.string.cancel, null)
                .create();
        builder1.show().setCancelable(false);

    }

    /**
     * Hands okListener to the host's navigationRunnable before opening LoginFragment. When the
     * host is not a PsychicActivity, the runnable is dropped and navigation does nothing.
     */
    public void showLoginAlert(String message, final Runnable okListener) {
        if (getContext() == null) {
            return;
        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder1.setTitle(R.string.login);
        builder1.setMessage(message)
                .setPositiveButton(R.string.login, (dialog, which) -> {
                    if (getPsychicActivity() != null) {
                        getPsychicActivity().navigationRunnable = okListener;
                    }
                    navigateToFragment(LoginFragment.newInstance(), true, LoginFragment.TAG);
                }).setNegativeButton(R.string.cancel, null).setCancelable(false);
        builder1.show();

    }

    /**
     * Modal tooltip below the anchor view, with a transparent overlay and no arrow or animation;
     * the text goes into tipsTextView of the custom layout.
     */
    private void showTooltip(View v, CharSequence tips) {
        SimpleTooltip tooltip = new SimpleTooltip.Builder(getActivity())
                .anchorView(v)
                .text(tips)
                .gravity(Gravity.BOTTOM)
                .animated(false)
                .showArrow(false)
                .transparentOverlay(true)
                .contentView(R.layout.tooltip_custom, R.id.tipsTextView)
                .modal(true)
                .build();
        tooltip.show();
    }

    public void showFavouriteTips(View v) {
        showTooltip(v, getString(R.string.total_favourites));
    }

    /**
     * Returns null when the fragment is detached or hosted by any other activity type, so callers
     * must check before use.
     */
    public PsychicActivity getPsychicActivity() {
        if (getActivity() instanceof PsychicActivity) {
            return (PsychicActivity) getActivity();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume resets the toolbar shadow to flat, asks to dismiss the keyguard when the
        // device is locked or secured, then logs a screen view.
        if (getActivity() != null) {
            hideToolbarShadow();
            KeyguardManager myKM = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
            if (myKM.isDeviceLocked() || myKM.isDeviceSecure() || myKM.isKeyguardSecure()) {
                // requestDismissKeyguard exists only from API 26 (Android O); on older devices the
                // lock screen is left as it is.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    myKM.requestDismissKeyguard(getActivity(), null);
                }
            }
            logScreenView();
        }
    }

    /**
     * Runs 200 ms after resume and checks attachment again, since the fragment may have been
     * detached during the delay. The settings come from cache or network, and logging happens only
     * if the screen-view flag is on.
     */
    protected void logScreenView() {
        new Handler().postDelayed(() -> {
            if (getActivity() != null) {
                loadRemoteAppSettings(new LoadSettingSuccess() {
                    @Override
                    public void OnSuccess(AppSettings appSettings) {
                        if (appSettings.isFirebaseScreenViewEnabled()) {
                            Bundle bundle = new Bundle();
                            // The activity title is the screen name; an empty title falls back to
                            // the runtime subclass name, so an untitled SampleFragment logs
                            // "SampleFragment" for both fields.
                            String screenName = getActivity().getTitle().toString();
                            String screenClass = BaseFragment.this.getClass().getSimpleName();
                            if (Strings.isNullOrEmpty(screenName)) {
                                screenName = screenClass;
                            }
                            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                            bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
                            FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
                            // The backend copy is bound to the lifecycle and its result and errors
                            // are both ignored, so a failure here never reaches the user.
                            apiClient.logScreenViews("YOUR_APP_TOKEN", apiClient.version, userPreferences.restoreAccessToken(), screenName, screenClass, "Android", Build.BRAND, Build.MODEL, "Android " + Build.VERSION.RELEASE, "19.4")
                                    .compose(bindToLifecycle())
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(response -> {
                                    }, e -> {
                                    });
                        }
                    }

                    @Override
                    public void OnError(String message) {

                    }
                });
            }
        }, 200);

    }

    /**
     * Callbacks for loadRemoteAppSettings. On a cache hit OnSuccess runs at once, inside the
     * caller's call; after a network fetch both callbacks run later on the main thread.
     */
    public interface LoadSettingSuccess {
        void OnSuccess(AppSettings appSettings);

        void OnError(String message);
    }

    /**
     * 4 dp is converted to pixels so the shadow is the same height on every screen density;
     * hideToolbarShadow sets the elevation back to zero.
     */
    public void showToolbarShadow() {
        if (getPsychicActivity() != null && getPsychicActivity().appBarLayout != null) {
            getPsychicActivity().appBarLayout.setElevation(Utils.dpToPx(4));
        }
    }

    public void hideToolbarShadow() {
        if (getPsychicActivity() != null && getPsychicActivity().appBarLayout != null) {
            getPsychicActivity().appBarLayout.setElevation(0);
        }
    }

    /**
     * callOnly picks the voice validation endpoint; otherwise the video endpoint, which adds a
     * verification-required check. On a successful response the checks run in order: blocked
     * advisor, blocked, verification (video only), then isValidated, whose true value shows the
     * validation error text. Only when all are false does CallActivity start with "voice" or
     * "video".
     */
    public void validatePhoneCall(int psychicId, boolean callOnly) {
        // The dialog is shown before the request starts and dismissed when the subscription ends:
        // on completion, on error, or when onPause clears it.
        progressDialog.show();
        if (callOnly) {
            mSubscriptionList.add(apiClient.phoneCallValidation("YOUR_APP_TOKEN", apiClient.version, userPreferences.restoreAccessToken(), psychicId, 1).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnUnsubscribe(progressDialog::dismiss).subscribe(response -> {
                        if (response.getSuccess()) {
                            if (response.getData().isBlockedAdvisor()) {
                                showBlockedAdvisorsDialog(response.getData().getBlockedAdvisorMessage());
                            } else if (response.getData().isBlocked()) {
                                showMessageOK(response.getData().getBlockedMessage(), null);
                            } else if (response.getData().isValidated()) {
                                showMessageOK(response.getData().getValidationErrorMessage(), null);
                            } else {
                                startActivity(CallActivity.getInstance(getActivity(), psychicId, "voice"));
                            }
                        } else {
                            // A response without success shows its error message with no title;
                            // transport failures go to handleErrorResponse instead.
                            showMessageOK(null, response.getErrorMessage(), null);
                        }
                    }
                    , this::handleErrorResponse));

        } else {
            mSubscriptionList.add(apiClient.videoCallValidation("YOUR_APP_TOKEN", apiClient.version, userPreferences.restoreAccessToken(), psychicId, 1).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).doOnUnsubscribe(progressDialog::dismiss).subscribe(response -> {
                        if (response.getSuccess()) {
                            if (response.getData().isBlockedAdvisor()) {
                                showBlockedAdvisorsDialog(response.getData().getBlockedAdvisorMessage());
                            } else if (response.getData().isBlocked()) {
                                showMessageOK(response.getData().getBlockedMessage(), null);
                            } else if (response.getData().isVerificationRequired()) {
                                showVerificationAlert(response.getData().getVerificationMessage());
                            } else if (response.getData().isValidated()) {
                                showMessageOK(response.getData().getValidationErrorMessage(), null);
                            } else {
                                startActivity(CallActivity.getInstance(getActivity(), psychicId, "video"));
                            }
                        } else {
                            showMessageOK(null, response.getErrorMessage(), null);
                        }
                    }
                    , this::handleErrorResponse));
        }
    }

    /**
     * The update button first tries the store app's market details URI; if no app handles it, it
     * falls back to the web details page.
     */
    protected void showUpdateAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message).setPositiveButton(R.string.update, (dialog, which) -> {
            final String appPackageName = getActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }).setNegativeButton(R.string.cancel, null).create();
        // The dialog is made non-cancelable after it is shown, so it can be closed only through
        // update or cancel.
        builder.show().setCancelable(false);
    }

    protected File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The JPEG_ prefix plus a seconds-precision timestamp names the file; createTempFile
        // appends a unique part and ".jpg", so two calls in the same second still get distinct
        // files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific external pictures directory. If it returns null, createTempFile falls back
        // to the default temporary directory.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * A file URI returns its path directly. Any other URI is queried for the media DATA column,
     * and the cursor is closed in finally even when the lookup throws.
     */
    protected String getRealPathFromURI(Context context, Uri contentUri) {
        // Check if the URI is a file URI
        if (contentUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            return contentUri.getPath();
        }

        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * The request is saved before any permission check so a later grant can replay this exact
     * call. From Android 13 (API 33) READ_MEDIA_IMAGES is needed, earlier READ_EXTERNAL_STORAGE.
     */
    protected void chooseFromLibrary(int requestCode, boolean multipleChoice) {
        this.currentRequestCode = requestCode;
        this.requestMultiple = multipleChoice;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                // When the rationale flag is set, the user is sent to the settings alert instead
                // of being prompted again. Either way the method returns without opening the
                // picker.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)) {
                    Utils.showSettingsAlert(getActivity(), getString(R.string.storage_alert));
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES}, REQUEST_GALLERY_PERMISSION);
                }
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Utils.showSettingsAlert(getActivity(), getString(R.string.storage_alert));
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_GALLERY_PERMISSION);
                }
                return;
            }
        }

        Intent pickPhoto;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            pickPhoto = new Intent(Intent.ACTION_PICK);
            pickPhoto.setType("image/*");
        }

        if (multipleChoice) {
            pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        // Results arrive in onActivityResult under the caller's request code, which is separate
        // from the permission request codes.
        startActivityForResult(pickPhoto, requestCode);
    }

    /**
     * Saves the file and request code so a permission grant can retry the capture with the same
     * target.
     */
    protected void chooseFromCamera(File file, int requestCode) {
        currentRequestCode = requestCode;
        currentFile = file;

        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                Utils.showSettingsAlert(getActivity(), getString(R.string.camera_alert));
            } else {
                // Camera and storage write are requested together, but onRequestPermissionsResult
                // checks only the first result, which is camera.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
            }
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Continue only if the File was successfully created
            if (file != null) {
                // The authority must match the FileProvider declared for the app, or getUriForFile
                // throws. The returned content URI and the write grant let the camera app write
                // the photo into the file. Without a camera app or with a null file, nothing is
                // launched.
                Uri photoURI = FileProvider.getUriForFile(getContext(), "com.zalnorex.livepsychic.fileprovider", file);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, requestCode);
            }
        }
    }


    /**
     * Errors are ignored. The listener runs only when the response reports success and a listener
     * was given.
     */
    protected void markBadgeAsRead(String type, PsychicActivity.UpdateBadgeListener listener) {
        mSubscriptionList.add(apiClient.markBadgeAsRead("YOUR_APP_TOKEN", apiClient.version, userPreferences.restoreAccessToken(), type).compose(bindToLifecycle()).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            if (response.isSuccess() && listener != null) {
                listener.success();
            }
        }, e -> {
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Denial or an empty result array does nothing. A grant replays the saved pick: the
        // gallery code reopens the library with the saved code and choice mode, and the camera
        // code retries capture with the saved file.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_GALLERY_PERMISSION:
                    chooseFromLibrary(currentRequestCode, requestMultiple);
                    break;
                case REQUEST_CAMERA_PERMISSION:
                    chooseFromCamera(currentFile, currentRequestCode);
                    break;
            }
        }
    }

    protected boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shares REQUEST_CAMERA_PERMISSION, so a grant replays chooseFromCamera with whatever is
     * saved. On a fresh fragment that is a null file and code 0, so nothing is launched.
     */
    protected void requestCameraPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Only the Camera2 enumerator is tried. If no camera opens, the user sees a message and null
     * is returned, so callers must handle a missing capturer.
     */
    protected VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        Logging.d(TAG, "Creating capturer using camera2 API.");
        videoCapturer = createCameraCapturer(new Camera2Enumerator(getActivity()));
        if (videoCapturer == null) {
            showMessageOK("Failed to open camera", null);
            return null;
        }
        return videoCapturer;
    }

    /**
     * Two passes over the same device list: front-facing cameras first, then all the others. The
     * first capturer that is created is returned, and null only when every attempt fails or there
     * are no devices.
     */
    protected VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * true hides the host's action bar and false shows it again; this requires a PsychicActivity
     * host.
     */
    public void toggleLiveStreamingView(boolean hide) {
        if (hide) {
            getPsychicActivity().getSupportActionBar().hide();
        } else {
            getPsychicActivity().getSupportActionBar().show();
        }
    }

    public void toggleBottomBar(boolean hideTabBar) {
        // The host's force-hide flag is set before the bar is toggled, so the host can read the
        // fragment's choice alongside the visible change.
        getPsychicActivity().forceToHideTabBar = hideTabBar;
        if (hideTabBar) {
            getPsychicActivity().hideBottomNavigation();
        } else {
            getPsychicActivity().showBottomNavigation();
        }
    }

    protected void resetActionBar() {
        ActionBar actionBar = getPsychicActivity().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            // setDisplayOptions replaces all options. With one or more back stack entries the
            // title and up arrow show; with none, only the title.
            if (getPsychicActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            } else {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            }
        }
    }

    protected void customActionBar(String userImage, String userName) {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.avatar_toolbar);
            actionBar.setDisplayShowCustomEnabled(true);
            // Replaces the options with custom view plus up arrow, which hides the standard title
            // while the avatar layout is shown.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
            // The custom view is stretched to match the toolbar in both directions so the avatar
            // layout fills the bar.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.MATCH_PARENT);
            actionBar.getCustomView().setLayoutParams(layoutParams);
            View view = actionBar.getCustomView();
            if (view != null) {
                CircleImageView userProfileImage = view.findViewById(R.id.userPhotoImageView);
                if (userProfileImage != null) {
                    Glide.with(getActivity()).load(userImage).into(userProfileImage);
                }
                TextView userNameTextView = view.findViewById(R.id.userNameTextView);
                if (userNameTextView != null) {
                    userNameTextView.setText(userName);
                }
            }
        }
    }

    /**
     * Each URL is fetched into Glide's cache without a target so later loads can be served from
     * it; nothing happens while detached.
     */
    protected void preloadImages(List<String> imagesUrlToPreload) {
        if (getActivity() != null) {
            for (String url : imagesUrlToPreload) {
                Glide.with(getActivity()).load(url).preload();
            }
        }

    }

    /**
     * A cached entry under "AppSettings" that is unexpired and non-null is returned synchronously.
     * Otherwise the settings are fetched, and only a successful response is cached with arguments
     * 7200 and false, so failures are retried on the next call.
     */
    protected void loadRemoteAppSettings(LoadSettingSuccess loadSettingSuccess) {
        Result result = App.getCacheManager().get("AppSettings", AppSettingsResponse.class);
        if (!result.isExpired() && result.getCachedObject() != null) {
            loadSettingSuccess.OnSuccess(((AppSettingsResponse) result.getCachedObject()).getData());
        } else {
            mSubscriptionList.add(apiClient.appSettings("YOUR_APP_TOKEN", apiClient.version)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            App.getCacheManager().put("AppSettings", response, AppSettingsResponse.class, 7200, false);
                            loadSettingSuccess.OnSuccess(response.getData());
                        } else {
                            loadSettingSuccess.OnError(response.getErrorMessage());
                        }
                    }, error -> {
                        // Transport failures pass the throwable's message, which may be null, to
                        // OnError.
                        loadSettingSuccess.OnError(error.getMessage());
                    }));
        }
    }

    protected void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // From API 30 (Android R), REQUIRE_NON_BROWSER with REQUIRE_DEFAULT lets the start
            // succeed only when a non-browser app is the default handler; otherwise
            // ActivityNotFoundException sends control to the fallback. Older versions open
            // whichever handler resolves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
                                | Intent.FLAG_ACTIVITY_REQUIRE_DEFAULT);
            } else {
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            requireActivity().startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            try {
                // Falls back to a Custom Tab; if no app can show it either, the second exception
                // is swallowed and nothing opens.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(requireActivity(), Uri.parse(url));
            } catch (ActivityNotFoundException e) {

            }
        }
    }

}
