/*
 * Hosts the fragment container, which starts on the advisors list, and the navigation drawer that
 * opens the other screens. configureNavigationItem shows items by login state and role and calls
 * updateBadges, which stores the counts in userPreferences and redraws them from there. The
 * fragment back stack decides the home button: an empty stack means the list with the drawer
 * indicator, and anything above it shows Up, kept in step by syncNavigationIcon. Screens call
 * hideBottomNavigation and showBottomNavigation to lock the drawer, and navigateToLogin keeps an
 * action for LoginFragment to run.
 */
package com.zalnorex.livepsychic.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.api.model.Badges;
import com.zalnorex.livepsychic.api.model.ImportantMessage;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.fragments.AppRxFragment;
import com.zalnorex.livepsychic.fragments.BalanceFragment;
import com.zalnorex.livepsychic.fragments.LoginFragment;
import com.zalnorex.livepsychic.fragments.PsychicListFragment;
import com.zalnorex.livepsychic.fragments.PsychicRatesFragment;
import com.zalnorex.livepsychic.fragments.PsychicRefundRequestFragment;
import com.zalnorex.livepsychic.fragments.RankCheckAvailabilityFragment;
import com.zalnorex.livepsychic.fragments.ReferEarnCashFragment;
import com.zalnorex.livepsychic.fragments.UserAccountFragment;
import com.zalnorex.livepsychic.fragments.schedules.PsychicCreateScheduleFragment;
import com.zalnorex.livepsychic.fragments.services.MyServiceTestimonialsFragment;

import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The app's start: opens the advisors list, and its navigation drawer reaches the screens that
 * nothing else opens, per role (logged out, client, advisor), with badges for what is new.
 */
