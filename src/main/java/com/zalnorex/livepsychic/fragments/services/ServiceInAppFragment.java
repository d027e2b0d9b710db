/*
 * Lists one advisor's purchasable services and runs a purchase of one of them. The advisor id and
 * name come from the arguments bundle that newInstance builds and onCreate reads. onResume sets
 * the title and fetches the list, and a pull to refresh fetches it again. A purchase passes a
 * login check, a confirmation dialog and the store billing flow. Only the purchase token of a paid
 * purchase goes on to confirmPurchase, which reports it to the server.
 */
package com.zalnorex.livepsychic.fragments.services;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.adapters.services.ServiceInAppAdapter;
import com.zalnorex.livepsychic.api.model.InAppService;
import com.zalnorex.livepsychic.billing.StoreBilling;
import com.zalnorex.livepsychic.fragments.BaseFragment;
import com.zalnorex.livepsychic.util.Utils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * An advisor's services with their prices. Buying one goes through the app store's billing; only
 * a paid purchase is reported to the server, which grants the service.
 */
public class ServiceInAppFragment extends BaseFragment {
    public static final String TAG = ServiceInAppFragment.class.getSimpleName();

    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.emptyTextView)
    protected TextView emptyTextView;

    /**
     * Created once per fragment, so it outlives each view; onViewCreated attaches it to every new
     * RecyclerView.
     */
    private final ServiceInAppAdapter adapter = new ServiceInAppAdapter();
    private int psychicId;
    private String psychicName;

    /**
     * The keys written here must match those read in onCreate. Values kept in the arguments bundle
     * are restored when Android recreates the fragment, so the id and name come back too.
     */
    public static ServiceInAppFragment newInstance(int psychicId, String name) {
        ServiceInAppFragment fragment = new ServiceInAppFragment();
        Bundle args = new Bundle();
        args.putInt("psychic_id", psychicId);
        args.putString("psychic_name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments psychicId stays 0 and psychicName null, so the request asks for id 0
        // and the title is formatted with null.
        if (getArguments() != null) {
            psychicId = getArguments().getInt("psychic_id");
            psychicName = getArguments().getString("psychic_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_in_app, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this::getServices);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment returns to the front, so both the title and the service
        // list are refreshed on each return.
        getActivity().setTitle(getString(R.string.services_of, psychicName));
        getServices();
    }

    private void getServices() {
        // A request that completes, even with success false, clears the spinner through
        // doOnCompleted; the error branch clears it itself, since doOnCompleted does not run on
        // error.
        swipeRefreshLayout.setRefreshing(true);
        // The request runs on a new thread and its result is observed on the main thread, where
        // the views are touched.
        mSubscriptionList.add(apiClient.getPsychicServices(apiClient.apiKey, apiClient.version, psychicId)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        adapter.setDataSource(response.getData(), this);
                        // An empty list still replaces the old rows, and the empty text is shown
                        // in their place.
                        emptyTextView.setVisibility(response.getData().isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        handleErrorResponse(response);
                    }
                }, e -> {
                    swipeRefreshLayout.setRefreshing(false);
                    handleErrorResponse(e);
                }));
    }

    /** Asks for confirmation, then buys the service from the store (clients only; logged out: login first). */
    public void buyService(InAppService service) {
        // When logged out, the login alert's callback calls buyService again once login is done.
        // The second run passes this check, but it only buys if the new account is a client.
        if (!userPreferences.isLoggedIn()) {
            showLoginAlert(getString(R.string.service_login_mandatory), () -> {
                if (userPreferences.isUser()) {
                    buyService(service);
                }
            });
            return;
        }
        // A logged-in account that is not a client cannot buy, and the tap does nothing.
        if (!userPreferences.isUser()) {
            return;
        }
        // The formatted price and the service title fill the two placeholders of
        // buy_service_confirm.
        String price = Utils.formatCurrency(getActivity(), service.getPrice());
        // The store purchase starts only from the dialog's confirming action; StoreBilling then
        // calls back exactly one of the two listener methods below.
        showConfirmBuyService(getString(R.string.buy_service_confirm, service.getTitle(), price), (dialog, which) ->
                StoreBilling.purchase(getActivity(), service.getSku(), new StoreBilling.PurchaseListener() {
                    @Override
                    public void onPurchased(String sku, String purchaseToken) {
                        // The token is what the server checks; nothing is granted on the device
                        // itself.
                        confirmPurchase(service, purchaseToken);
                    }

                    @Override
                    public void onNotPaid(String sku) {
                        // No payment was made, so only a message is shown and the server is never
                        // contacted.
                        showMessageOK(getString(R.string.service_not_paid), null);
                    }
                }));
    }

    /** Reports a paid purchase to the server, which checks it and grants the service. */
    private void confirmPurchase(InAppService service, String purchaseToken) {
        // The progress dialog stays up until the request completes, and doOnCompleted dismisses
        // it.
        progressDialog.show();
        // The request carries the stored access token, the service SKU and the store's purchase
        // token. On success, the server's own message is shown as it is.
        mSubscriptionList.add(apiClient.buyService(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), service.getSku(), purchaseToken)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        showMessageOK(response.getMessage(), null);
                    } else {
                        handleErrorResponse(response);
                    }
                }, this::handleErrorResponse));
    }
}
