/*
 * Works like the refund screen: the advisor's data comes from the arguments, and the rating and
 * text are checked before anything is sent. A stored testimonial leads back to the profile once
 * its message is confirmed. The rating is checked before the text, so only one problem is reported
 * at a time.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.zalnorex.livepsychic.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A client rates an advisor (1 to 5 stars) and writes a testimonial; once stored it shows in the
 * advisor's testimonials and this screen closes.
 */
public class WriteTestimonialFragment extends BaseFragment {
    public static final String TAG = WriteTestimonialFragment.class.getSimpleName();

    @BindView(R.id.avatarImageView)
    protected ImageView avatarImageView;
    @BindView(R.id.nameTextView)
    protected TextView nameTextView;
    @BindView(R.id.ratingBar)
    protected RatingBar ratingBar;
    @BindView(R.id.testimonialEditText)
    protected EditText testimonialEditText;

    /**
     * Filled from the arguments in onCreate. psychicId is 0 if there are none.
     */
    private int psychicId;
    private String psychicName;
    private String avatarImage;

    /**
     * The keys written here must match the ones onCreate reads.
     */
    public static WriteTestimonialFragment newInstance(int psychicId, String name, String avatarImage) {
        WriteTestimonialFragment fragment = new WriteTestimonialFragment();
        Bundle args = new Bundle();
        args.putInt("psychic_id", psychicId);
        args.putString("psychic_name", name);
        args.putString("avatar_image", avatarImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            psychicId = getArguments().getInt("psychic_id");
            psychicName = getArguments().getString("psychic_name");
            avatarImage = getArguments().getString("avatar_image");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_write_testimonial, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameTextView.setText(getString(R.string.rate_advisor, psychicName));
        // The placeholder shows while the avatar loads, and stays if none is given.
        Glide.with(this).load(avatarImage).placeholder(R.drawable.ic_avatar_placeholder).into(avatarImageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.write_testimonial);
    }

    @OnClick(R.id.submitButton)
    protected void submitButtonClick(View view) {
        String text = testimonialEditText.getText().toString().trim();
        // The bar's float is rounded to a whole star count: 3.5 becomes 4, 0.5 becomes 1, and 0.4
        // becomes 0, which the next check rejects.
        int rating = Math.round(ratingBar.getRating());
        if (rating < 1) {
            showMessageOK(getString(R.string.testimonial_rating_required), null);
            return;
        }
        // Only reached once there is a rating, and text of only spaces counts as empty.
        if (text.isEmpty()) {
            testimonialEditText.setError(getString(R.string.testimonial_text_required));
            return;
        }
        progressDialog.show();
        // The rounded rating and the trimmed text are what get stored.
        mSubscriptionList.add(apiClient.writeTestimonial(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId, rating, text)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // Back on the profile, its onResume reloads the testimonials.
                        showMessageOK(response.getMessage(), (dialog, which) -> getParentFragmentManager().popBackStack());
                    } else {
                        // On failure the screen stays open with the rating and text still in
                        // place.
                        handleErrorResponse(response);
                    }
                }, this::handleErrorResponse));
    }
}