public class PsychicActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String API_KEY = "YOUR_API_KEY";
    /**
     * Shown to any logged-in account.
     */
    private static final int[] ACCOUNT_ITEMS = {R.id.navMyProfile, R.id.navReferEarn, R.id.navBalance,
            R.id.navServiceTestimonials};
    /**
     * Shown only when the logged-in account is an advisor (isOperator).
     */
    private static final int[] ADVISOR_ITEMS = {R.id.navMyRates, R.id.navRankAvailability,
            R.id.navRefundRequests, R.id.navStatusSchedule};

    /**
     * Called by updateBadges once counts are stored and shown.
     */
    public interface UpdateBadgeListener {
        void success();
    }

    @BindView(R.id.drawerLayout)
    protected DrawerLayout drawerLayout;

    @BindView(R.id.toolbar)
    protected Toolbar toolbar;

    @BindView(R.id.appBarLayout)
    public AppBarLayout appBarLayout;

    @BindView(R.id.navigationView)
    protected NavigationView navigationView;

    /** Set by a screen that keeps the navigation hidden (the live stream), so going back doesn't show it. */
    public boolean forceToHideTabBar = false;
    /** The action that asked for a login; LoginFragment runs it once the login succeeds. */
    public Runnable navigationRunnable;
    /** The advisor profile shown last. */
    public PsychicProfile psychicProfile;
    /** A search for the list screens to use once; the manifest declares no search, so nothing sets it. */
    public String mQuery;

    private DrawerArrowDrawable drawerIndicator;
    /**
     * True while hideBottomNavigation has the drawer locked; the home button then doesn't open it.
     */
    private boolean navigationHidden = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and inflation; the layout supplies its own
        // Toolbar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychic);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Built from the action bar's themed context, so setSupportActionBar must run first.
        drawerIndicator = new DrawerArrowDrawable(getSupportActionBar().getThemedContext());
        navigationView.setNavigationItemSelectedListener(this);
        // Every push or pop redraws the home indicator.
        getSupportFragmentManager().addOnBackStackChangedListener(this::syncNavigationIcon);
        configureNavigationItem();
        // On re-creation the fragment manager restores the list and the stack itself; adding the
        // list again would place a second copy.
        if (savedInstanceState == null) {
            navigateToFragment(PsychicListFragment.newInstance(), false, PsychicListFragment.TAG);
        }
        // Also run for the first layout, since no back stack change is reported then.
        syncNavigationIcon();
    }

    /** Shows the navigation items of the account's role and refreshes their badges. */
    public void configureNavigationItem() {
        boolean loggedIn = userPreferences.isLoggedIn();
        if (!loggedIn) {
            // A logged-out visitor browses as a client.
            userPreferences.saveUserType(null);
        }
        boolean advisor = loggedIn && userPreferences.isOperator();
        Menu menu = navigationView.getMenu();
        // The login item shows only while logged out.
        menu.findItem(R.id.navLogin).setVisible(!loggedIn);
        for (int id : ACCOUNT_ITEMS) {
            menu.findItem(id).setVisible(loggedIn);
        }
        for (int id : ADVISOR_ITEMS) {
            menu.findItem(id).setVisible(advisor);
        }
        updateBadges();
    }

    public void updateBadges() {
        updateBadges(null);
    }

    /** Fetches the badge counts, stores and shows them, then calls the listener. */
    public void updateBadges(UpdateBadgeListener listener) {
        if (!userPreferences.isLoggedIn()) {
            // Logged out, every count is zeroed, the badges hide, and the listener is called at
            // once.
            saveBadges(0, 0, 0);
            showBadges();
            if (listener != null) {
                listener.success();
            }
            return;
        }
        // A refused or failed answer changes nothing and never calls the listener; the stored
        // counts stay shown.
        mSubscriptionList.add(apiClient.getBadges(API_KEY, apiClient.version, userPreferences.restoreAccessToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        Badges badges = response.getData();
                        // Stored first; showBadges then reads them back from preferences, so the
                        // drawer always shows what is stored.
                        saveBadges(badges.getReferralStatementsCount(), badges.getPendingTestimonialsCount(), badges.getRefundRequestCount());
                        showBadges();
                        if (listener != null) {
                            listener.success();
                        }
                    }
                }, error -> {
                }));
    }

    private void saveBadges(int referralStatements, int pendingTestimonials, int refundRequests) {
        userPreferences.saveInteger("referralStatementsCount", referralStatements);
        userPreferences.saveInteger("pendingTestimonialsCount", pendingTestimonials);
        userPreferences.saveInteger("refundRequestCount", refundRequests);
    }

    private void showBadges() {
        showBadge(R.id.navReferEarn, userPreferences.restoreReferralStatementsCount());
        showBadge(R.id.navServiceTestimonials, userPreferences.restorePendingTestimonialsCount());
        showBadge(R.id.navRefundRequests, userPreferences.restoreRefundRequestCount());
    }

    private void showBadge(int itemId, int count) {
        // Each of these three items has a TextView action view that holds its count.
        TextView badge = (TextView) navigationView.getMenu().findItem(itemId).getActionView();
        badge.setText(String.valueOf(count));
        // A count of 3 shows "3"; 0 hides the badge.
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** Fetches the important messages for the logged-in account and shows them one after another. */
    public void getImportantMessages() {
        if (!userPreferences.isLoggedIn()) {
            return;
        }
        // Not in mSubscriptionList: the server hands each message out once, so a pause must not
        // drop the answer.
        apiClient.getImportantMessages(API_KEY, apiClient.version, userPreferences.restoreAccessToken())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getSuccess() && response.getData() != null) {
                        showImportantMessages(response.getData(), 0);
                    }
                }, error -> {
                });
    }

    private void showImportantMessages(List<ImportantMessage> messages, int index) {
        // Walks the list one dialog at a time, ending past the last message or when the activity
        // is going away so no dialog opens on it.
        if (index >= messages.size() || isFinishing() || isDestroyed()) {
            return;
        }
        ImportantMessage message = messages.get(index);
        new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                .setTitle(Strings.isNullOrEmpty(message.getTitle()) ? getString(R.string.important) : message.getTitle())
                .setMessage(message.getMessage())
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> showImportantMessages(messages, index + 1))
                .show();
    }

    /** Opens the login; the action is run once the login succeeds. */
    public void navigateToLogin(Runnable afterLogin) {
        // Each call replaces the stored action; from the drawer it is null.
        navigationRunnable = afterLogin;
        navigateToFragment(LoginFragment.newInstance(), true, LoginFragment.TAG);
    }

    /** Opens the balance screen, where credit is bought. */
    public void navigateToBuyCreditStatement() {
        // Takes the same path as the drawer item, so the back stack is cleared first.
        openNavigationItem(R.id.navBalance);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer closes before the new screen is opened.
        drawerLayout.closeDrawer(GravityCompat.START);
        openNavigationItem(item.getItemId());
        return true;
    }

    /** Each item's screen opens above the advisors list, so Back returns to the list. */
    private void openNavigationItem(int itemId) {
        if (itemId == R.id.navLogin) {
            // Login is pushed on top without clearing the stack and with no follow-up action.
            navigateToLogin(null);
            return;
        }
        // Pops every back stack entry back to the list, so drawer screens never pile on one
        // another.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        AppRxFragment fragment = null;
        String tag = null;
        if (itemId == R.id.navMyProfile) {
            fragment = UserAccountFragment.newInstance();
            tag = UserAccountFragment.TAG;
        } else if (itemId == R.id.navReferEarn) {
            fragment = ReferEarnCashFragment.newInstance(0);
            tag = ReferEarnCashFragment.TAG;
        } else if (itemId == R.id.navBalance) {
            fragment = BalanceFragment.newInstance(0);
            tag = BalanceFragment.TAG;
        } else if (itemId == R.id.navServiceTestimonials) {
            fragment = MyServiceTestimonialsFragment.newInstance(0);
            tag = MyServiceTestimonialsFragment.TAG;
        } else if (itemId == R.id.navMyRates) {
            fragment = PsychicRatesFragment.newInstance();
            tag = PsychicRatesFragment.TAG;
        } else if (itemId == R.id.navRankAvailability) {
            fragment = RankCheckAvailabilityFragment.newInstance();
            tag = RankCheckAvailabilityFragment.TAG;
        } else if (itemId == R.id.navRefundRequests) {
            fragment = PsychicRefundRequestFragment.newInstance(0);
            tag = PsychicRefundRequestFragment.TAG;
        } else if (itemId == R.id.navStatusSchedule) {
            fragment = PsychicCreateScheduleFragment.newInstance(null);
            tag = PsychicCreateScheduleFragment.TAG;
        }
        // Item ids with no screen here, such as the advisors item, leave fragment null and fall
        // through.
        if (fragment != null) {
            navigateToFragment(fragment, true, tag);
            // The checked item follows the screen just opened.
            navigationView.setCheckedItem(itemId);
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PsychicListFragment)) {
            navigateToFragment(PsychicListFragment.newInstance(), false, PsychicListFragment.TAG);
        }
    }

    /** The drawer indicator on the list, the Up arrow above it. */
    private void syncNavigationIcon() {
        ActionBar actionBar = getSupportActionBar();
        // An empty back stack means the list is what is showing.
        boolean atList = getSupportFragmentManager().getBackStackEntryCount() == 0;
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A null indicator and description bring back the theme's Up arrow and its default
            // label.
            actionBar.setHomeAsUpIndicator(atList ? drawerIndicator : null);
            actionBar.setHomeActionContentDescription(atList ? getString(R.string.open_navigation) : null);
        }
        if (atList) {
            navigationView.setCheckedItem(R.id.navAdvisors);
        }
    }

    public void hideBottomNavigation() {
        navigationHidden = true;
        // Closed before locking, so the drawer doesn't stay open while locked.
        drawerLayout.closeDrawer(GravityCompat.START);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void showBottomNavigation() {
        navigationHidden = false;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the drawer indicator on the list and Up elsewhere; it never closes the app.
        if (item.getItemId() == android.R.id.home) {
            // Above the list, home goes back one step, just as Back does.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                onBackPressed();
            } else if (!navigationHidden) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes Back for itself and only closes.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
        // After any back step the drawer unlocks again, unless a screen set forceToHideTabBar.
        if (!forceToHideTabBar) {
            showBottomNavigation();
        }
    }
}
