/*
 * Shows a psychic's rates and earnings for message chat, phone, video and live chat, and lets them
 * pick new prices and submit them. On each resume and swipe refresh, getPsychicRates fetches the
 * rates and handlePsychicRateResponse fills the views, hides disabled services and makes a rate
 * view clickable only when that service's price may change. Tapping a clickable rate view opens a
 * popup of allowed costs, which getMessageCost loads into costList. Choosing a cost stores it in
 * one of the four cost fields and recomputes the shown earnings. The change-rate button sends all
 * four fields in one request, and a successful reply is rendered through the same handler.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.MessageCost;
import com.zalnorex.livepsychic.api.model.PsychicRate;
import com.zalnorex.livepsychic.api.response.MessageCostResponse;
import com.zalnorex.livepsychic.api.response.PsychicRateResponse;
import com.zalnorex.livepsychic.util.Utils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PsychicRatesFragment extends BaseFragment {

    public static final String TAG = "PsychicRatesFragment";

    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.chatRateLayout)
    protected LinearLayout chatRateLayout;

    @BindView(R.id.ratePerMessageTextView)
    protected TextView ratePerMessageTextView;

    @BindView(R.id.earningsPerMessageTextView)
    protected TextView earningsPerMessageTextView;

    @BindView(R.id.chatAlertTextView)
    protected TextView chatAlertTextView;

    @BindView(R.id.phoneRateLayout)
    protected LinearLayout phoneRateLayout;

    @BindView(R.id.ratePerMinuteTextView)
    protected TextView ratePerMinuteTextView;

    @BindView(R.id.earningsPerMinuteTextView)
    protected TextView earningsPerMinuteTextView;

    @BindView(R.id.earningsPerMessageLabel)
    protected TextView earningsPerMessageLabel;

    @BindView(R.id.phoneEarningsPerMinuteLabel)
    protected TextView phoneEarningsPerMinuteLabel;

    @BindView(R.id.phoneAlertTextView)
    protected TextView phoneAlertTextView;

    @BindView(R.id.videoRateLayout)
    protected LinearLayout videoRateLayout;

    @BindView(R.id.videoRatePerMinuteTextView)
    protected TextView videoRatePerMinuteTextView;

    @BindView(R.id.videoEarningsPerMinuteTextView)
    protected TextView videoEarningsPerMinuteTextView;

    @BindView(R.id.videoEarningsPerMinuteLabel)
    protected TextView videoEarningsPerMinuteLabel;

    @BindView(R.id.videoAlertTextView)
    protected TextView videoAlertTextView;

    @BindView(R.id.liveChatRateLayout)
    protected LinearLayout liveChatRateLayout;

    @BindView(R.id.liveChatRatePerMinuteTextView)
    protected TextView liveChatRatePerMinuteTextView;

    @BindView(R.id.liveChatEarningsPerMinuteTextView)
    protected TextView liveChatEarningsPerMinuteTextView;

    @BindView(R.id.liveChatAlertTextView)
    protected TextView liveChatAlertTextView;

    @BindView(R.id.liveChatEarningsPerMinuteLabel)
    protected TextView liveChatEarningsPerMinuteLabel;

    @BindView(R.id.changeRateButton)
    protected Button changeRateButton;

    /**
     * Allowed costs from the server; an empty list means "not loaded yet", which getMessageCost
     * and changeRateTextViewClick use to decide whether to fetch.
     */
    List<MessageCost> costList = new ArrayList<>();
    /**
     * Last rate object rendered; popup picks use its percentages to recompute earnings and skip
     * that step while it is still null.
     */
    private PsychicRate mPsychicRate = null;
    /**
     * Costs picked in the popup, one per service, all sent together by updateRateClick; each keeps
     * 0 until a value is picked for that service, and reloading the rates does not reset them.
     */
    double msgCost = 0, phoneCallCost= 0, videoCallCost= 0, liveChatCost = 0;

    /**
     * Takes no arguments, so the fragment gets no arguments bundle.
     */
    public static PsychicRatesFragment newInstance() {
        return new PsychicRatesFragment();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_psychic_rates, container, false);

        // Binding must happen before any annotated view field is touched; onViewCreated and every
        // later callback rely on these fields being set.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh goes through the same loader that onResume triggers, so both paths
        // render identically.
        swipeRefreshLayout.setOnRefreshListener(this::getPsychicRates);
    }

    /**
     * Requests the rates with the stored access token on a new thread and handles the reply on the
     * main thread. Only a reply marked successful is rendered; otherwise the views keep their old
     * content. The spinner is stopped in doOnCompleted on a normal finish and again in the error
     * callback, because completion does not fire after an error.
     */
    private void getPsychicRates() {
        String token = userPreferences.restoreAccessToken();

        Observable<PsychicRateResponse> observable = apiClient.getPsychicRates("YOUR_API_KEY",
                10, token);
        mSubscriptionList.add(observable
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                .subscribe((PsychicRateResponse response) -> {
                    if (response.isSuccess()) {
                        handlePsychicRateResponse(response.getData());
                    }
                }, (Throwable e) -> {
                    handleErrorResponse(e);
                    swipeRefreshLayout.setRefreshing(false);
                }));
    }

    /**
     * Keeps the rate object for later earnings recalculation, then writes the server-formatted
     * rate and earnings strings straight into the views. The labels get each service's percentage
     * filled into a string resource. Every service then follows the same steps: if disabled, its
     * layout is hidden and a disabled notice shown; if enabled, the layout is shown and the rate
     * view is either styled as clickable or disabled with a notice.
     */
    private void handlePsychicRateResponse(PsychicRate psychicRate) {
        mPsychicRate = psychicRate;
        ratePerMessageTextView.setText(psychicRate.getRatePerMessage());
        ratePerMinuteTextView.setText(psychicRate.getRatePerMinute());
        videoRatePerMinuteTextView.setText(psychicRate.getVideoRatePerMinute());
        earningsPerMessageTextView.setText(psychicRate.getEarningsPerMessage());
        earningsPerMinuteTextView.setText(psychicRate.getEarningsPerMinute());
        videoEarningsPerMinuteTextView.setText(psychicRate.getVideoEarningsPerMinute());

        liveChatRatePerMinuteTextView.setText(psychicRate.getLiveChatRatePerMinute());
        liveChatEarningsPerMinuteTextView.setText(psychicRate.getLiveChatEarningsPerMinute());

        earningsPerMessageLabel.setText(getString(R.string.earnings_per_message, psychicRate.getChatRate()));
        liveChatEarningsPerMinuteLabel.setText(getString(R.string.earnings_per_minute, psychicRate.getLiveChatRate()));
        phoneEarningsPerMinuteLabel.setText(getString(R.string.earnings_per_minute, psychicRate.getCallRate()));
        videoEarningsPerMinuteLabel.setText(getString(R.string.earnings_per_minute, psychicRate.getVideoRate()));

        // Chat disabled/enabled
        if (psychicRate.isChatDisabled()) {
            // One alert view serves as both the disabled notice and the change-not-allowed notice,
            // so its text is set each time before it is made visible.
            chatRateLayout.setVisibility(View.GONE);
            chatAlertTextView.setText(R.string.chat_disabled_alert);
            chatAlertTextView.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set in both directions because these views are reused on every refresh
            // and must undo whatever an earlier response set.
            chatRateLayout.setVisibility(View.VISIBLE);
            chatAlertTextView.setVisibility(View.GONE);
            // Chat uses isAllowChangeCost, while phone, video and live chat each have their own
            // allow flag.
            if(psychicRate.isAllowChangeCost()) {
                //Enable rate clicking
                ratePerMessageTextView.setEnabled(true);
                ratePerMessageTextView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, getResources().getDrawable(R.drawable.ic_arrow_down), null);
                ratePerMessageTextView.setBackground(getResources().getDrawable(R.drawable.rate_border_bottom));
            } else {
                // Disabling also strips the arrow and underline so that styling from an earlier,
                // changeable response does not linger.
                ratePerMessageTextView.setEnabled(false);
                ratePerMessageTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ratePerMessageTextView.setBackground(null);
                chatAlertTextView.setText(R.string.change_rate_alert);
                chatAlertTextView.setVisibility(View.VISIBLE);
            }
        }

        // Phone disabled/enabled
        if (psychicRate.isPhoneDisabled()) {
            phoneRateLayout.setVisibility(View.GONE);
            phoneAlertTextView.setText(R.string.phone_disabled_alert);
            phoneAlertTextView.setVisibility(View.VISIBLE);
        } else {
            phoneRateLayout.setVisibility(View.VISIBLE);
            phoneAlertTextView.setVisibility(View.GONE);

            // Same steps as the chat block, using the phone views and flag.
            if(psychicRate.isAllowPhoneRateChange()) {
                //Enable rate clicking
                ratePerMinuteTextView.setEnabled(true);
                ratePerMinuteTextView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, getResources().getDrawable(R.drawable.ic_arrow_down), null);
                ratePerMinuteTextView.setBackground(getResources().getDrawable(R.drawable.rate_border_bottom));
            } else {
                ratePerMinuteTextView.setEnabled(false);
                ratePerMinuteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                ratePerMinuteTextView.setBackground(null);
                phoneAlertTextView.setText(R.string.change_rate_alert);
                phoneAlertTextView.setVisibility(View.VISIBLE);
            }
        }

        // Video disabled/enabled
        if (psychicRate.isVideoDisabled()) {
            videoRateLayout.setVisibility(View.GONE);
            videoAlertTextView.setText(R.string.video_disabled_alert);
            videoAlertTextView.setVisibility(View.VISIBLE);
        } else {
            videoRateLayout.setVisibility(View.VISIBLE);
            videoAlertTextView.setVisibility(View.GONE);

            // Same steps again for video.
            if(psychicRate.isAllowVideoRateChange()) {
                //Enable rate clicking
                videoRatePerMinuteTextView.setEnabled(true);
                videoRatePerMinuteTextView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, getResources().getDrawable(R.drawable.ic_arrow_down), null);
                videoRatePerMinuteTextView.setBackground(getResources().getDrawable(R.drawable.rate_border_bottom));
            } else {
                videoRatePerMinuteTextView.setEnabled(false);
                videoRatePerMinuteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                videoRatePerMinuteTextView.setBackground(null);
                videoAlertTextView.setText(R.string.change_rate_alert);
                videoAlertTextView.setVisibility(View.VISIBLE);
            }
        }

        // Live chat disabled/enabled
        if (psychicRate.isLiveChatDisabled()) {
            liveChatRateLayout.setVisibility(View.GONE);
            liveChatAlertTextView.setText(R.string.live_chat_disabled_alert);
            liveChatAlertTextView.setVisibility(View.VISIBLE);
        } else {
            liveChatRateLayout.setVisibility(View.VISIBLE);
            liveChatAlertTextView.setVisibility(View.GONE);

            // Same steps again for live chat.
            if(psychicRate.isAllowLiveChatRateChange()) {
                //Enable rate clicking
                liveChatRatePerMinuteTextView.setEnabled(true);
                liveChatRatePerMinuteTextView.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, getResources().getDrawable(R.drawable.ic_arrow_down), null);
                liveChatRatePerMinuteTextView.setBackground(getResources().getDrawable(R.drawable.rate_border_bottom));
            } else {
                liveChatRatePerMinuteTextView.setEnabled(false);
                liveChatRatePerMinuteTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                liveChatRatePerMinuteTextView.setBackground(null);
                liveChatAlertTextView.setText(R.string.change_rate_alert);
                liveChatAlertTextView.setVisibility(View.VISIBLE);
            }
        }

        //Show update rate button
        if(psychicRate.isAllowChangeCost() || psychicRate.isAllowPhoneRateChange()
                || psychicRate.isAllowVideoRateChange() || psychicRate.isAllowLiveChatRateChange()) {
            // Prefetches the cost list with no anchor view, so a later tap can open the popup at
            // once; getMessageCost does nothing if the list is already filled.
            getMessageCost(null);
            changeRateButton.setVisibility(View.VISIBLE);
        } else {
            // Hidden only when none of the four services allows a change.
            changeRateButton.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches the cost list only while costList is empty. Two calls made before the first reply
     * both send requests, and the later reply replaces the list. A failed or unsuccessful reply
     * leaves the list empty, so the next tap tries again.
     */
    private void getMessageCost(View view) {
        if (costList.size() == 0) {
            mSubscriptionList.add(apiClient.getMessageCost("YOUR_API_KEY", apiClient.version)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                    }).subscribe((MessageCostResponse response) -> {
                        if (response.getSuccess()) {
                            costList = response.getData();
                            // A non-null view means the call came from a tap, so the popup opens
                            // for that view once the data arrives; the prefetch passes null and
                            // only caches the list.
                            if (view != null)
                                initPopupMenu(view);
                        }
                    },
                    e -> handleErrorResponse(e)));
        }
    }

    /**
     * Submits all four cost fields in one request behind a progress dialog. On success the reply
     * is rendered through handlePsychicRateResponse, so the views show the server's returned
     * values rather than the picked titles, and a confirmation dialog follows. A reply without
     * success is passed to handleErrorResponse.
     */
    @OnClick(R.id.changeRateButton)
    protected void updateRateClick(View view) {
        progressDialog.show();
        mSubscriptionList.add(apiClient.changeCost("YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken(), msgCost, phoneCallCost, videoCallCost, liveChatCost)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        handlePsychicRateResponse(response.getData());
                        showMessageOK(getString(R.string.rate_updated), getString(R.string.rate_updated_msg), null);
                    } else {
                        handleErrorResponse(response);
                    }
                },
                (Throwable e) -> {
                    // The dialog is dismissed here too, because doOnCompleted does not run on
                    // error.
                    progressDialog.dismiss();
                    handleErrorResponse(e);
        }));
    }

    /**
     * Shared by all four rate views; the clicked view is both the popup's anchor and the key that
     * picks which cost field is updated. Views disabled in handlePsychicRateResponse do not
     * receive clicks, so only changeable services reach here.
     */
    @OnClick({R.id.ratePerMessageTextView, R.id.ratePerMinuteTextView,  R.id.videoRatePerMinuteTextView, R.id.liveChatRatePerMinuteTextView})
    protected void changeRateTextViewClick(View view) {
        if (costList.size() > 0) {
            initPopupMenu(view);
        } else {
            // The list is not loaded yet, so the popup opens from getMessageCost's callback with
            // this same view.
            getMessageCost(view);
        }
    }

    /**
     * Adds one menu item per cost, titled with its formatted currency string. Items carry only
     * their titles, so the listener finds the cost by formatting each entry again and comparing
     * strings. For costs 1.99 and 2.99, tapping the 2.99 title matches the second entry. The first
     * match wins, so two costs that format alike map to the first, and no match leaves cost at
     * 0.0.
     */
    private void initPopupMenu(View view) {
        //Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(getActivity(), view);
        if (costList.size() > 0) {
            for (MessageCost cost : costList) {
                popup.getMenu().add(Utils.formatCurrency(getActivity(), cost.getCost()));
            }
            popup.setOnMenuItemClickListener(item -> {
                String selectedItem = item.getTitle().toString();
                double cost = 0.0;
                for (MessageCost messageCost : costList) {
                    if (selectedItem.equals(Utils.formatCurrency(getActivity(), messageCost.getCost()))) {
                        cost = messageCost.getCost();
                        break;
                    }
                }

                // The anchor view's id routes the picked cost to its service's field, its rate
                // view and its earnings view.
                if (view.getId() == R.id.ratePerMessageTextView) {
                    msgCost = cost;
                    ratePerMessageTextView.setText(selectedItem);
                    // Earnings are the service percentage divided by 100 times the picked cost; a
                    // chat rate of 70 with cost 2.00 gives 0.70 × 2.00 = 1.40. This is skipped
                    // until a rate has been loaded.
                    if (mPsychicRate != null)
                        earningsPerMessageTextView.setText(Utils.formatCurrency(getActivity(), (mPsychicRate.getChatRate() / 100.0) * msgCost));
                } else if (view.getId() == R.id.ratePerMinuteTextView) {
                    phoneCallCost = cost;
                    ratePerMinuteTextView.setText(selectedItem);
                    if (mPsychicRate != null)
                        earningsPerMinuteTextView.setText(Utils.formatCurrency(getActivity(), (mPsychicRate.getCallRate() / 100.0) * phoneCallCost));
                } else if (view.getId() == R.id.videoRatePerMinuteTextView) {
                    videoCallCost = cost;
                    videoRatePerMinuteTextView.setText(selectedItem);
                    if (mPsychicRate != null)
                        videoEarningsPerMinuteTextView.setText(Utils.formatCurrency(getActivity(), (mPsychicRate.getVideoRate() / 100.0) * videoCallCost));
                } else if (view.getId() == R.id.liveChatRatePerMinuteTextView) {
                    liveChatCost = cost;
                    liveChatRatePerMinuteTextView.setText(selectedItem);
                    if (mPsychicRate != null)
                        liveChatEarningsPerMinuteTextView.setText(Utils.formatCurrency(getActivity(), (mPsychicRate.getLiveChatRate() / 100.0) * liveChatCost));
                }

                // Returning true marks the item click as handled.
                return true;
            });
            popup.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the view's message queue rather than called directly, so the load runs after
        // onResume returns; it reloads the rates on every resume.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                getPsychicRates();
            }
        });
    }
}
