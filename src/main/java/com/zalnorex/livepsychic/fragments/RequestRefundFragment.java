/*
 * The advisor's id, name and avatar come in through the arguments. The name and avatar are only
 * shown; the id and the typed reason make up the request. The reason must not be blank. Success
 * shows the server's message, and its OK button closes the screen.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.zalnorex.livepsychic.R;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * A client asks an advisor for a refund, giving a reason; the request goes to the advisor's refund
 * requests. (The profile hides the button that opens it in this version.)
 */
public class RequestRefundFragment extends BaseFragment {
    public static final String TAG = RequestRefundFragment.class.getSimpleName();

    @BindView(R.id.avatarImageView)
    protected ImageView avatarImageView;
    @BindView(R.id.nameTextView)
    protected TextView nameTextView;
    @BindView(R.id.reasonEditText)
    protected EditText reasonEditText;

    /**
     * Filled from the arguments in onCreate. psychicId is 0 if there are none.
     */
    private int psychicId;
    private String psychicName;
    private String avatarImage;

    /**
     * The keys written here must match the ones onCreate reads.
     */
    public static RequestRefundFragment newInstance(int psychicId, String name, String avatarImage) {
        RequestRefundFragment fragment = new RequestRefundFragment();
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
        View view = inflater.inflate(R.layout.fragment_request_refund, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameTextView.setText(psychicName);
        // The placeholder shows while the avatar loads, and stays if none is given.
        Glide.with(this).load(avatarImage).placeholder(R.drawable.ic_avatar_placeholder).into(avatarImageView);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.request_refund);
    }

    @OnClick(R.id.sendButton)
    protected void sendButtonClick(View view) {
        // The reason is trimmed, so a reason of only spaces counts as empty. The error goes on the
        // field itself and nothing is sent.
        String reason = reasonEditText.getText().toString().trim();
        if (reason.isEmpty()) {
            reasonEditText.setError(getString(R.string.refund_reason_required));
            return;
        }
        progressDialog.show();
        // Only the trimmed reason is sent. On failure the screen stays open with the reason still
        // typed, so the user can send again.
        mSubscriptionList.add(apiClient.requestRefund(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId, reason)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // Popping the back stack returns to the screen that opened this one.
                        showMessageOK(response.getMessage(), (dialog, which) -> getParentFragmentManager().popBackStack());
                    } else {
                        handleErrorResponse(response);
                    }
                }, this::handleErrorResponse));
    }
}
