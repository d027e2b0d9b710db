/*
 * Shows one advisor's profile and a paged, sortable list of their testimonials in two tabs, and
 * lets a user-type account favourite, block, tip bonus credit, chat, call or open the media and
 * service screens. The advisor id and starting tab arrive through the fragment arguments, and
 * onViewCreated wires the tabs, lists and listeners. When the fragment is visible, onResume
 * reloads the profile and the first testimonial page. A successful profile response fills every
 * view and then triggers the favourite and block-status lookups, whose answers switch the
 * options-menu items and the block button text. Click handlers read the cached psychicProfile,
 * blockedAdvisorStatus, psychicProfilePhotos and costList, so most of them do nothing until the
 * matching request has answered.
 */
package com.zalnorex.livepsychic.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.FullScreenImageViewActivity;
import com.zalnorex.livepsychic.activities.PsychicActivity;
import com.zalnorex.livepsychic.activities.VideoPlayerActivity;
import com.zalnorex.livepsychic.activities.YoutubePlayerActivity;
import com.zalnorex.livepsychic.adapters.AdvisorProfileMediaAdapter;
import com.zalnorex.livepsychic.adapters.TestimonialAdapter;
import com.zalnorex.livepsychic.adapters.ZeroPaddingArrayAdapter;
import com.zalnorex.livepsychic.api.model.BlockedAdvisorStatus;
import com.zalnorex.livepsychic.api.model.MessageCost;
import com.zalnorex.livepsychic.api.model.PsychicProfile;
import com.zalnorex.livepsychic.api.model.PsychicProfilePhoto;
import com.zalnorex.livepsychic.api.model.Testimonial;
import com.zalnorex.livepsychic.api.response.BaseResponse;
import com.zalnorex.livepsychic.api.response.PsychicResponse;
import com.zalnorex.livepsychic.fragments.services.ServiceInAppFragment;
import com.zalnorex.livepsychic.imagepicker.GridItemSpacingDecoration;
import com.zalnorex.livepsychic.livestream.LiveStreamViewerFragment;
import com.zalnorex.livepsychic.util.Utils;
import com.zalnorex.livepsychic.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Data comes from apiClient observables that subscribe on a new thread and observe on the main
 * thread. Each chain is composed with bindToLifecycle, so its callbacks run on the UI thread and
 * may touch the bound views directly.
 */
public class PsychicProfileFragment extends BaseFragment  {
    public static final String TAG = PsychicProfileFragment.class.getSimpleName();
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    @BindView(R.id.psychicTabHost)
    protected TabHost psychicTabHost;
    @BindView(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.profileSwipeRefreshLayout)
    protected SwipeRefreshLayout profileSwipeRefreshLayout;

