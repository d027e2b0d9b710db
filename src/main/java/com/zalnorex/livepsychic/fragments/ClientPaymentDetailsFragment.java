/*
 * Loads the saved payment details into the two fields once per fragment instance, and sends the
 * trimmed field values back when Save passes validation. The Saripaar validator works from the
 * annotations on the EditText fields. The Save click only clears old errors and starts validation.
 * The validator then calls back either onValidationSucceeded, which sends the save request, or
 * onValidationFailed, which places each message on the field's TextInputLayout.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.PaymentDetails;

import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The client's payment details for referral cash-outs (account holder and PayPal address): the
 * saved ones are loaded into the form, and Save stores the form after validating it.
 */
public class ClientPaymentDetailsFragment extends BaseFragment implements Validator.ValidationListener {

    public static final String TAG = "ClientPaymentDetailsFragment";

    @BindView(R.id.fullNameLayout) protected TextInputLayout fullNameLayout;
    /**
     * Validator rule: the name must not be empty, with the message from the given string resource.
     */
    @BindView(R.id.fullNameEditText) @NotEmpty(messageResId = R.string.full_name_required) protected EditText fullNameEditText;
    @BindView(R.id.paypalEmailLayout) protected TextInputLayout paypalEmailLayout;
    @BindView(R.id.paypalEmailEditText) @NotEmpty @Email(messageResId = R.string.email_invalid) protected EditText paypalEmailEditText;

    private Validator validator;
    /**
     * Set only after a successful load, so a failed load is retried on the next resume and a
     * successful one is never repeated.
     */
    private boolean loaded = false;

    public static ClientPaymentDetailsFragment newInstance() {
        return new ClientPaymentDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The validator is built before the views are bound, but it reads the annotated fields
        // only when validate() runs, by which time onCreateView has filled them.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_client_payment_details, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.payment_details);
        // Skipped once a load has succeeded, so returning to the screen keeps any edits that have
        // not been saved yet.
        if (!loaded) {
            getPaymentDetails();
        }
    }

    private void getPaymentDetails() {
        progressDialog.show();
        mSubscriptionList.add(apiClient.getPaymentDetails("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        loaded = true;
                        PaymentDetails details = response.getData();
                        // A successful response with no data leaves the fields as they are.
                        if (details != null) {
                            fullNameEditText.setText(details.getFullName());
                            paypalEmailEditText.setText(details.getPaypalEmail());
                        }
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    // doOnCompleted does not run when the stream fails, so the dialog is dismissed
                    // here.
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }

    @OnClick(R.id.saveButton)
    protected void saveButtonClick() {
        // Clears errors from the previous attempt; onValidationFailed turns them on again for
        // fields that still fail.
        fullNameLayout.setErrorEnabled(false);
        paypalEmailLayout.setErrorEnabled(false);
        // Triggers the callback to onValidationSucceeded or onValidationFailed on this fragment.
        validator.validate();
    }

    @Override
    public void onValidationSucceeded() {
        progressDialog.show();
        // Sends the field text with leading and trailing spaces removed.
        mSubscriptionList.add(apiClient.savePaymentDetails("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(),
                fullNameEditText.getText().toString().trim(), paypalEmailEditText.getText().toString().trim())
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        showMessageOK(response.getMessage(), null);
                    } else {
                        handleErrorResponse(response);
                    }
                }, throwable -> {
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(getActivity());
            // An EditText inside a TextInputLayout sits in the layout's inner frame, so its
            // grandparent is the layout that shows the error. A plain EditText gets the error on
            // itself.
            if (view.getParent().getParent() instanceof TextInputLayout) {
                TextInputLayout layout = (TextInputLayout) view.getParent().getParent();
                layout.setError(message);
                layout.setErrorEnabled(true);
            } else if (view instanceof EditText) {
                ((EditText) view).setError(message);
            }
        }
    }
}
