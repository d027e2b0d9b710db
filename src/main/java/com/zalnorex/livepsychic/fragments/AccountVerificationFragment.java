/*
 * Loads the verification status from the server on each resume and renders one row per step plus
 * an overall line, green when done and red otherwise. The load runs on a new thread, is observed
 * on the main thread and is bound to the lifecycle, with the progress dialog covering it. Buttons
 * for open steps hand off to the phone verification activity or push the email or picture
 * verification fragments.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.PhoneVerificationActivity;
import com.zalnorex.livepsychic.api.model.VerificationStatus;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The account's verification state: each step (phone, email, identity, address) with whether it
 * is done, and for the steps still open the button to its verification screen. The state reloads
 * on every resume, so coming back from a verification screen shows its outcome.
 */
public class AccountVerificationFragment extends BaseFragment {

    public static final String TAG = "AccountVerificationFragment";

    @BindView(R.id.verificationStateTextView)
    protected TextView verificationStateTextView;
    @BindView(R.id.phoneStatusTextView)
    protected TextView phoneStatusTextView;
    @BindView(R.id.verifyPhoneButton)
    protected Button verifyPhoneButton;
    @BindView(R.id.emailStatusTextView)
    protected TextView emailStatusTextView;
    @BindView(R.id.verifyEmailButton)
    protected Button verifyEmailButton;
    @BindView(R.id.identityStatusTextView)
    protected TextView identityStatusTextView;
    @BindView(R.id.verifyIdentityButton)
    protected Button verifyIdentityButton;
    @BindView(R.id.addressStatusTextView)
    protected TextView addressStatusTextView;
    @BindView(R.id.verifyAddressButton)
    protected Button verifyAddressButton;

    public static AccountVerificationFragment newInstance() {
        return new AccountVerificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_verification, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title here rather than in onCreateView restores it whenever this screen
        // comes back to the front.
        getActivity().setTitle(R.string.account_verification);
        getVerificationStatus();
    }

    private void getVerificationStatus() {
        progressDialog.show();
        // The access token is read afresh from preferences on every load.
        mSubscriptionList.add(apiClient.getVerificationStatus("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    // A failed envelope and a transport error both go to handleErrorResponse, in
                    // its response and throwable forms.
                    if (response.getSuccess()) {
                        showVerificationStatus(response.getData());
                    } else {
                        handleErrorResponse(response);
                    }
                }, this::handleErrorResponse));
    }

    private void showVerificationStatus(VerificationStatus status) {
        showStep(phoneStatusTextView, verifyPhoneButton, status.isPhoneVerified());
        showStep(emailStatusTextView, verifyEmailButton, status.isEmailVerified());
        showStep(identityStatusTextView, verifyIdentityButton, status.isIdentityVerified());
        showStep(addressStatusTextView, verifyAddressButton, status.isAddressVerified());
        // The account counts as verified only when all four steps are done; with phone and email
        // done but identity open, the not-verified text shows in colorReject.
        boolean verified = status.isPhoneVerified() && status.isEmailVerified()
                && status.isIdentityVerified() && status.isAddressVerified();
        verificationStateTextView.setText(verified ? R.string.verified_account : R.string.not_verified_account);
        verificationStateTextView.setTextColor(ContextCompat.getColor(requireContext(), verified ? R.color.green : R.color.colorReject));
    }

    /**
     * Shared by all four rows: a done step shows the verified text in green and hides its button,
     * while an open step shows red text and a visible button.
     */
    private void showStep(TextView statusTextView, Button verifyButton, boolean verified) {
        statusTextView.setText(verified ? R.string.step_verified : R.string.not_verified_account);
        statusTextView.setTextColor(ContextCompat.getColor(requireContext(), verified ? R.color.green : R.color.colorReject));
        // GONE rather than INVISIBLE, so a done row keeps no space for its button.
        verifyButton.setVisibility(verified ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.verifyPhoneButton)
    protected void verifyPhoneButtonClick() {
        startActivity(PhoneVerificationActivity.getInstance(getActivity(), false));
    }

    @OnClick(R.id.verifyEmailButton)
    protected void verifyEmailButtonClick() {
        // Pushed under the tag "RegisterEmailVerificationFragment", not this class's TAG, with the
        // email restored from preferences.
        navigateToFragment(EmailVerificationFragment.newInstance(false, userPreferences.restoreEmail()), true, "RegisterEmailVerificationFragment");
    }

    @OnClick(R.id.verifyIdentityButton)
    protected void verifyIdentityButtonClick() {
        // Identity and address share one screen, told apart only by the document type string, and
        // are pushed under the same tag.
        navigateToFragment(PicVerificationFragment.newInstance("id_proof"), true, "PicVerificationFragment");
    }

    @OnClick(R.id.verifyAddressButton)
    protected void verifyAddressButtonClick() {
        navigateToFragment(PicVerificationFragment.newInstance("address_proof"), true, "PicVerificationFragment");
    }
}