    @BindView(R.id.testimonialFilterSpinner)
    protected Spinner testimonialFilterSpinner;
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.photoRecyclerView)
    protected RecyclerView photoRecyclerView;
    /**
     * Three-column grid for the profile photo strip, created in onViewCreated.
     */
    protected GridLayoutManager mGridLayoutManager;
    /**
     * Stays null until a profile response carries at least one photo; a fresh adapter is built on
     * each such response.
     */
    protected AdvisorProfileMediaAdapter advisorProfileMediaAdapter = null;
    /**
     * Starts as an empty list, so mainImageViewClick can loop over it before any profile has
     * loaded. It is replaced by the profile's photo list once photos exist.
     */
    private List<PsychicProfilePhoto> psychicProfilePhotos = new ArrayList<>();
    /**
     * Linear manager for the testimonial list; the infinite-scroll check and the scroll hold after
     * appending a page both read its last visible position.
     */
    protected WrapContentLinearLayoutManager mLinearLayoutManager;

    @BindView(R.id.specializationCardView)
    protected CardView specializationCardView;

    @BindView(R.id.liveStreamContainer)
    protected LinearLayout liveStreamContainer;

    @BindView(R.id.centerAvatarLayout)
    protected RelativeLayout centerAvatarLayout;

    @BindView(R.id.profileWrapperLinearLayout)
    protected LinearLayout profileWrapperLinearLayout;
    @BindView(R.id.avatarWrapperLayout)
    protected LinearLayout avatarWrapperLayout;
    @BindView(R.id.mainImageView)
    protected ImageView mainImageView;
    @BindView(R.id.photoCircleImageView)
    protected ImageView photoCircleImageView;
    @BindView(R.id.ratingCountTextView)
    protected TextView ratingCountTextView;
    @BindView(R.id.operatorRatingBar)
    protected RatingBar operatorRatingBar;
    @BindView(R.id.messageCostTextView)
    protected TextView messageCostTextView;
    @BindView(R.id.callCostTextView)
    protected TextView callCostTextView;
    @BindView(R.id.specializationTextView)
    protected TextView specializationTextView;
    @BindView(R.id.profileTextView)
    protected TextView profileTextView;
    @BindView(R.id.videoCallCostTextView)
    protected TextView videoCallCostTextView;
    @BindView(R.id.aboutTextView)
    protected TextView aboutTextView;
    @BindView(R.id.advisorSinceTextView)
    protected TextView advisorSinceTextView;
    @BindView(R.id.languagesTextView)
    protected TextView languagesTextView;
    @BindView(R.id.totalReadingsTextView)
    protected TextView totalReadingsTextView;
    @BindView(R.id.briefProfileTextView)
    protected TextView briefProfileTextView;
    @BindView(R.id.totalReadingsLayout)
    protected LinearLayoutCompat totalReadingsLayout;
    @BindView(R.id.statusImageView)
    protected ImageView statusImageView;
    @BindView(R.id.statusTextView)
    protected TextView statusTextView;
    @BindView(R.id.chatTextView)
    protected TextView chatTextView;
    @BindView(R.id.callTextView)
    protected TextView callTextView;
    @BindView(R.id.videoCallTextView)
    protected TextView videoCallTextView;
    @BindView(R.id.chatNowLinearLayout)
    protected LinearLayout chatNowLinearLayout;
    @BindView(R.id.callNowLinearLayout)
    protected LinearLayout callNowLinearLayout;
    @BindView(R.id.videoCallNowLinearLayout)
    protected LinearLayout videoCallNowLinearLayout;
    @BindView(R.id.topBadge)
    protected LinearLayout topBadge;
    @BindView(R.id.rankingTextView)
    protected TextView rankingTextView;
    @BindView(R.id.lifeCoachTextView)
    protected TextView lifeCoachTextView;
    @BindView(R.id.videoPlayImageView)
    protected ImageView videoPlayImageView;
    @BindView(R.id.servicesLinearLayout)
    protected LinearLayout servicesLinearLayout;
    @BindView(R.id.favouriteCountTextView)
    protected TextView favouriteCountTextView;
    @BindView(R.id.premiumTextView)
    protected TextView premiumTextView;
    @BindView(R.id.mostReadingsTextView)
    protected TextView mostReadingsTextView;
    @BindView(R.id.rankNumberTextView)
    protected TextView rankNumberTextView;

    @BindView(R.id.bonusLayout)
    protected LinearLayout bonusLayout;
    @BindView(R.id.creditTextView)
    protected TextView creditTextView;

    @BindView(R.id.blockAdvisorButton)
    protected Button blockAdvisorButton;
    @BindView(R.id.phoneButtonLayout)
    protected LinearLayout phoneButtonLayout;
    @BindView(R.id.chatButtonLayout)
    protected LinearLayout chatButtonLayout;
    @BindView(R.id.videoButtonLayout)
    protected LinearLayout videoButtonLayout;
    @BindView(R.id.liveChatButtonLayout)
    protected LinearLayout liveChatButtonLayout;

    /**
     * Set only in onPrepareOptionsMenu. The favourite requests read it to toggle the like and
     * unlike items, so their success paths expect the menu to have been prepared before the
     * response arrives.
     */
    protected Menu favoriteMenu;
    /**
     * Built when the fragment is constructed and attached to recyclerView in onViewCreated.
     * getTestimonials replaces it if it is null or detached.
     */
    protected TestimonialAdapter adapter = new TestimonialAdapter(false);
    /**
     * Current accumulated testimonials across all loaded pages. Page 1 replaces it, and later
     * pages are appended to this same list object.
     */
    private List<Testimonial> testimonials = new ArrayList<>();

    /**
     * Stays 0 until onCreate reads the arguments. Every API call in this fragment passes it as the
     * advisor id.
     */
    private int psychicId = 0;
    /**
     * Tab to show on resume. It comes from the arguments and is then updated by the tab-change
     * listener, so returning to this screen reopens the last tab the user viewed.
     */
    private int selectTabIndex = 0;
    /**
     * Spinner position remembered across view recreation; onResume restores it with setSelection
     * before loading testimonials.
     */
    private int testimonialFilterIndex = 0;

    /**
     * Null until getBlockedAdvisorStatus succeeds. While it is null, the block button click does
     * nothing, and a block or unblock result does not update the button label.
     */
    BlockedAdvisorStatus blockedAdvisorStatus;

    @BindView(R.id.liveChatLinearLayout)
    protected LinearLayout liveChatLinearLayout;
    @BindView(R.id.liveChatTextView)
    protected TextView liveChatTextView;

    /**
     * Null until the first successful profile response. Most click handlers test it first and then
     * read status, name, id and media from it.
     */
    PsychicProfile psychicProfile;

    /**
     * @param psychicId Psychic ID for profile information
     * @return A new instance of fragment PsychicProfileFragment.
     */
    public static PsychicProfileFragment newInstance(int psychicId, int selectedTabIndex) {
        // The two argument keys written here must match the keys read back in onCreate.
        PsychicProfileFragment fragment = new PsychicProfileFragment();
        Bundle args = new Bundle();
        args.putInt("psychic_id", psychicId);
        args.putInt("select_tab_index", selectedTabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public PsychicProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked, and the
        // favourite items are never shown.
        setHasOptionsMenu(true);
        // When there are no arguments, psychicId and selectTabIndex keep their default of 0.
        if (getArguments() != null) {
            psychicId = getArguments().getInt("psychic_id");
            selectTabIndex = getArguments().getInt("select_tab_index");
        }
    }

    /**
     * Kept from onCreateView so createTabView can inflate the tab indicators later. setupTab must
     * therefore run after onCreateView, which it does because it is called from onViewCreated.
     */
    LayoutInflater mLayoutInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_psychic_profile, container, false);
        // Binds every @BindView field and @OnClick method to this root view. The fields used in
        // onViewCreated are null before this call.
        ButterKnife.bind(this, rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tab for Profile
        psychicTabHost.setup();
        // Order matters: the profile tab becomes child 0 of the tab widget and the testimonials
        // tab child 1. The tab listener, setupTab and getTestimonials all look the tabs up by
        // these indexes.
        setupTab(getString(R.string.profile), R.id.tab1);
        setupTab(getString(R.string.testimonials), R.id.tab2);
        psychicTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        // Highlights the selected tab by giving its label full opacity and dimming the other to
        // 0.7.
        psychicTabHost.setOnTabChangedListener(tabId -> {
            TextView profileTabText = psychicTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
            TextView testimonialsTabText = psychicTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
            if (psychicTabHost.getCurrentTab() == 0) {
                profileTabText.setAlpha(1.0f);
                testimonialsTabText.setAlpha(0.7f);
            } else {
                testimonialsTabText.setAlpha(1.0f);
                profileTabText.setAlpha(0.7f);
            }

            // Records the tab so onResume can restore it after the user returns.
            selectTabIndex = psychicTabHost.getCurrentTab();
        });

        // Create Listview of testimonials
        mLinearLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        // The testimonial list uses the wrap-content linear manager, and the adapter built with
        // the fragment is attached here.
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // Add scroll listener for infinity scroll.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
                // Loads the next page when the last loaded item is visible, more pages remain, and
                // no request is running. For example, with 20 items loaded, position 19 visible,
                // currentPage 1 and pageCount 3, currentPage becomes 2 and a fetch starts. The
                // isRefreshing guard blocks repeat triggers, because getTestimonials sets
                // refreshing to true before it requests.
                if (lastVisiblePosition == testimonials.size() - 1 && currentPage < pageCount && !swipeRefreshLayout.isRefreshing()) {
                    currentPage++;
                    getTestimonials();
                }
            }
        });

        // Pull-to-refresh on the testimonial tab restarts from page 1, so the response replaces
        // the list instead of appending to it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            currentPage = 1;
            getTestimonials();
        });
        // Pull-to-refresh on the profile tab re-runs the whole profile load, including the
        // favourite and block-status lookups that follow it.
        profileSwipeRefreshLayout.setOnRefreshListener(this::getPsychicProfile);

        // The spinner entries come from the testimonials_filter array. Their positions map to sort
        // orders in getTestimonials.
        ZeroPaddingArrayAdapter<CharSequence> filterAdapter = new ZeroPaddingArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.testimonials_filter));
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        testimonialFilterSpinner.setAdapter(filterAdapter);
        testimonialFilterSpinner.getBackground().setBounds(0, 0, -20, 0);

        testimonialFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // getTestimonials reads the spinner's own selected position to pick the sort
                // order. This index is kept only so onResume can restore the selection.
                testimonialFilterIndex = position;
                currentPage = 1;
                getTestimonials();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        // Only user-type accounts see the bonus and block controls. For them the cost list is
        // fetched up front with no popup, so creditTextView already shows the default amount.
        if (userPreferences.isUser()) {
            getMessageCost(false);
            bonusLayout.setVisibility(View.VISIBLE);
            blockAdvisorButton.setVisibility(View.VISIBLE);
        } else {
            bonusLayout.setVisibility(View.GONE);
            blockAdvisorButton.setVisibility(View.INVISIBLE);
        }
        // The refund button is hidden whenever the view is created, although its click handler
        // stays bound.
        view.findViewById(R.id.requestRefundButton).setVisibility(View.GONE);

        // Photos are laid out three per row with 4dp spacing between items.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        photoRecyclerView.addItemDecoration(new GridItemSpacingDecoration(3, Utils.dpToPx(4), false));
        photoRecyclerView.setLayoutManager(mGridLayoutManager);
        photoRecyclerView.setHasFixedSize(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.psychic_profile, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the loaded advisor's status is "Inactive", menu actions are refused and reported
        // as not handled. Before the profile loads, the check is skipped.
        if (psychicProfile != null) {
            if(psychicProfile.getStatus().equals("Inactive")) {
                return false;
            }
        }
        switch (item.getItemId()) {
            case R.id.menuLike:
                // A logged-in user adds the favourite directly, and a failure shows the server's
                // error message. Anyone else first gets a login prompt, and its callback retries
                // only if the account is then a user. In that retry path a failed response shows
                // nothing, and the menu is updated only if favoriteMenu exists.
                if (userPreferences.isLoggedIn() && userPreferences.isUser()) {
                    apiClient.addFavorite(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId)
                            .compose(bindToLifecycle())
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(response -> {
                                if (response.isSuccess()) {
                                    favoriteMenu.findItem(R.id.menuLike).setVisible(false);
                                    favoriteMenu.findItem(R.id.menuUnlike).setVisible(true);
                                    showFlashMessage(response.getMessage());
                                } else {
                                    showFlashMessage(response.getErrorMessage());
                                }
                            }, this::handleErrorResponse);
                } else {
                    showLoginAlert(getString(R.string.not_login_add_favorite), () -> {
                        if (userPreferences.isUser()) {
                            apiClient.addFavorite(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId)
                                    .compose(bindToLifecycle())
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(response -> {
                                        if (response.getSuccess()) {
                                            if (favoriteMenu != null) {
                                                favoriteMenu.findItem(R.id.menuLike).setVisible(false);
                                                favoriteMenu.findItem(R.id.menuUnlike).setVisible(true);
                                                showFlashMessage(response.getMessage());
                                            }
                                        }
                                    }, this::handleErrorResponse);
                        }
                    });
                }
                break;
            // Removing a favourite does not check login. On success it swaps the items back so
            // that like is visible again.
            case R.id.menuUnlike:

                apiClient.removeFavorite(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId)
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            if (response.getSuccess()) {
                                favoriteMenu.findItem(R.id.menuLike).setVisible(true);
                                favoriteMenu.findItem(R.id.menuUnlike).setVisible(false);
                                showFlashMessage(response.getMessage());
                            }
                        }, this::handleErrorResponse);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // When the account is logged in, both items are hidden until getFavorites answers and
        // shows exactly one of them. When it is logged out, like is shown so a tap can lead to the
        // login prompt.
        favoriteMenu = menu;
        if (userPreferences.isLoggedIn()) {
            favoriteMenu.findItem(R.id.menuLike).setVisible(false);
            favoriteMenu.findItem(R.id.menuUnlike).setVisible(false);
        } else {
            favoriteMenu.findItem(R.id.menuLike).setVisible(true);
            favoriteMenu.findItem(R.id.menuUnlike).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each tab uses a custom indicator view whose label is its tag. Its content is an existing
     * child view identified by contentViewId.
     */
    private void setupTab(final String tag, int contentViewId) {
        View tabView = createTabView(tag);
        TabHost.TabSpec tabSpec = psychicTabHost.newTabSpec(tag).setIndicator(tabView);
        tabSpec.setContent(contentViewId);
        psychicTabHost.addTab(tabSpec);

        // Initial label alphas can only be set once both tabs exist, so they are applied when the
        // second tab is added: the profile tab at full opacity and the testimonials tab at 0.7.
        if (contentViewId == R.id.tab2) {
            TextView profileTabText = psychicTabHost.getTabWidget().getChildAt(0).findViewById(R.id.tabsText);
            TextView testimonialsTabText = psychicTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
            profileTabText.setAlpha(1.0f);
            testimonialsTabText.setAlpha(0.7f);
        }
    }

    /**
     * Inflates the tabs_bg layout with no parent and sets its tabsText label.
     */
    private View createTabView(final String text) {
        View view = mLayoutInflater.inflate(R.layout.tabs_bg, null);
        TextView tv = view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Runs after each profile response, and only for user accounts. A failed response leaves the
     * menu items as onPrepareOptionsMenu set them, and errors go to handleErrorResponse.
     */
    private void getFavorites() {
        if (userPreferences.isUser()) {
            mSubscriptionList.add(apiClient.checkIsFavourite(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), String.valueOf(psychicId))
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        // Exactly one of like or unlike becomes visible, matching the server's
                        // favourite flag.
                        if (response.getSuccess()) {
                            if (response.getData().isFavourite()) {
                                favoriteMenu.findItem(R.id.menuLike).setVisible(false);
                                favoriteMenu.findItem(R.id.menuUnlike).setVisible(true);
                            } else {
                                favoriteMenu.findItem(R.id.menuLike).setVisible(true);
                                favoriteMenu.findItem(R.id.menuUnlike).setVisible(false);
                            }
                        }
                    }, this::handleErrorResponse));
        }
    }

    /**
     * Also runs after each profile response, and only for user accounts. It caches the status that
     * blockAdvisorButtonClick and performBlockUnblockAdvisor depend on.
     */
    private void getBlockedAdvisorStatus() {
        if (userPreferences.isUser()) {
            mSubscriptionList.add(apiClient.blockedAdvisorStatus(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        if (response.getSuccess()) {
                            // Stored before labelling the button, so a later block or unblock can
                            // flip this same object in place.
                            blockedAdvisorStatus = response.getData();
                            blockAdvisorButton.setText(getString(blockedAdvisorStatus.isBlocked() ? R.string.unblock : R.string.block_advisor));
                        }
                    }, this::handleErrorResponse));
        }
    }

    /**
     * Get the profile
     */
    private void getPsychicProfile() {
        // Content stays hidden while loading. It is shown again only at the end of a successful
        // handlePsychicProfileResponse, so a failed response leaves it hidden and shows its error.
        profileWrapperLinearLayout.setVisibility(View.GONE);
        profileSwipeRefreshLayout.setRefreshing(true);
        // On success, doOnCompleted stops the spinner. The error callback stops it itself, because
        // onCompleted does not fire after an error.
        mSubscriptionList.add(
                apiClient.getPsychicProfile(apiClient.apiKey, apiClient.version, psychicId)
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted(() -> profileSwipeRefreshLayout.setRefreshing(false))
                        .subscribe(response -> {
                                    // Favourite and block status are requested after every profile
                                    // response, including a failed one.
                                    handlePsychicProfileResponse(response);
                                    getFavorites();
                                    getBlockedAdvisorStatus();
                                },
                                e -> {
                                    profileSwipeRefreshLayout.setRefreshing(false);
                                    handleErrorResponse(e);
                                }));

    }

    /**
     * On success, fills every profile view from the response and, as its last step, shows the
     * wrapper that getPsychicProfile hid. On failure, it passes the response to
     * handleErrorResponse and leaves the content hidden. Casting the activity to PsychicActivity
     * requires this fragment to be hosted by that activity.
     */
    private void handlePsychicProfileResponse(PsychicResponse response) {
        if (response.isSuccess()) {
            psychicProfile = response.getData();

            // When photos exist, the layout switches from the centred avatar to the large main
            // image with a photo grid beside it. The avatar wrapper is narrowed to 156dp to make
            // room.
            if (psychicProfile.getProfilePhotos() != null && psychicProfile.getProfilePhotos().size() > 0) {
                centerAvatarLayout.setVisibility(View.GONE);
                mainImageView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(156), LinearLayout.LayoutParams.WRAP_CONTENT);
                avatarWrapperLayout.setLayoutParams(params);
                photoRecyclerView.setVisibility(View.VISIBLE);
                advisorProfileMediaAdapter = new AdvisorProfileMediaAdapter();
                psychicProfilePhotos = psychicProfile.getProfilePhotos();
                // When the profile has an uploaded video, an empty PsychicProfilePhoto is put
                // first. For example, 3 photos plus a video gives the adapter 4 entries.
                if (!Strings.isNullOrEmpty(psychicProfile.getVideo())) {
                    psychicProfilePhotos.add(0, new PsychicProfilePhoto());
                }
                // The adapter gets this fragment along with the list, so it can call back into it.
                photoRecyclerView.setAdapter(advisorProfileMediaAdapter);
                advisorProfileMediaAdapter.setDataSource(psychicProfilePhotos, this);
            }

            ((PsychicActivity) getActivity()).psychicProfile = psychicProfile;
            briefProfileTextView.setText(psychicProfile.getBriefProfile());

            // Display images
            Glide.with(getActivity())
                    .load(psychicProfile.getAvatarImage())
                    .into(photoCircleImageView);
            // The avatar image loads into both the round thumbnail and the large main image. Which
            // one is visible depends on the photo branch above.
            Glide.with(getActivity())
                    .load(psychicProfile.getAvatarImage())
                    .into(mainImageView);
            ratingCountTextView.setText(Utils.numberFormat(psychicProfile.getRatingCount()));
            operatorRatingBar.setRating(psychicProfile.getAverageRating());

            favouriteCountTextView.setText(Utils.numberFormat(psychicProfile.getFavouriteCount()));
            // Each cost is formatted from its current and last value. The video-call and live-chat
            // costs below use the same pairing.
            messageCostTextView.setText(Utils.formatMessageCost(getActivity(), psychicProfile.getMessageCost(), psychicProfile.getLastMessageCost()));
            callCostTextView.setText(Utils.formatCallCost(getActivity(), psychicProfile.getCallCost(), psychicProfile.getLastCallCost()));

            // The profile text is interpreted as HTML, so the markup it contains is rendered
            // rather than shown as raw tags.
            profileTextView.setText(Html.fromHtml(psychicProfile.getProfile()));
            videoCallCostTextView.setText(Utils.formatCallCost(getActivity(), psychicProfile.getVideoCallCost(), psychicProfile.getLastVideoCallCost()));

            aboutTextView.setText(getString(R.string.about) + " " + psychicProfile.getName());
            advisorSinceTextView.setText(psychicProfile.getAdvisorSince());
            languagesTextView.setText(psychicProfile.getLanguages());
            totalReadingsTextView.setText(psychicProfile.getTotalReadings());

            // Hides the total-readings row when the field is null or empty.
            totalReadingsLayout.setVisibility(Strings.isNullOrEmpty(psychicProfile.getTotalReadings()) ? View.GONE : View.VISIBLE);
            // Update status indicator
            boolean isOnline = psychicProfile.isOnline();

            // The online indicator follows the isOnline flag. It is separate from the per-channel
            // status strings handled below.
            statusImageView.setImageDrawable(getResources().getDrawable(
                    isOnline ? R.drawable.circle_shape_online : R.drawable.circle_shape_offline));
            statusTextView.setText(isOnline ? getString(R.string.online) : getString(R.string.offline));
            statusTextView.setTextColor(getResources().getColor(isOnline ? R.color.green : R.color.colorGray));

            // Display Chat Status
            if (psychicProfile.getStatus().equals("Online")) {
                // Only "Online" gives the teal background and the chat-now label. "Away" and any
                // other value still offer send-message, with the away or offline background.
                // Calling equals on getStatus requires the status to be non-null.
                chatNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_teal));
                chatTextView.setText(R.string.chat_now);
            } else if (psychicProfile.getStatus().equals("Away")) {
                chatNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_away));
                chatTextView.setText(R.string.send_message);
            } else {
                chatNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_offline));
                chatTextView.setText(R.string.send_message);
            }

            // Display Call Status
            if (psychicProfile.getPhoneStatus().equals("Online")) {
                // Phone status "Online" shows call-now, "InCall" shows busy on the away
                // background, and anything else shows offline.
                callNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_teal));
                callTextView.setText(R.string.call_now);
            } else if (psychicProfile.getPhoneStatus().equals("InCall")) {
                callNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_away));
                callTextView.setText(R.string.busy);
            } else {
                callNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_offline));
                callTextView.setText(R.string.offline);
            }

            // The play icon appears when either a YouTube URL or an uploaded video is present.
            // videoViewerClick then prefers the YouTube URL.
            if(Strings.isNullOrEmpty(psychicProfile.getYoutubeUrl()) && Strings.isNullOrEmpty(psychicProfile.getVideo())) {
                videoPlayImageView.setVisibility(View.GONE);
            } else {
                videoPlayImageView.setVisibility(View.VISIBLE);
            }

            // Display Video Call Status
            if (psychicProfile.getVideoStatus().equals("Online")) {
                // Video status maps to a background and label. "Online" gives teal with the video
                // label. "InCall", "Away" and "Inactive" share the away background, labelled busy,
                // video and in respectively. Any other value gives the offline background with the
                // off label.
                videoCallNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_teal));
                videoCallTextView.setText(getResources().getString(R.string.video));
            } else if (psychicProfile.getVideoStatus().equals("InCall") || psychicProfile.getVideoStatus().equals("Away") || psychicProfile.getVideoStatus().equals("Inactive")) {
                videoCallNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_away));
                if (psychicProfile.getVideoStatus().equals("InCall")) {
                    videoCallTextView.setText(getResources().getString(R.string.busy));
                } else if (psychicProfile.getVideoStatus().equals("Inactive")) {
                    videoCallTextView.setText(getResources().getString(R.string.in));
                } else {
                    videoCallTextView.setText(getResources().getString(R.string.video));
                }
            } else {
                videoCallNowLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_offline));
                videoCallTextView.setText(getResources().getString(R.string.off));
            }

            // Each disabled flag removes that channel's button layout completely with GONE, so the
            // remaining buttons close up.
            if (psychicProfile.isChatDisabled()) {
                chatButtonLayout.setVisibility(View.GONE);
            } else {
                chatButtonLayout.setVisibility(View.VISIBLE);
            }

            if (psychicProfile.isPhoneDisabled()) {
                phoneButtonLayout.setVisibility(View.GONE);
            } else {
                phoneButtonLayout.setVisibility(View.VISIBLE);
            }

            if (psychicProfile.isVideoDisabled()) {
                videoButtonLayout.setVisibility(View.GONE);
            } else {
                videoButtonLayout.setVisibility(View.VISIBLE);
            }

            if (psychicProfile.isLiveChatDisabled()) {
                liveChatButtonLayout.setVisibility(View.GONE);
            } else {
                liveChatButtonLayout.setVisibility(View.VISIBLE);

                // Live-chat status "Online" gives teal, "Busy" gives the away background, and
                // anything else gives offline. The status is read only when live chat is enabled.
                if (psychicProfile.getLiveChatStatus().equals("Online")) {
                    liveChatLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_teal));
                } else if (psychicProfile.getLiveChatStatus().equals("Busy")) {
                    liveChatLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_away));
                } else {
                    liveChatLinearLayout.setBackground(getResources().getDrawable(R.drawable.circle_shape_offline));
                }

                liveChatTextView.setText(Utils.formatCallCost(getActivity(), psychicProfile.getLiveChatCost(), psychicProfile.getLastLiveChatCost()));
                // The advisor id is stored as the view tag, so the click listener reads the id
                // that was current when this response was rendered.
                liveChatLinearLayout.setTag(psychicProfile.getId());
                liveChatLinearLayout.setOnClickListener(v -> {

                    // The tag holds a boxed Integer, and the cast unboxes it to an int.
                    int id = (int) v.getTag();

                    // A logged-in user opens live chat straight away. Other logged-in account
                    // types get no action. A logged-out visitor is sent to login with a callback
                    // that opens live chat only if the account is then a user.
                    if (userPreferences.isLoggedIn()) {
                        if (userPreferences.isUser()) {
                            navigateToFragment(LiveChatFragment.newInstance(id, false), true, LiveChatFragment.TAG);
                        }
                    } else {
                        ((PsychicActivity) getActivity()).navigateToLogin(() -> {
                            if (userPreferences.isUser()) {
                                navigateToFragment(LiveChatFragment.newInstance(id, false), true, LiveChatFragment.TAG);
                            }
                        });
                    }
                });
            }

            // The activity title becomes the advisor's name.
            getActivity().setTitle(psychicProfile.getName());
            // With no specializations, the whole card is hidden.
            if (psychicProfile.getSpecializations().size() > 0) {
                int numberOfSpecializations = psychicProfile.getSpecializations().size();
                String specializations = "";
                // Each entry is prefixed with a bullet, and entries are separated by CRLF with
                // none after the last. For example, ["Tarot", "Love"] becomes "• Tarot\r\n• Love".
                for (int i = 0; i < numberOfSpecializations; i++) {
                    specializations += "• " + psychicProfile.getSpecializations().get(i);
                    if (i < numberOfSpecializations - 1) {
                        specializations += "\r\n";
                    }
                }
                specializationTextView.setText(specializations);
                specializationCardView.setVisibility(View.VISIBLE);
            } else {
                specializationCardView.setVisibility(View.GONE);
            }


            if (!Strings.isNullOrEmpty(psychicProfile.getRanking())) {
                rankingTextView.setText(psychicProfile.getRanking());
                rankingTextView.setVisibility(View.VISIBLE);
            } else {
                rankingTextView.setVisibility(View.GONE);
            }

            // Collects the badges that will be shown, in a fixed left-to-right order: ranking,
            // life coach, premium, most readings, then rank number. The layout below sizes and
            // styles them as a group.
            List<TextView> textViews = new ArrayList<>();

            if (!Strings.isNullOrEmpty(psychicProfile.getRanking())) {
                rankingTextView.setText(psychicProfile.getRanking());
                rankingTextView.setVisibility(View.VISIBLE);
                textViews.add(rankingTextView);
            } else {
                rankingTextView.setVisibility(View.GONE);
            }

            if (psychicProfile.isLifeCoach()) {
                textViews.add(lifeCoachTextView);
                lifeCoachTextView.setVisibility(View.VISIBLE);
            } else {
                lifeCoachTextView.setVisibility(View.GONE);
            }

            if (psychicProfile.isPremiumServiceActivated()) {
                textViews.add(premiumTextView);
                premiumTextView.setVisibility(View.VISIBLE);
            } else {
                premiumTextView.setVisibility(View.GONE);
            }

            if (psychicProfile.isMostReadings()) {
                textViews.add(mostReadingsTextView);
                mostReadingsTextView.setVisibility(View.VISIBLE);
            } else {
                mostReadingsTextView.setVisibility(View.GONE);
            }

            if (!Strings.isNullOrEmpty(psychicProfile.getRank())) {
                rankNumberTextView.setText(psychicProfile.getRank());
                textViews.add(rankNumberTextView);
                rankNumberTextView.setVisibility(View.VISIBLE);
            } else {
                rankNumberTextView.setVisibility(View.GONE);
            }

            // This condition tests the same five fields that fill textViews, so in the else branch
            // textViews holds at least one badge.
            if (Strings.isNullOrEmpty(psychicProfile.getRanking()) && !psychicProfile.isMostReadings() && !psychicProfile.isLifeCoach() && !psychicProfile.isPremiumServiceActivated() && Strings.isNullOrEmpty(psychicProfile.getRank())) {
                topBadge.setVisibility(View.GONE);
            } else {
                topBadge.setVisibility(View.VISIBLE);

                // A single badge takes the full row weight of 1 and gets the background with both
                // top corners rounded.
                if (textViews.size() == 1) {
                    textViews.get(0).setBackground(getActivity().getResources().getDrawable(R.drawable.background_rank_conner_top_left_right));
                    textViews.get(0).setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
                } else {
                    // With several badges, the row is split evenly. For example, 3 badges get
                    // weight 1/3 each with a white background. The first and last are then given
                    // their corner drawables, overriding the white.
                    for (int x = 0; x < textViews.size(); x++) {
                        textViews.get(x).setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f / textViews.size()));
                        textViews.get(x).setBackgroundColor(Color.WHITE);
                    }

                    textViews.get(0).setBackground(getActivity().getResources().getDrawable(R.drawable.background_rank_conner_top_right));
                    textViews.get(textViews.size() - 1).setBackground(getActivity().getResources().getDrawable(R.drawable.background_rank_conner_top_left));
                }
            }

            // Shows the services section only when the profile reports that services exist.
            if (psychicProfile.isServicesExist()) {
                servicesLinearLayout.setVisibility(View.VISIBLE);
            } else {
                servicesLinearLayout.setVisibility(View.GONE);
            }

            // Shows the live-stream entry only when the advisor is streaming.
            liveStreamContainer.setVisibility(psychicProfile.isLiveStream() ? View.VISIBLE : View.GONE);


            // Revealing the wrapper is the last step, so a success path that throws part-way
            // leaves the content hidden.
            profileWrapperLinearLayout.setVisibility(View.VISIBLE);
        } else {
            handleErrorResponse(response);
        }
    }

    /**
     * Get Testimonials list per Psychic Profile
     */
    private void getTestimonials() {

        // The sort key sent to the API comes from the spinner position. Position 0, or any unknown
        // position, falls back to "-most-recent".
        String order = "";
        switch (testimonialFilterSpinner.getSelectedItemPosition()) {
            case 1:
                order = "-rating";
                break;
            case 2:
                order = "rating";
                break;
            case 3:
                order = "helpful";
                break;
            case 4:
                order = "unhelpful";
                break;
            case 0:
            default:
                order = "-most-recent";
                break;

        }
        // Set before the request, so the scroll listener's isRefreshing guard blocks a second page
        // load while this one runs.
        swipeRefreshLayout.setRefreshing(true);

        // The access token is sent only for user accounts, and other viewers pass null.
        // currentPage and pageSize select the page.
        mSubscriptionList.add(apiClient.getTestimonials(apiClient.apiKey, apiClient.version, userPreferences.isUser() ? userPreferences.restoreAccessToken() : null, psychicId, order, currentPage, pageSize)
                .compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(() -> swipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    if (response.getSuccess()) {
                        // tempTestimonials starts as the same list object as testimonials. On page
                        // 1 it is pointed at the server's new list. On later pages addAll appends
                        // to the existing list in place.
                        List<Testimonial> tempTestimonials = testimonials;
                        if (currentPage == 1) {
                            tempTestimonials = response.getData().getItems();
                        } else {
                            tempTestimonials.addAll(response.getData().getItems());
                        }

                        // Rebuilds the adapter if it is null or no longer attached, so the data is
                        // never pushed into a detached adapter.
                        if (adapter == null || recyclerView.getAdapter() == null) {
                            adapter = new TestimonialAdapter(false);
                            recyclerView.setAdapter(adapter);
                        }

                        testimonials = tempTestimonials;
                        adapter.setDataSource(testimonials, this, psychicId);

                        // After a later page is appended, the manager scrolls to the previously
                        // last visible position, so the list keeps the reader's place.
                        if (currentPage > 1) {
                            // Hold last visible item in screen
                            int position = mLinearLayoutManager.findLastVisibleItemPosition();
                            mLinearLayoutManager.scrollToPosition(position);
                        }

                        // The server's page count and current page replace the local values, and
                        // the next infinite-scroll check uses them.
                        pageCount = response.getData().getPageCount();
                        currentPage = response.getData().getCurrentPage();

                        TextView testimonialsTabText = psychicTabHost.getTabWidget().getChildAt(1).findViewById(R.id.tabsText);
                        // The testimonials tab label shows the total with a singular or plural
                        // word. A total of 0 or 1 uses the singular string, and for example 5
                        // shows "5" with the plural.
                        testimonialsTabText.setText(response.getData().getTotalCount() + " " + getString((response.getData().getTotalCount() > 1) ? R.string.testimonials : R.string.testimonial));
                    } else {
                        handleErrorResponse(response);
                    }
                    // Refreshing is also cleared here because the success path of doOnCompleted
                    // does not run when onNext throws, and the error callback clears it
                    // separately.
                    swipeRefreshLayout.setRefreshing(false);
                }, e -> {
                    swipeRefreshLayout.setRefreshing(false);
                    handleErrorResponse(e);
                }));
    }

    /**
     * Does nothing until the block status has loaded. Unblocking asks a plain yes/no question,
     * while blocking uses a titled cancel/yes dialog. Either confirmation calls
     * performBlockUnblockAdvisor with the new state.
     */
    @OnClick(R.id.blockAdvisorButton)
    public void blockAdvisorButtonClick() {
        if (blockedAdvisorStatus != null) {
            if (blockedAdvisorStatus.isBlocked()) {
                showDialogYesNo(null, getString(R.string.unblock_advisor_confirm), (dialogInterface, i) -> performBlockUnblockAdvisor(false));
            } else {
                showDialogCancelYes(getString(R.string.block_advisor) + "?", getString(R.string.block_advisor_confirm), (dialogInterface, i) -> performBlockUnblockAdvisor(true));
            }
        }
    }

    /**
     * True blocks the advisor and false unblocks them. Only the chosen observable is subscribed.
     * The progress dialog covers the request, and success shows the server message and flips the
     * cached status and the button label to match.
     */
    private void performBlockUnblockAdvisor(boolean blocked) {
        Observable<BaseResponse> observable = apiClient.blockAdvisor(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId);
        if (!blocked) {
            observable = apiClient.unblockAdvisor(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId);
        }
        progressDialog.show();
        observable.compose(bindToLifecycle())
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnCompleted(progressDialog::dismiss)
                .subscribe(response -> {
                    // A failed response shows the server's error text and leaves the cached status
                    // and button unchanged.
                    if (response.getSuccess()) {
                        showMessageOK(response.getMessage(), null);
                        // Update local blocked advisor status
                        if (blockedAdvisorStatus != null) {
                            blockedAdvisorStatus.setBlocked(blocked);
                            blockAdvisorButton.setText(getString(blockedAdvisorStatus.isBlocked() ? R.string.unblock : R.string.block_advisor));
                        }
                    } else {
                        showMessageOK(response.getErrorMessage(), null);
                    }
                }, e -> {
                    progressDialog.dismiss();
                    handleErrorResponse(e);
                });
    }

    /**
     * Opens the live-stream viewer with the whole loaded profile, and does nothing before the
     * profile is available.
     */
    @OnClick(2131297699)
    public void liveStreamFragmentContainerClick() {
        if (psychicProfile != null) {
            navigateToFragment(LiveStreamViewerFragment.newInstance(psychicProfile), true, LiveStreamViewerFragment.TAG);
        }
    }

    @OnClick(R.id.videoPlayImageView)
    public void videoViewerClick(View view) {
        if (psychicProfile != null) {
            // A YouTube URL takes priority, and the uploaded video plays only when no YouTube URL
            // is set. With neither present, the tap does nothing.
            if (!Strings.isNullOrEmpty(psychicProfile.getYoutubeUrl())) {
                startActivity(YoutubePlayerActivity.getInstance(getActivity(), psychicProfile.getName(), psychicProfile.getYoutubeUrl()));
            } else if (!TextUtils.isEmpty(psychicProfile.getVideo())) {
                startActivity(VideoPlayerActivity.getInstance(getActivity(), psychicProfile.getName(), psychicProfile.getVideo()));
            }
        }
    }

    /**
     * Opens the avatar full screen as a single image.
     */
    @OnClick(R.id.photoCircleImageView)
    protected void avatarClick(View view) {
        if (psychicProfile != null) {
            if (psychicProfile.getAvatarImage() != null) {
                startActivity(FullScreenImageViewActivity.getInstance(getActivity(), psychicProfile.getAvatarImage()));
            }
        }
    }

    /**
     * Opens a full-screen gallery that starts at the avatar.
     */
    @OnClick(R.id.mainImageView)
    protected void mainImageViewClick(View view) {
        if (psychicProfile != null) {
            if (psychicProfile.getAvatarImage() != null) {
                List<String> photos = new ArrayList<>();
                // Keeps only entries that have a non-empty image URL and a positive id.
                for (int i = 0; i < psychicProfilePhotos.size(); i++) {
                    if (!Strings.isNullOrEmpty(psychicProfilePhotos.get(i).getImageUrl())) {
                        if (psychicProfilePhotos.get(i).getId() > 0) {
                            photos.add(psychicProfilePhotos.get(i).getImageUrl());
                        }
                    }
                }

                // The avatar is put first unless it is already among the photos. For example,
                // photos A and B with avatar X give [X, A, B], and the gallery opens on X.
                if (!photos.contains(psychicProfile.getAvatarImage())) {
                    photos.add(0, psychicProfile.getAvatarImage());
                }

                startActivity(FullScreenImageViewActivity.getInstance(getActivity(), photos, psychicProfile.getAvatarImage()));
            }
        }
    }

    /**
     * Shows the favourite tips anchored to the tapped view.
     */
    @OnClick(R.id.favouriteImageView)
    protected void favouriteImageViewClick(View view) {
        showFavouriteTips(view);
    }

    /**
     * A logged-in user with a loaded, non-inactive advisor opens the write-testimonial screen. A
     * logged-out visitor gets a login alert whose callback repeats all these checks.
     */
    @OnClick(R.id.writeTestimonialButton)
    protected void writeTestimonialButtonClick(View view) {
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                if (psychicProfile != null) {
                    if(psychicProfile.getStatus().equals("Inactive")) {
                        return;
                    }
                    navigateToFragment(WriteTestimonialFragment.newInstance(psychicProfile.getId(), psychicProfile.getName(), psychicProfile.getAvatarImage()), true, WriteTestimonialFragment.TAG);
                }
            }
        } else {
            // After the login callback runs, it clears the activity's navigationRunnable, so the
            // pending action does not run a second time.
            showLoginAlert(getString(R.string.testimonial_login_mandatory), () -> {
                if (userPreferences.isLoggedIn() && userPreferences.isUser()) {
                    if (psychicProfile != null && !psychicProfile.getStatus().equals("Inactive")) {
                        navigateToFragment(WriteTestimonialFragment.newInstance(psychicProfile.getId(), psychicProfile.getName(), psychicProfile.getAvatarImage()), true, WriteTestimonialFragment.TAG);
                    }
                }
                // set null again
                getPsychicActivity().navigationRunnable = null;
            });
        }
    }

    /**
     * Uses psychicId from the arguments rather than the profile, so chat opens even before the
     * profile has loaded. A logged-out visitor goes through login first.
     */
    @OnClick(R.id.chatButtonLayout)
    protected void chatButtonClick(View view) {
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                navigateToFragment(ChatFragment.newInstance(psychicId), true, ChatFragment.TAG);
            }
        } else {
            ((PsychicActivity) getActivity()).navigateToLogin(() -> {
                if (userPreferences.isUser()) {
                    navigateToFragment(ChatFragment.newInstance(psychicId), true, ChatFragment.TAG);
                }
            });
        }
    }

    /**
     * Opens the in-app services screen for this advisor. It needs the loaded profile for the
     * advisor's name.
     */
    @OnClick(2131297436)
    protected void buyServiceButtonClick(View view) {
        if (psychicProfile != null) {
            navigateToFragment(ServiceInAppFragment.newInstance(psychicId, psychicProfile.getName()), true, ServiceInAppFragment.TAG);
        }
    }

    /**
     * A logged-in user starts a phone call check for a loaded, non-inactive advisor. A logged-out
     * visitor goes through login first, and the same checks run again afterwards.
     */
    @OnClick(R.id.callNowLinearLayout)
    protected void callNowClick(View view) {
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                if (psychicProfile != null) {
                    if(psychicProfile.getStatus().equals("Inactive")) {
                        return;
                    }
                    // The second argument, true, asks validatePhoneCall for a phone call.
                    // videoCallNowClick passes false for a video call.
                    validatePhoneCall(psychicProfile.getId(), true);
                }
            }
        } else {
            ((PsychicActivity) getActivity()).navigateToLogin(() -> {
                if (userPreferences.isUser()) {
                    if (psychicProfile != null) {
                        if(psychicProfile.getStatus().equals("Inactive")) {
                            return;
                        }
                        validatePhoneCall(psychicProfile.getId(), true);
                    }
                }
            });
        }
    }

    /**
     * Mirrors callNowClick but requests a video call. The same login, user-type and inactive
     * checks apply.
     */
    @OnClick(R.id.videoCallNowLinearLayout)
    protected void videoCallNowClick(View view) {
        if (userPreferences.isLoggedIn()) {
            if (userPreferences.isUser()) {
                if (psychicProfile != null) {
                    if(psychicProfile.getStatus().equals("Inactive")) {
                        return;
                    }
                    validatePhoneCall(psychicProfile.getId(), false);
                }
            }
        } else {
            ((PsychicActivity) getActivity()).navigateToLogin(() -> {
                if (userPreferences.isUser()) {
                    if (psychicProfile != null) {
                        if(psychicProfile.getStatus().equals("Inactive")) {
                            return;
                        }
                        validatePhoneCall(psychicProfile.getId(), false);
                    }
                }
            });
        }
    }

    /**
     * Tips the advisor the amount currently selected in creditTextView, after a confirmation that
     * quotes that text.
     */
    @OnClick(R.id.giveBonusButton)
    protected void giveBonusButtonClick(View view) {
        // giveCredit stays 0 until the cost list has loaded, so the tap does nothing before then.
        if (giveCredit > 0) {
            showDialogCancelYes(getString(R.string.give_bonus), getString(R.string.give_bonus_confirm, creditTextView.getText()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            progressDialog.show();
                            // On success, shows the server message and asks the activity to
                            // refresh its badges. On an error, only the progress dialog is
                            // dismissed, and no message is shown.
                            apiClient.giveBonus(apiClient.apiKey, apiClient.version, userPreferences.restoreAccessToken(), psychicId, giveCredit)
                                    .compose(bindToLifecycle())
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnCompleted(progressDialog::dismiss)
                                    .subscribe(
                                            response -> {
                                                if (response.getSuccess()) {
                                                    showMessageOK(response.getMessage(), null);
                                                    getPsychicActivity().updateBadges();
                                                } else {
                                                    showMessageOK(response.getErrorMessage(), null);
                                                }
                                            }, e -> progressDialog.dismiss());
                        }
                    });
        }
    }

    /**
     * Opens the refund request for user accounts with a loaded, non-inactive advisor. The button
     * for it is hidden in onViewCreated.
     */
    @OnClick(R.id.requestRefundButton)
    protected void requestRefundButtonClick(View view) {
        if (userPreferences.isUser()) {
            if (psychicProfile != null) {
                if(psychicProfile.getStatus().equals("Inactive")) {
                    return;
                }
                navigateToFragment(RequestRefundFragment.newInstance(psychicProfile.getId(), psychicProfile.getName(), psychicProfile.getAvatarImage()), true, RequestRefundFragment.TAG);
            }
        }
    }

    /**
     * Bonus amount to send. It is set to the first cost when the cost list loads, and then to
     * whichever popup entry the user picks.
     */
    double giveCredit = 0;

    /**
     * With the cost list cached, the chooser opens at once. Otherwise the list is fetched and the
     * chooser opens when the list arrives.
     */
    @OnClick(R.id.creditTextView)
    protected void creditTextViewClick(View view) {
        if (costList.size() > 0) {
            initPopupMenu();
        } else {
            getMessageCost(true);
        }

    }

    /**
     * Cached bonus amounts. Once filled, the list is not fetched again for the life of this
     * fragment.
     */
    List<MessageCost> costList = new ArrayList<>();

    /**
     * Fetches the amounts only when none are cached. The first entry becomes giveCredit, and the
     * popup opens only when showPopupMenu is true. With a cached list, it only re-renders the
     * current amount.
     */
    private void getMessageCost(boolean showPopupMenu) {
        if (costList.size() == 0) {
            mSubscriptionList.add(apiClient.getMessageCost(apiClient.apiKey, apiClient.version)
                    .compose(bindToLifecycle())
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnCompleted(() -> {
                    })
                    .subscribe(
                            response -> {
                                if (response.getSuccess()) {
                                    costList = response.getData();
                                    // The server's first entry is the default amount shown before
                                    // the user picks one.
                                    giveCredit = costList.get(0).getCost();
                                    creditTextView.setText(Utils.formatCurrency(getActivity(), giveCredit));
                                    if (showPopupMenu) {
                                        initPopupMenu();
                                    }
                                } else {
                                    showMessageOK(response.getErrorMessage(), null);
                                }
                            }, this::handleErrorResponse));
        } else {
            creditTextView.setText(Utils.formatCurrency(getActivity(), giveCredit));
        }
    }

    /**
     * Builds one menu item per cost, titled with its formatted currency, anchored under
     * creditTextView.
     */
    private void initPopupMenu() {
        PopupMenu popup = new PopupMenu(getActivity(), creditTextView);
        if (costList.size() > 0) {
            for (MessageCost item : costList) {
                popup.getMenu().add(Utils.formatCurrency(getActivity(), item.getCost()));
            }

            popup.setOnMenuItemClickListener(item -> {
                String title = item.getTitle().toString();
                // The tapped item is matched back to its cost by formatting each cost again and
                // comparing titles. If two costs format the same, the first one wins, and if none
                // matches, giveCredit keeps its previous value. For example, with costs 5.0 and
                // 10.0, tapping the second title sets giveCredit to 10.0.
                for (MessageCost messageCost : costList) {
                    if (title.equals(Utils.formatCurrency(getActivity(), messageCost.getCost()))) {
                        giveCredit = messageCost.getCost();
                        break;
                    }
                }
                creditTextView.setText(Utils.formatCurrency(getActivity(), giveCredit));
                return true;
            });

            popup.show(); //showing popup menu
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload is skipped unless the fragment is visible. When it runs, it restores the last
        // tab and reloads the profile before the testimonials.
        if (this.isVisible()) {
            psychicTabHost.setCurrentTab(selectTabIndex);
            getPsychicProfile();
            // Resetting to page 1 makes the reload replace the testimonial list instead of
            // appending a duplicate page.
            currentPage = 1;
            // Restores the saved filter before fetching. getTestimonials reads the spinner's
            // position to choose the sort order.
            testimonialFilterSpinner.setSelection(testimonialFilterIndex);
            getTestimonials();
        }
    }

}
