/*
 * The email field serves two steps. Send code checks the typed address on the device, asks the
 * server to mail a code and, on success, remembers that address and reveals the code section.
 * Verify sends the typed code and, on success, saves the remembered address to user preferences,
 * then leaves the screen once the message is dismissed. The address saved is the one the code was
 * last sent to, not whatever the field holds at verify time.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Verifies the account's email address: the server sends a code to the address, and the code
 * typed back here marks the address verified (and makes it the account's address).
 */
public class EmailVerificationFragment extends BaseFragment {

    public static final String TAG = "EmailVerificationFragment";

    @BindView(R.id.emailLayout) protected TextInputLayout emailLayout;
    @BindView(R.id.emailEditText) protected EditText emailEditText;
    @BindView(R.id.codeLayout) protected LinearLayout codeLayout;
    @BindView(R.id.codeInfoTextView) protected TextView codeInfoTextView;
    @BindView(R.id.codeInputLayout) protected TextInputLayout codeInputLayout;
    @BindView(R.id.codeEditText) protected EditText codeEditText;

    /**
     * Starts as the address from the arguments and is replaced by the address a code was last sent
     * to; a successful verify saves this value.
     */
    private String email;

    public static EmailVerificationFragment newInstance(boolean fromRegistration, String email) {
        EmailVerificationFragment fragment = new EmailVerificationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_verification, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on first creation; after a restore the EditText keeps its own saved text, which may
        // differ from the argument.
        if (savedInstanceState == null) {
            emailEditText.setText(email);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.email_verification);
    }

    @OnClick(R.id.sendCodeButton)
    protected void sendCodeButtonClick() {
        String address = emailEditText.getText().toString().trim();
        // Checked against the platform's email pattern before any request; an invalid address
        // shows the error and sends nothing.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            emailLayout.setError(getString(R.string.email_invalid));
            emailLayout.setErrorEnabled(true);
            return;
        }
        // Clears any error left from an earlier invalid attempt.
        emailLayout.setErrorEnabled(false);
        progressDialog.show();
        mSubscriptionList.add(apiClient.sendEmailVerificationCode("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), address)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // Recorded only on success, so after a failed send a later verify still
                        // saves the earlier address.
                        email = address;
                        codeInfoTextView.setText(getString(R.string.code_sent_to, address));
                        codeLayout.setVisibility(View.VISIBLE);
                        codeEditText.requestFocus();
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }

    @OnClick(R.id.verifyButton)
    protected void verifyButtonClick() {
        String code = codeEditText.getText().toString().trim();
        // The code is trimmed first, so a code of only spaces counts as empty and makes no
        // request.
        if (code.isEmpty()) {
            codeInputLayout.setError(getString(R.string.code_required));
            codeInputLayout.setErrorEnabled(true);
            return;
        }
        codeInputLayout.setErrorEnabled(false);
        progressDialog.show();
        // The request carries the code and the access token, not the address.
        mSubscriptionList.add(apiClient.verifyEmailCode("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), code)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // Saves the remembered address, not the field text, so editing the field
                        // after a code was sent does not change what is stored.
                        userPreferences.saveEmail(email);
                        // The screen closes only when the user dismisses the success dialog.
                        showMessageOK(response.getMessage(), (dialog, which) -> close());
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }

    /**
     * Goes back as the back key would; getActivity is checked because this runs from a later
     * dialog callback, by which time the fragment may be detached.
     */
    private void close() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
