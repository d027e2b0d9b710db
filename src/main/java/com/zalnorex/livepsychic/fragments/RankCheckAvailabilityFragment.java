/*
 * Lets the user pick a rank from a spinner, asks the server for that rank's next available date,
 * and offers to reserve it. checkAvailability stores the reply in nextAvailability and reveals the
 * date views on success. Choosing a rank clears and hides them first, and onResume and
 * pull-to-refresh run the check again. reserveButtonClick confirms with the server's message,
 * reserves that date for the current rank and runs the check again on success.
 */
package com.zalnorex.livepsychic.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.NextAvailability;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RankCheckAvailabilityFragment extends BaseFragment {
    public static String TAG = "RankCheckAvailabilityFragment";

    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.rankSpinner)
    protected                    Spinner       rankSpinner;
    @BindView(R.id.availabilityTextView)
    protected                    TextView      availabilityTextView;
    @BindView(R.id.availabilityCardView)
    protected                    CardView      availabilityCardView;
    @BindView(R.id.nextDateTextView)
    protected                    TextView      nextDateTextView;
    /**
     * The last successful check for currentRank; while it is null the reserve button does nothing.
     */
    NextAvailability nextAvailability;
    /**
     * Rank sent to the server, counted from 1: spinner position 0 gives rank 1, and position 2
     * gives rank 3.
     */
    int              currentRank = 1;

    public static RankCheckAvailabilityFragment newInstance() {
        RankCheckAvailabilityFragment fragment = new RankCheckAvailabilityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rank_check_availability, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The date views stay hidden until a check succeeds.
        availabilityTextView.setVisibility(View.GONE);
        availabilityCardView.setVisibility(View.GONE);
        // Pull-to-refresh runs the check again for whichever rank is currently chosen.
        swipeRefreshLayout.setOnRefreshListener(this::checkAvailability);

        // Spinner entries come from the rank_filter array, and their order fixes which rank each
        // position sends.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.rank_filter));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        rankSpinner.setAdapter(adapter);
        rankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                currentRank = position+1;
                // The date shown belongs to the previous rank, so it is hidden and can't be
                // reserved until this rank's check succeeds.
                nextAvailability = null;
                availabilityTextView.setVisibility(View.GONE);
                availabilityCardView.setVisibility(View.GONE);
                checkAvailability();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void checkAvailability() {
        swipeRefreshLayout.setRefreshing(true);
        // Only a successful reply reveals the date views; an unsuccessful reply or an error leaves
        // them as they were. The spinner is stopped on completion or by the error handler.
        Subscription subscription = apiClient.nextAvailability("API_KEY_PLACEHOLDER", apiClient.version, userPreferences.restoreAccessToken(), currentRank)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        // The date shown and the data kept for reserving come from the same reply,
                        // so a reservation uses the date the user sees.
                        nextDateTextView.setText(response.getData().getDate());
                        nextAvailability = response.getData();
                        availabilityTextView.setVisibility(View.VISIBLE);
                        availabilityCardView.setVisibility(View.VISIBLE);
                    }
                }, e -> {
                    swipeRefreshLayout.setRefreshing(false);
                });
        mSubscriptionList.add(subscription);
    }

    @OnClick(R.id.reserveButton)
    protected void reserveButtonClick() {
        // Without a successful check for the chosen rank, the button does nothing.
        if (nextAvailability != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle)
                    .setMessage(Html.fromHtml(nextAvailability.getConfirmMessage()))
                    .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                        // Reserves the stored date for currentRank. On success the check runs
                        // again so the card is refreshed, and each outcome is reported either in a
                        // close alert or through handleErrorResponse.
                        Subscription subscription = apiClient.reserve("API_KEY_PLACEHOLDER",10, userPreferences.restoreAccessToken(), nextAvailability.getDate(), currentRank)
                                .compose(bindToLifecycle())
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(rankReserveResponse -> {
                                    if (rankReserveResponse.isSuccess()) {
                                        checkAvailability();
                                        showCloseAlert(getString(R.string.rank_reserved), rankReserveResponse.getMessage());
                                    } else {
                                        showCloseAlert(getString(R.string.error), rankReserveResponse.getErrorMessage());
                                    }
                                }, throwable -> {
                                    handleErrorResponse(throwable);
                                });
                        mSubscriptionList.add(subscription);

                    })
                    .setNegativeButton(R.string.no, null);
            alertDialogBuilder
                    .setTitle(R.string.rank_reservation);

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onResume() {
        super.onResume();
        showToolbarShadow();

        getActivity().setTitle(R.string.check_availability);

        // The check is posted to the main thread's queue instead of running inline, and it runs
        // each time the fragment resumes.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                checkAvailability();
            }
        });
    }

}
