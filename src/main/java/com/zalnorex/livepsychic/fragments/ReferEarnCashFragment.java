/*
 * Shows a referral screen that loads referral settings and earnings from the API, lets a
 * non-operator cash out or redeem a balance, shares or copies a referral link, and pages through
 * referral statements filtered by month and year. onViewCreated builds the three tabs, the
 * statement list, the swipe-refresh handlers and the two filter spinners, and onResume then
 * selects the stored tab and calls getReferralInfo and getEarnings. The layout stays invisible
 * until getReferralInfo succeeds, and that response decides whether the tabs or the verification
 * prompts are shown. The scroll listener, the refresh and filter handlers and getStatements share
 * currentPage and pageCount to track paging, while each action button first goes through
 * checkReferralSystem.
 */
package com.zalnorex.livepsychic.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.PhoneVerificationActivity;
import com.zalnorex.livepsychic.adapters.ReferralStatementAdapter;
import com.zalnorex.livepsychic.adapters.ZeroPaddingArrayAdapter;
import com.zalnorex.livepsychic.api.model.Referral;
import com.zalnorex.livepsychic.api.model.ReferralEarnings;
import com.zalnorex.livepsychic.api.model.ReferralStatement;
import com.zalnorex.livepsychic.api.response.ReferralEarningsResponse;
import com.zalnorex.livepsychic.api.response.ReferralResponse;
import com.zalnorex.livepsychic.view.RecyclerViewEmptySupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ReferEarnCashFragment extends BaseFragment {

    public static final String TAG = "ReferEarnCashFragment";

    @BindView(R.id.rootLayout) protected LinearLayout rootLayout;
    @BindView(R.id.earningsSwipeRefreshLayout) protected SwipeRefreshLayout earningsSwipeRefreshLayout;
    @BindView(R.id.earningsTabHost) protected TabHost earningsTabHost;
    @BindView(R.id.balanceTextView) protected TextView balanceTextView;
    @BindView(R.id.totalEarningsTextView) protected TextView totalEarningsTextView;
    @BindView(R.id.cashoutLayout) protected LinearLayout cashoutLayout;
    @BindView(R.id.redeemButton) protected Button redeemButton;
    @BindView(R.id.cashoutButton) protected Button cashoutButton;
    @BindView(R.id.cashoutPsychicsTextView) protected TextView cashoutPsychicsTextView;
    @BindView(R.id.infoSwipeRefreshLayout) protected SwipeRefreshLayout infoSwipeRefreshLayout;
    @BindView(R.id.referralInfoTextView) protected TextView referralInfoTextView;
    @BindView(R.id.swipeRefreshLayout) protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.verifyAccLayout) protected LinearLayout verifyAccLayout;
    @BindView(R.id.verifyPhoneTextView) protected TextView verifyPhoneTextView;
    @BindView(R.id.verifyEmailTextView) protected TextView verifyEmailTextView;
    @BindView(R.id.verifyIdentityTextView) protected TextView verifyIdentityTextView;
    @BindView(R.id.verifyAddressTextView) protected TextView verifyAddressTextView;
    @BindView(R.id.monthFilterSpinner) protected Spinner monthFilterSpinner;
    @BindView(R.id.yearFilterSpinner) protected Spinner yearFilterSpinner;
    @BindView(R.id.recyclerView) protected RecyclerViewEmptySupport recyclerView;

    /**
     * Created by the first successful getStatements response and kept afterwards; the field
     * outlives the view, so a newly created RecyclerView gets this same adapter attached again.
     */
    protected ReferralStatementAdapter adapter;
    protected LinearLayoutManager mLinearLayoutManager;
    /**
     * Loaded statements in display order: page 1 replaces the list with the response items, later
     * pages append to it, and the scroll listener compares its last index with the last visible
     * row.
     */
    private List<ReferralStatement> dataSource = new ArrayList<>();

    /**
     * Tab to select in onResume; it comes from the "select_tab_index" argument and is overwritten
     * on every tab change, so coming back to the fragment keeps the tab the user left.
     */
    private int currentTabIndex = 0;

    /**
     * Last successful earnings data; it stays null for operators because getEarnings returns
     * before any request, and the cash-out and redeem clicks do nothing while it is null.
     */
    private ReferralEarnings referralEarnings;
    /**
     * Null until getReferralInfo succeeds; checkReferralSystem and the terms click start a new
     * fetch while it is null.
     */
    private Referral referralInfo;

    /**
     * Latest spinner texts, including the "Month" and "Year" placeholders that getStatements turns
     * into empty filters; an empty string means that spinner has not reported a selection yet.
     */
    private String mMonthStr = "";
    private String mYearStr = "";
    /**
     * Ensures markBadgeAsRead runs at most once per fragment instance, on the first switch to the
     * statements tab.
     */
    private boolean isMarkAsRead = false;

    private TextView badgeTextView = null;
    /**
     * Spinner positions saved to and read from the instance state bundle; onViewCreated applies
     * them before moving the spinners to the current month and year.
     */
    private int currentMonthIndex = 0;
    private int currentYearIndex = 0;

    /**
     * The index follows the tab order set up in onViewCreated: 0 for refer, 1 for cash out, 2 for
     * statements.
     */
    public static ReferEarnCashFragment newInstance(int index) {
        ReferEarnCashFragment fragment = new ReferEarnCashFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("select_tab_index", index);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getArguments();
        if (argument != null) {
            currentTabIndex = argument.getInt("select_tab_index");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refer_earn_cash, container, false);
        // Binds every @BindView field and @OnClick handler to the inflated views, so all later
        // view access in this class depends on this call.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept invisible until getReferralInfo succeeds, so nothing is shown before the
        // verification state is known.
        rootLayout.setVisibility(View.INVISIBLE);

        // Operators get the explanatory text instead of the cash-out controls; getEarnings also
        // skips its request for them.
        if (userPreferences.isOperator()) {
            cashoutLayout.setVisibility(View.GONE);
            cashoutPsychicsTextView.setVisibility(View.VISIBLE);
        } else {
            cashoutLayout.setVisibility(View.VISIBLE);
            cashoutPsychicsTextView.setVisibility(View.GONE);
        }

        mLinearLayoutManager = new LinearLayoutManager(getActivity());

        // The tabs stay hidden until getReferralInfo finds every verification done; setup must run
        // before any addTab on a TabHost taken from a layout.
        earningsTabHost.setVisibility(View.GONE);
        earningsTabHost.setup();
        // The order of these calls fixes the indexes 0, 1 and 2 that the tab listener, setupTab
        // and handleNewStatementsBadge look up with getChildAt.
        setupTab(getString(R.string.refer), R.id.tab1);
        setupTab(getString(R.string.cash_out), R.id.tab2);
        setupTab(getString(R.string.statements), R.id.tab3);

        TabWidget widget = earningsTabHost.getTabWidget();
        widget.setDividerDrawable(R.drawable.tab_divider);

        // Shows the selected tab title at full opacity and dims the other two to 0.7.
        earningsTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId)
            {
                TextView title1 = earningsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
                TextView title2 = earningsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
                TextView title3 = earningsTabHost.getTabWidget().getChildAt(2).findViewById(R.id.tabsText);

                if (earningsTabHost.getCurrentTab() == 0) {
                    title1.setAlpha(1);
                    title2.setAlpha(0.7f);
                    title3.setAlpha(0.7f);
                }
                else if (earningsTabHost.getCurrentTab() == 1){
                    title1.setAlpha(0.7f);
                    title2.setAlpha(1);
                    title3.setAlpha(0.7f);
                } else {
                    title1.setAlpha(0.7f);
                    title2.setAlpha(0.7f);
                    title3.setAlpha(1);

                    // The first visit to the statements tab passes the "referral_statements_count"
                    // key to markBadgeAsRead; its callback asks the activity to update badges and
                    // then redraws this tab's badge through handleNewStatementsBadge.
                    if (!isMarkAsRead) {
                        isMarkAsRead = true;
                        markBadgeAsRead("referral_statements_count", () -> {
                            getPsychicActivity().updateBadges(() -> handleNewStatementsBadge());
                        });
                    }
                }

                // Stored so onResume can return to this tab.
                currentTabIndex = earningsTabHost.getCurrentTab();
            }
        });

        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Requests the next page once the last loaded row is visible, more pages remain
                // and no load is running; getStatements turns the indicator on first, so the
                // refreshing check keeps one request in flight. Example: 10 rows on page 1 of 3,
                // row index 9 becomes visible, so page 2 is requested.
                if (mLinearLayoutManager.findLastVisibleItemPosition() == dataSource.size() - 1 &&
                        currentPage < pageCount && !swipeRefreshLayout.isRefreshing()) {
                    // The counter moves ahead before the request; getStatements then replaces it
                    // with the page the server returns, or moves it back when the request fails.
                    currentPage++;
                    getStatements();
                }
            }
        });

        // Pull-to-refresh starts again at page 1 so that getStatements replaces the list instead
        // of appending to it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            getStatements();
        });

        earningsSwipeRefreshLayout.setOnRefreshListener(() -> getEarnings());

        // getReferralInfo clears this indicator at once and shows the progress dialog instead.
        infoSwipeRefreshLayout.setOnRefreshListener(() -> getReferralInfo());

        // Position 0 holds the "Year" placeholder, followed by each year from startYear through
        // the current year in ascending order.
        List<String> years = new ArrayList<>();
        years.add("Year");
        int startYear = 2019;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = startYear; i <= currentYear; i++) {
            years.add(String.valueOf(i));
        }

        String[] months = getResources().getStringArray(R.array.month_filter);
        ZeroPaddingArrayAdapter<String> arrayAdapterMonth = new ZeroPaddingArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, months);
        arrayAdapterMonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthFilterSpinner.setAdapter(arrayAdapterMonth);

        ZeroPaddingArrayAdapter<String> arrayAdapterYear = new ZeroPaddingArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, years.toArray(new String[0]));
        arrayAdapterYear.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearFilterSpinner.setAdapter(arrayAdapterYear);

        // Reloads from page 1 except when the month text is anything other than "Month" while the
        // year is the placeholder. That also covers a month that has not reported yet: month ""
        // with year "Year" skips the load.
        yearFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mYearStr = parent.getItemAtPosition(position).toString();

                if ((!mMonthStr.equals("Month") && mYearStr.equals("Year"))) {
                    // a month without a year: don't refresh
                } else {
                    currentPage = 1;
                    getStatements();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Reloads from page 1 only after the year spinner has reported at least once; a
        // placeholder year does not stop it here.
        monthFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                mMonthStr = parent.getItemAtPosition(position).toString();

                if (!mYearStr.equals("")) {
                    currentPage = 1;
                    getStatements();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // restore the saved month & year selection
        monthFilterSpinner.setSelection(currentMonthIndex);
        yearFilterSpinner.setSelection(currentYearIndex);

        // Then moves both spinners to today, matching the short month name in the default locale
        // against the month entries without regard to case; when nothing matches, the earlier
        // selection stays.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        String currentMonth = monthFormat.format(c.getTime());
        String currentYearStr = yearFormat.format(c.getTime());

        for (int i = 0; i < months.length; i++) {
            if (months[i].equalsIgnoreCase(currentMonth)) {
                monthFilterSpinner.setSelection(i);
            }
        }

        for (int i = 0; i < years.size(); i++) {
            if (years.get(i).equalsIgnoreCase(currentYearStr)) {
                yearFilterSpinner.setSelection(i);
            }
        }

        // Shows the stored unread statements count on the third tab as soon as the view is built.
        handleNewStatementsBadge();
    }

    /**
     * Adds one tab whose indicator is an inflated tabs_bg view and whose content is the child view
     * with the given id; the title also serves as the tab tag. When tab3 is added, all three
     * indicators exist, so the initial alphas are set with the first tab drawn as selected.
     */
    private void setupTab(final String tag, int id)
    {
        View tabview = createTabView(tag);
        TabSpec spec = earningsTabHost.newTabSpec(tag).setIndicator(tabview);
        spec.setContent(id);
        earningsTabHost.addTab(spec);

        if (id == R.id.tab3) {
            TextView title1 = earningsTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
            TextView title2 = earningsTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
            TextView title3 = earningsTabHost.getTabWidget().getChildAt(2).findViewById(R.id.tabsText);
            title1.setAlpha(1);
            title2.setAlpha(0.7f);
            title3.setAlpha(0.7f);
        }
    }

    private View createTabView(final String text)
    {
        // Inflated without a parent because TabHost attaches the indicator itself when the tab is
        // added.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Needs enabled referral info and loaded earnings. When the earnings allow cash-out, it calls
     * the API behind the progress dialog and, on success, reloads the earnings and page 1 of the
     * statements before showing the server message. Otherwise it shows the server-supplied alert
     * text without sending a request.
     */
    @OnClick(R.id.cashoutButton)
    protected void cashoutButtonClick(View view)
    {
        if (!checkReferralSystem()) return;

        if (referralEarnings == null) return;

        if (referralEarnings.isAllowedToCashout()) {
            progressDialog.show();
            mSubscriptionList.add(apiClient.referralCashout(
                    "YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> progressDialog.dismiss())
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            getEarnings();
                            currentPage = 1;
                            getStatements();
                            showMessageOK(getString(R.string.cash_out), response.getMessage(), null);
                        } else {
                            showMessageOK(getString(R.string.cash_out), response.getErrorMessage(), null);
                        }
                    }, throwable -> {
                        // doOnCompleted does not run after an error, so the dialog is dismissed
                        // here as well.
                        progressDialog.dismiss();
                        handleErrorResponse(throwable);
                    }));
        } else {
            showMessageOK(getString(R.string.cash_out), referralEarnings.getCashoutAlertMessage(), null);
        }
    }

    /**
     * Same flow as cash-out, but the user first confirms in a yes/no dialog showing the redeem
     * alert message; the same message appears alone when redeeming is not allowed.
     */
    @OnClick(R.id.redeemButton)
    protected void redeemButtonClick(View view)
    {
        if (!checkReferralSystem()) return;

        if (referralEarnings == null) return;

        if (referralEarnings.isAllowedToRedeem()) {
            showDialogYesNo(getString(R.string.redeem), referralEarnings.getRedeemAlertMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressDialog.show();
                    mSubscriptionList.add(apiClient.referralRedeem(
                            "YOUR_API_KEY", apiClient.version, userPreferences.restoreAccessToken())
                            .compose(bindToLifecycle())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnCompleted(() -> progressDialog.dismiss())
                            .subscribe(response -> {
                                if (response.getSuccess()) {
                                    getEarnings();
                                    currentPage = 1;
                                    getStatements();
                                    showMessageOK(getString(R.string.redeem), response.getMessage(), null);
                                } else {
                                    showMessageOK(getString(R.string.redeem), response.getErrorMessage(), null);
                                }
                            }, throwable -> {
                                progressDialog.dismiss();
                                handleErrorResponse(throwable);
                            }));
                }
            });
        } else {
            showMessageOK(getString(R.string.redeem), referralEarnings.getRedeemAlertMessage(), null);
        }
    }

    @OnClick(R.id.shareButton)
    protected void shareButtonClick(View view)
    {
        if (!checkReferralSystem()) return;

        // referralInfo is non-null here because checkReferralSystem returns true only after it has
        // loaded.
        sendShareIntent(referralInfo.getShareContent(), referralInfo.getShareLink());
    }

    @OnClick(R.id.copyLinkButton)
    protected void copyLinkButtonClick(View view)
    {
        if (!checkReferralSystem()) return;

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is only the clip's label; the pasted text is the share link.
        ClipData clip = ClipData.newPlainText("Your Referral Link", referralInfo.getShareLink());
        clipboard.setPrimaryClip(clip);

        Toast.makeText(getActivity(), "Link copied to clipboard", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when referral info is loaded and enabled. If it is disabled, the server's
     * message is shown; if it is not loaded, a fetch starts and the user has to tap again once it
     * arrives.
     */
    private boolean checkReferralSystem()
    {
        if (referralInfo != null) {
            if (referralInfo.isEnabled()) {
                return true;
            } else {
                showMessageOK(referralInfo.getDisabledMessage(), null);
            }
        } else {
            getReferralInfo();
        }
        return false;
    }

    /**
     * Opens a chooser for plain text with the full share content. The platform's
     * replacement-extras bundle, keyed by package name, gives the one listed package an EXTRA_TEXT
     * holding only the link instead.
     */
    private void sendShareIntent(String content, String strUrl)
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setType("text/plain");
        Intent shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_via));

        Bundle facebookBundle = new Bundle();
        facebookBundle.putString(Intent.EXTRA_TEXT, strUrl);

        Bundle appsBundle = new Bundle();
        appsBundle.putBundle("com.facebook.katana", facebookBundle);

        shareIntent.putExtra("android.intent.extra.REPLACEMENT_EXTRAS", appsBundle);
        startActivity(shareIntent);
    }

    /**
     * Renders the terms as HTML in a dialog that only a button can close; if info is not loaded
     * yet, it fetches the info instead, and the user must tap again.
     */
    @OnClick(R.id.readTermsTextView)
    protected void readTermsTextViewClick(View view)
    {
        if (referralInfo != null) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.refer_terms)
                    .content(Html.fromHtml(referralInfo.getTerms()))
                    .positiveText(R.string.ok)
                    .onAny(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .cancelable(false)
                    .show();
        } else {
            getReferralInfo();
        }
    }

    /**
     * Operators only have the refresh indicator cleared. A successful response stores the earnings
     * and fills both labels, while an unsuccessful one leaves the previous values and data in
     * place. The indicator is cleared on completion and, separately, on error.
     */
    private void getEarnings()
    {
        if (userPreferences.isOperator()) {
            earningsSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        earningsSwipeRefreshLayout.setRefreshing(true);
        String accessToken = userPreferences.restoreAccessToken();
        Observable<ReferralEarningsResponse> call = apiClient.referralEarnings("YOUR_API_KEY", apiClient.version, accessToken);
        mSubscriptionList.add(call.compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> earningsSwipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        referralEarnings = response.getData();
                        balanceTextView.setText(response.getData().getBalance());
                        totalEarningsTextView.setText(response.getData().getTotalEarnings());
                    }
                }, throwable -> {
                    handleErrorResponse(throwable);
                    earningsSwipeRefreshLayout.setRefreshing(false);
                }));
    }

    /**
     * Clears the swipe indicator and shows the modal progress dialog for the request. On success
     * it stores the info and shows one verification row for each of the four checks not passed.
     * The tabs appear only when none are missing. Example: email unverified, everything else
     * verified, so only the email row shows and the tabs stay hidden.
     */
    private void getReferralInfo()
    {
        infoSwipeRefreshLayout.setRefreshing(false);
        progressDialog.show();
        String accessToken = userPreferences.restoreAccessToken();
        Observable<ReferralResponse> call = apiClient.referralInfo("YOUR_API_KEY", apiClient.version, accessToken);
        mSubscriptionList.add(call.compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> progressDialog.dismiss())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        referralInfo = response.getData();
                        // Only the size of this list is used, to choose between the tabs and the
                        // verification layout.
                        List<String> verify = new ArrayList<>();

                        if (!referralInfo.isPhoneVerified()) {
                            verify.add("Phone");
                            verifyPhoneTextView.setVisibility(View.VISIBLE);
                        } else {
                            verifyPhoneTextView.setVisibility(View.GONE);
                        }

                        if (!referralInfo.isEmailVerified()) {
                            verify.add("Email");
                            verifyEmailTextView.setVisibility(View.VISIBLE);
                        } else {
                            verifyEmailTextView.setVisibility(View.GONE);
                        }

                        if (!referralInfo.isIdentityVerified()) {
                            verify.add("Identity");
                            verifyIdentityTextView.setVisibility(View.VISIBLE);
                        } else {
                            verifyIdentityTextView.setVisibility(View.GONE);
                        }

                        if (!referralInfo.isAddressVerified()) {
                            verify.add("Address");
                            verifyAddressTextView.setVisibility(View.VISIBLE);
                        } else {
                            verifyAddressTextView.setVisibility(View.GONE);
                        }

                        if (verify.size() > 0) {
                            earningsTabHost.setVisibility(View.GONE);
                            verifyAccLayout.setVisibility(View.VISIBLE);
                        } else {
                            verifyAccLayout.setVisibility(View.GONE);
                            earningsTabHost.setVisibility(View.VISIBLE);
                        }

                        // Links in the HTML become tappable through LinkMovementMethod; null or
                        // empty info leaves the previous text.
                        if (!Strings.isNullOrEmpty(response.getData().getInfo())) {
                            referralInfoTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            Spanned spanned = Html.fromHtml(response.getData().getInfo());
                            referralInfoTextView.setText(spanned);
                        }

                        // The screen is revealed only after a successful response; a failed or
                        // unsuccessful one keeps it invisible.
                        rootLayout.setVisibility(View.VISIBLE);
                    }
                }, throwable -> {
                    handleErrorResponse(throwable);
                    progressDialog.dismiss();
                }));
    }

    /**
     * Looks up the count view inside the third tab's indicator; a stored count above zero is shown
     * as a number, and zero or less hides the badge.
     */
    private void handleNewStatementsBadge() {
        badgeTextView = earningsTabHost.getTabWidget()
                .getChildAt(2)
                .findViewById(R.id.tabsCountText);
        if (badgeTextView != null) {
            if (userPreferences.restoreReferralStatementsCount() > 0) {
                badgeTextView.setText(String.valueOf(userPreferences.restoreReferralStatementsCount()));
                badgeTextView.setVisibility(View.VISIBLE);
            } else {
                badgeTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the placeholder texts into empty strings so the request carries no month or year
     * filter, then loads currentPage with pageSize rows. Page 1 replaces the data and later pages
     * append to it. The last visible row is read before the adapter update and scrolled back to
     * for later pages, so appending keeps the user's place. pageCount and currentPage are then
     * taken from the server's response.
     */
    private void getStatements()
    {
        String month = mMonthStr;
        String year = mYearStr;

        if (month != null) {
            if (month.equals("Month")) {
                month = "";
            }
        }

        if (year != null) {
            if (year.equals("Year")) {
                year = "";
            }
        }

        swipeRefreshLayout.setRefreshing(true);
        mSubscriptionList.add(apiClient.referralStatements(
                "YOUR_API_KEY",
                10, userPreferences.restoreAccessToken(), currentPage,
                pageSize,
                month,
                year
                )
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.isSuccess()) {
                        if (adapter == null) {
                            adapter = new ReferralStatementAdapter();
                            // The string resource is the text the list shows when it has no rows.
                            recyclerView.setAdapter(adapter, R.string.no_purchases_found);
                        } else if (recyclerView.getAdapter() == null) {
                            recyclerView.setAdapter(adapter, R.string.no_purchases_found);
                        }

                        if (currentPage == 1) {
                            dataSource = response.getData().getItems();
                        } else {
                            dataSource.addAll(response.getData().getItems());
                        }

                        int currentPosition = mLinearLayoutManager.findLastVisibleItemPosition();
                        adapter.setDataSource(dataSource);
                        if (currentPage > 1) {
                            mLinearLayoutManager.scrollToPosition(currentPosition);
                        }

                        pageCount = response.getData().getPageCount();
                        currentPage = response.getData().getCurrentPage();
                    }
                }, throwable -> {
                    // Every other caller asks for page 1, so only a failed next page steps back.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    handleErrorResponse(throwable);
                    swipeRefreshLayout.setRefreshing(false);
                }));
    }

    @OnClick(R.id.verifyAccountButton)
    protected void verifyAccountButtonClick()
    {
        navigateToFragment(AccountVerificationFragment.newInstance(), true, AccountVerificationFragment.TAG);
}

    @OnClick(R.id.verifyEmailTextView)
    protected void verifyEmailTextViewClick()
    {
        navigateToFragment(EmailVerificationFragment.newInstance(false, userPreferences.restoreEmail()), true, "RegisterEmailVerificationFragment");
    }

    @OnClick(R.id.verifyPhoneTextView)
    protected void verifyPhoneTextViewClick()
    {
        startActivity(PhoneVerificationActivity.getInstance(getActivity(), false));
    }

    /**
     * Identity and address proofs share PicVerificationFragment and differ only in the proof type
     * string passed to it.
     */
    @OnClick(R.id.verifyIdentityTextView)
    protected void verifyIdentityTextViewClick()
    {
        navigateToFragment(PicVerificationFragment.newInstance("id_proof"), true, "PicVerificationFragment");
    }

    @OnClick(R.id.verifyAddressTextView)
    protected void verifyAddressTextViewClick()
    {
        navigateToFragment(PicVerificationFragment.newInstance("address_proof"), true, "PicVerificationFragment");
    }

    @OnClick(R.id.paymentDetailsButton)
    protected void paymentDetailsButtonClick()
    {
        navigateToFragment(ClientPaymentDetailsFragment.newInstance(), true, ClientPaymentDetailsFragment.TAG);
    }

    /**
     * These keys must match the ones read in onViewStateRestored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("CURRENT_MONTH_INDEX", currentMonthIndex);
            outState.putInt("CURRENT_YEAR_INDEX", currentYearIndex);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            currentMonthIndex = savedInstanceState.getInt("CURRENT_MONTH_INDEX");
            currentYearIndex = savedInstanceState.getInt("CURRENT_YEAR_INDEX");
        }
    }

    /**
     * Reloads the info and the earnings on every resume, so returning from a verification screen
     * refreshes which verification rows and tabs are shown.
     */
    @Override public void onResume()
    {
        super.onResume();
        getActivity().setTitle(R.string.refer_earn);
        earningsTabHost.setCurrentTab(currentTabIndex);
        getReferralInfo();
        getEarnings();
    }
}
