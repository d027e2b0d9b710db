/*
 * Verifies the phone number in two steps, each a request through run. sendCodeButtonClick checks
 * the typed number and asks the server to text a code, revealing the code section on success.
 * verifyButtonClick sends the typed code and, after the server's message is acknowledged, finishes
 * with RESULT_OK. run disables the buttons while a request is out, sends refusals and failures to
 * an error dialog, and adds the subscription to a composite that onDestroy clears.
 */
package com.zalnorex.livepsychic.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.ApiClient;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;
import com.zalnorex.livepsychic.util.Utils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Verifies the account's phone number: the server texts a code to the number, and the code typed
 * back here marks the number verified; the activity then finishes with RESULT_OK.
 */
public class PhoneVerificationActivity extends AppCompatActivity {

    @BindView(R.id.phoneLayout) protected TextInputLayout phoneLayout;
    @BindView(R.id.phoneEditText) protected EditText phoneEditText;
    @BindView(R.id.codeLayout) protected LinearLayout codeLayout;
    @BindView(R.id.codeInfoTextView) protected TextView codeInfoTextView;
    @BindView(R.id.codeInputLayout) protected TextInputLayout codeInputLayout;
    @BindView(R.id.codeEditText) protected EditText codeEditText;
    @BindView(R.id.sendCodeButton) protected Button sendCodeButton;
    @BindView(R.id.verifyButton) protected Button verifyButton;
    @BindView(R.id.progressBar) protected ProgressBar progressBar;

    /**
     * Holds every request's subscription so onDestroy can cancel them together.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ApiClient apiClient;
    private UserPreferences userPreferences;

    public static Intent getInstance(Context context, boolean fromRegistration) {
        return new Intent(context, PhoneVerificationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verification);
        ButterKnife.bind(this);
        setTitle(R.string.phone_verification);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Set here, before any click can reach run.
        apiClient = ((App) getApplication()).getAppComponent().apiClient();
        userPreferences = ((App) getApplication()).getAppComponent().userPreferences();
    }

    @OnClick(R.id.sendCodeButton)
    protected void sendCodeButtonClick() {
        String phone = phoneEditText.getText().toString().trim();
        // The trimmed number must be an optional + followed by 7 to 20 digits, spaces, parentheses
        // or hyphens. "(012) 345-6789" passes, "12345" is too short, and any letter fails. Nothing
        // is sent when it fails.
        if (!phone.matches("\\+?[0-9 ()-]{7,20}")) {
            phoneLayout.setError(getString(R.string.phone_invalid));
            phoneLayout.setErrorEnabled(true);
            return;
        }
        // Clears an error left from an earlier attempt.
        phoneLayout.setErrorEnabled(false);
        run(apiClient.sendPhoneVerificationCode(ApiClient.apiKey, ApiClient.version, userPreferences.restoreAccessToken(), phone),
                response -> {
                    // Shows the number as it was sent, captured when the button was tapped.
                    codeInfoTextView.setText(getString(R.string.code_sent_to, phone));
                    codeLayout.setVisibility(View.VISIBLE);
                    codeEditText.requestFocus();
                });
    }

    @OnClick(R.id.verifyButton)
    protected void verifyButtonClick() {
        String code = codeEditText.getText().toString().trim();
        // Only emptiness is checked here; whether the code is right is up to the server.
        if (code.isEmpty()) {
            codeInputLayout.setError(getString(R.string.code_required));
            codeInputLayout.setErrorEnabled(true);
            return;
        }
        codeInputLayout.setErrorEnabled(false);
        run(apiClient.verifyPhoneCode(ApiClient.apiKey, ApiClient.version, userPreferences.restoreAccessToken(), code),
                response -> new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setMessage(response.getMessage())
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            setResult(RESULT_OK);
                            finish();
                        })
                        .show());
    }

    /** Runs the request with the buttons disabled; a refusal or a failure is shown in a dialog. */
    private void run(Observable<BaseResponse> request, Action1<BaseResponse> onSuccess) {
        // Marked busy before subscribing, so a second tap cannot send a duplicate request.
        setBusy(true);
        Subscription subscription = request
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Every outcome re-enables the buttons before anything else is shown.
                    setBusy(false);
                    if (response.getSuccess()) {
                        onSuccess.call(response);
                    } else {
                        showError(response.getErrorMessage());
                    }
                }, throwable -> {
                    setBusy(false);
                    // The failure's own message is shown only when the device is online and the
                    // message exists. Offline or message-less failures show the generic connection
                    // text.
                    showError(Utils.isNetworkAvailable(this) && throwable.getMessage() != null
                            ? throwable.getMessage() : getString(R.string.error_connection));
                });
        subscriptions.add(subscription);
    }

    private void setBusy(boolean busy) {
        // The spinner shows exactly while both buttons are disabled.
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        sendCodeButton.setEnabled(!busy);
        verifyButton.setEnabled(!busy);
    }

    private void showError(String message) {
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // clear cancels every pending request, so no callback runs on the destroyed screen.
        subscriptions.clear();
        super.onDestroy();
    }
}
