/*
 * Fetches one client's profile by the id given to newInstance and fills read-only views from it.
 * The profile block stays invisible until a successful response arrives. A failure reported by the
 * server puts the server's message in the error text on the screen, while a transport error goes
 * through handleErrorResponse. The request is made in onViewCreated, so it runs each time the view
 * is created, while onResume only sets the title.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.ClientProfile;

import butterknife.BindView;
import butterknife.ButterKnife;
import de.hdodenhof.circleimageview.CircleImageView;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** An advisor's view of a client's profile: photo, name, verification, date of birth, gender, country. */
public class ClientProfileFragment extends BaseFragment {

    public static final String TAG = "ClientProfileFragment";
    /**
     * Argument key for the client id.
     */
    private static final String CLIENT_ID = "CLIENT_ID";

    @BindView(R.id.profileLayout)
    protected LinearLayout profileLayout;
    @BindView(R.id.photoImageView)
    protected CircleImageView photoImageView;
    @BindView(R.id.nameTextView)
    protected TextView nameTextView;
    @BindView(R.id.verifiedImageView)
    protected ImageView verifiedImageView;
    @BindView(R.id.verifiedTextView)
    protected TextView verifiedTextView;
    @BindView(R.id.dateOfBirthTextView)
    protected TextView dateOfBirthTextView;
    @BindView(R.id.genderTextView)
    protected TextView genderTextView;
    @BindView(R.id.countryTextView)
    protected TextView countryTextView;
    @BindView(R.id.newCustomerTextView)
    protected TextView newCustomerTextView;
    @BindView(R.id.errorTextView)
    protected TextView errorTextView;

    /**
     * Stays 0 if the fragment was created without arguments, and the request is then made with 0.
     */
    private int clientId;

    public static ClientProfileFragment newInstance(int clientId) {
        ClientProfileFragment fragment = new ClientProfileFragment();
        Bundle args = new Bundle();
        args.putInt(CLIENT_ID, clientId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            clientId = getArguments().getInt(CLIENT_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client_profile, container, false);
        ButterKnife.bind(this, view);
        // INVISIBLE rather than GONE, so the profile block keeps its space while loading; the
        // error text starts GONE.
        profileLayout.setVisibility(View.INVISIBLE);
        errorTextView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads only after ButterKnife has bound the views that the response fills.
        loadProfile();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.client_profile);
    }

    private void loadProfile() {
        progressDialog.show();
        mSubscriptionList.add(apiClient.getClientProfile("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), clientId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    // A success flag with null data counts as a failure and shows the error
                    // message.
                    if (response.isSuccess() && response.getData() != null) {
                        showProfile(response.getData());
                    } else {
                        errorTextView.setText(response.getErrorMessage());
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                }, throwable -> {
                    // doOnCompleted does not run on error, so the dialog is dismissed here before
                    // the error is handled.
                    progressDialog.dismiss();
                    handleErrorResponse(throwable);
                }));
    }

    private void showProfile(ClientProfile profile) {
        profileLayout.setVisibility(View.VISIBLE);
        // No image request is made for a null or empty URL, so the view keeps the image the layout
        // gives it.
        if (!Strings.isNullOrEmpty(profile.getAvatarImage())) {
            Glide.with(this).load(profile.getAvatarImage()).into(photoImageView);
        }
        nameTextView.setText(profile.getName());
        // One flag drives both the badge icon and the wording.
        verifiedImageView.setVisibility(profile.isVerified() ? View.VISIBLE : View.GONE);
        verifiedTextView.setText(profile.isVerified() ? R.string.verified_account : R.string.not_verified_account);
        dateOfBirthTextView.setText(orUnknown(profile.getDateOfBirth()));
        if (Strings.isNullOrEmpty(profile.getGender())) {
            genderTextView.setText(R.string.not_given);
        } else {
            // Gender code "1" shows as male; any other non-empty value, such as "2" or "x", shows
            // as female.
            genderTextView.setText("1".equals(profile.getGender()) ? R.string.male : R.string.female);
        }
        countryTextView.setText(orUnknown(profile.getCountry()));
        newCustomerTextView.setVisibility(profile.isNewCustomer() ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps null or empty to the "not given" string, so a missing country or birth date shows the
     * same text as a missing gender.
     */
    private String orUnknown(String value) {
        return Strings.isNullOrEmpty(value) ? getString(R.string.not_given) : value;
    }
}
