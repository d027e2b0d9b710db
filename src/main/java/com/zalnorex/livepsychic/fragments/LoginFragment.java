/*
 * loginButtonClick checks that both fields are filled, sends the login request and passes a
 * successful result to onLoggedIn. onLoggedIn stores the user's data first, then rebuilds the
 * navigation from it, and only then leaves this screen and runs the action that was waiting. It
 * must run in that order so the waiting action already sees a logged-in user.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.api.model.LoginResult;
import com.zalnorex.livepsychic.model.UserDataTable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Logs in with email and password. On success the session (token, role, user id, email and the
 * UserDataTable row) is stored, the navigation is set up for the role, this screen closes and the
 * action that asked for the login (PsychicActivity.navigationRunnable) goes on.
 */
public class LoginFragment extends BaseFragment {

    public static final String TAG = "LoginFragment";

    @BindView(R.id.emailLayout)
    protected TextInputLayout emailLayout;

    @BindView(R.id.emailEditText)
    protected TextInputEditText emailEditText;

    @BindView(R.id.passwordLayout)
    protected TextInputLayout passwordLayout;

    @BindView(R.id.passwordEditText)
    protected TextInputEditText passwordEditText;

    @BindView(R.id.loginButton)
    protected Button loginButton;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.login);
    }

    @OnClick(R.id.loginButton)
    protected void loginButtonClick() {
        // The email is trimmed but the password is not, because spaces may be part of a password.
        String email = emailEditText.getText() == null ? "" : emailEditText.getText().toString().trim();
        String password = passwordEditText.getText() == null ? "" : passwordEditText.getText().toString();
        // Both errors are set on every tap, so a field that is now filled gets its old error
        // cleared with null.
        emailLayout.setError(email.isEmpty() ? getString(R.string.email_required) : null);
        passwordLayout.setError(password.isEmpty() ? getString(R.string.password_required) : null);
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }
        // Blocks a second login while this one runs. The button is turned back on for both
        // outcomes below.
        loginButton.setEnabled(false);
        progressDialog.show();
        mSubscriptionList.add(apiClient.login("YOUR_API_KEY", apiClient.version, email, password)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // There is no doOnCompleted here, so the spinner is dismissed inside the
                    // handler itself.
                    progressDialog.dismiss();
                    loginButton.setEnabled(true);
                    if (response.getSuccess()) {
                        onLoggedIn(response.getData());
                    } else {
                        handleErrorResponse(response);
                    }
                }, error -> {
                    loginButton.setEnabled(true);
                    handleErrorResponse(error);
                }));
    }

    private void onLoggedIn(LoginResult login) {
        // Everything is saved before the navigation is rebuilt, since configureNavigationItem is
        // called after these values are stored.
        userPreferences.saveAccessToken(login.getAccessToken());
        userPreferences.saveUserType(login.getType());
        userPreferences.saveInteger("userId", login.getUserId());
        userPreferences.saveEmail(login.getEmail());
        // Clearing the table first leaves exactly one row, the one for the user who just logged
        // in.
        UserDataTable.deleteAll(UserDataTable.class);
        new UserDataTable(login.getUserId()).save();

        PsychicActivity activity = getPsychicActivity();
        // Without an activity the login is still stored, but no navigation or pending action
        // follows.
        if (activity == null) {
            return;
        }
        activity.hideKeyBoard();
        activity.configureNavigationItem();
        // Back to the screen that asked for the login, which then carries on with its action.
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The pending action is cleared before it runs, so it runs at most once even if it leads
        // back to a login.
        Runnable pending = activity.navigationRunnable;
        activity.navigationRunnable = null;
        if (pending != null) {
            pending.run();
        }
    }
}
