/*
 * Covers the advisor profile screen: details, testimonials, favourites, blocking, bonuses, calls
 * and chats, photos and video, writing testimonials, buying services, and the measuring of
 * FitHeightRelativeLayout. openProfile taps the first list row, waits until loaded, and keeps the
 * fragment in profile so tests can check that back navigation returns to that same instance. Tests
 * change and inspect backend records directly through backendRule.backend and match the app's
 * dialogs and views against them. Helpers view, item and count resolve against the fragment
 * AppDriver reports as current.
 */
package com.zalnorex.livepsychic.profile;

import static com.zalnorex.livepsychic.AppDriver.dialog;
import static com.zalnorex.livepsychic.AppDriver.row;
import static com.zalnorex.livepsychic.AppDriver.text;
import static com.zalnorex.livepsychic.BackendRule.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnorex.livepsychic.AppDriver;
import com.zalnorex.livepsychic.BackendRule;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.activities.*;
import com.zalnorex.livepsychic.billing.StoreBilling;
import com.zalnorex.livepsychic.fragments.*;
import com.zalnorex.livepsychic.fragments.services.ServiceInAppFragment;
import com.zalnorex.livepsychic.imagepicker.widget.FitHeightRelativeLayout;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public BackendRule backendRule = new BackendRule();

    private PsychicActivity activity;
    /**
     * Set by openProfile and compared by identity after navigation to confirm the same fragment is
     * shown again.
     */
    private PsychicProfileFragment profile;

    @Before
    public void setUp() {
        activity = AppDriver.start();
    }

    private Fragment current() {
        return AppDriver.current(activity);
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private JsonObject luna() {
        return backendRule.backend.byId("psychics", 101);
    }

    private double balance(int userId) {
        return backendRule.backend.byId("users", userId).get("balance").getAsDouble();
    }

    private boolean has(String list) {
        // Matches the exact serialized user 1 and psychic 101 pair in the list's JSON text, so key
        // order and spacing must match how the stored object prints.
        return backendRule.backend.list(list).toString().contains("{\"userId\":1,\"psychicId\":101}");
    }

    private View item(int listId, int position) {
        return row((RecyclerView) view(listId), position);
    }

    private int count(int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) view(listId)).getAdapter();
        // Reports 0 while the list has no adapter, so polling before the first load does not
        // throw.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private void openProfile() {
        // More than one row means the list has loaded, so row 0 is an advisor.
        idleUntil(() -> current() instanceof PsychicListFragment && count(R.id.recyclerView) > 1);
        item(R.id.recyclerView, 0).performClick();
        idleUntil(() -> current() instanceof PsychicProfileFragment && loaded());
        profile = (PsychicProfileFragment) current();
    }

    private boolean loaded() {
        // When logged in, loading also waits for the private blockedAdvisorStatus field to be
        // filled, so taps never come before the block state is known.
        return view(R.id.profileWrapperLinearLayout).getVisibility() == View.VISIBLE && (!AppDriver.preferences().isLoggedIn()
                || ReflectionHelpers.getField(current(), "blockedAdvisorStatus") != null);
    }

    private void openAsAnna() {
        AppDriver.login(activity, "anna@example.com", "secret1");
        openProfile();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void yes(String message) {
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Intent started() {
        Intent[] intent = new Intent[1];
        // The array carries the result out of the lambda; each poll consumes an intent, so this
        // returns the first start not consumed before.
        idleUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    private String started(String extra) {
        Intent intent = started();
        // The short class name is relative to the package, giving for example
        // ".activities.CallActivity voice".
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra(extra);
    }

    private TextView testimonialsTab() {
        View tab = ((TabHost) view(R.id.psychicTabHost)).getTabWidget().getChildTabViewAt(1);
        tab.performClick();
        // Clicks the testimonials tab and returns its label, whose text carries the total count.
        return tab.findViewById(R.id.tabsText);
    }

    private boolean settled() {
        return !((SwipeRefreshLayout) view(R.id.swipeRefreshLayout)).isRefreshing();
    }

    private String testimonials() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < count(R.id.recyclerView); i++) {
            View row = item(R.id.recyclerView, i);
            // One line per row as rating and text, for example "5.0 Spot on.", with the float
            // rating printed as 5.0.
            rows.append(((RatingBar) row.findViewById(R.id.ratingBar)).getRating()).append(' ').append(text(row.findViewById(R.id.testimonialTextView))).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void showsTheProfile() {
        openProfile();
        assertEquals("Luna Starweaver", activity.getTitle().toString());
        // The message cost shows two prices and a trailing space; the call cost also ends with a
        // space.
        assertEquals("$2.49 $1.99/mesg. ", text(view(R.id.messageCostTextView)));
        assertEquals("$2.99/min. ", text(view(R.id.callCostTextView)));
        assertEquals("Online", text(view(R.id.statusTextView)));
    }

    @Test
    public void testimonialsSort() {
        openProfile();
        TextView label = testimonialsTab();
        // The list binds 20 rows while the label counts all 25 testimonials.
        idleUntil(() -> settled() && count(R.id.recyclerView) == 20 && "25 Testimonials".equals(text(label)));

        AppDriver.select((Spinner) view(R.id.testimonialFilterSpinner), 2);
        // Spinner position 2 must put the 1.0 ratings first, still with 20 rows.
        idleUntil(() -> settled() && count(R.id.recyclerView) == 20 && testimonials().startsWith("1.0"));
    }

    @Test
    public void favouriteAndUnfavourite() {
        openAsAnna();
        idleUntil(() -> menuItem(R.id.menuUnlike).isVisible());
        // Calls the fragment's option handler directly with the toolbar item instead of tapping
        // the menu.
        profile.onOptionsItemSelected(menuItem(R.id.menuUnlike));
        dialog("Luna Starweaver has been removed from your favourites.");
        assertFalse(has("favourites"));
        // Removing the favourite drops the stored count to 79, and adding it again restores 80.
        assertEquals(79, luna().get("favouriteCount").getAsInt());

        profile.onOptionsItemSelected(menuItem(R.id.menuLike));
        dialog("Luna Starweaver has been added to your favourites.");
        assertTrue(has("favourites"));
        assertEquals(80, luna().get("favouriteCount").getAsInt());

        for (String request : new String[]{"removeFavorite", "addFavorite"}) {
            // Both requests are made to fail so each direction must show the HTTP 500 error.
            backendRule.serverError(request);
        }
        profile.onOptionsItemSelected(menuItem(R.id.menuUnlike));
        // The first error dialog is dismissed so the next dialog lookup finds the second.
        dialog("HTTP 500").dismiss();
        profile.onOptionsItemSelected(menuItem(R.id.menuLike));
        dialog("HTTP 500");
    }

    @Test
    public void blockAndUnblock() {
        openAsAnna();
        view(R.id.blockAdvisorButton).performClick();
        // A confirmation comes first; the result dialog follows only after confirming.
        yes(activity.getString(R.string.block_advisor_confirm));
        dialog("Luna Starweaver has been blocked.");
        assertTrue(has("blocks"));
        assertEquals("Unblock", text(view(R.id.blockAdvisorButton)));

        view(R.id.blockAdvisorButton).performClick();
        yes(activity.getString(R.string.unblock_advisor_confirm));
        dialog("Luna Starweaver has been unblocked.");
        assertFalse(has("blocks"));
        assertEquals("Block Advisor", text(view(R.id.blockAdvisorButton)));
    }

    private void bonus(String answer) {
        // Tapping waits until the amount shows $0.49, the sum the confirmation names.
        idleUntil(() -> "$0.49".equals(text(view(R.id.creditTextView))));
        view(R.id.giveBonusButton).performClick();
        yes("Give this advisor a bonus of $0.49");
        dialog(answer);
    }

    @Test
    public void giveBonus() {
        openAsAnna();
        bonus("Thank you! Your bonus of $0.49");
        // The client pays 25.00 - 0.49 = 24.51 and advisor 101's balance receives the 0.49.
        assertEquals(24.51, balance(1), 1e-9);
        assertEquals(0.49, balance(101), 1e-9);

        backendRule.backend.byId("users", 1).addProperty("balance", 0.3);
        // At 0.3 the client cannot cover 0.49, so the bonus is refused and the advisor's balance
        // stays 0.49.
        bonus("Your balance is too low");
        assertEquals(0.49, balance(101), 1e-9);
    }

    @Test
    public void chatCallVideoAndLiveChat() {
        openAsAnna();
        view(R.id.callNowLinearLayout).performClick();
        // Leaves and returns while the first call tap is in progress; after the backend has
        // answered, its progress dialog must not be left showing.
        AppDriver.leaveAndReturn();
        idleUntil(this::loaded);
        BackendRule.idleUntilAnswered();
        assertFalse(profile.progressDialog.isShowing());
        view(R.id.callNowLinearLayout).performClick();
        assertEquals(".activities.CallActivity voice", started("CALL_TYPE"));
        view(R.id.videoCallNowLinearLayout).performClick();
        assertEquals(".activities.CallActivity video", started("CALL_TYPE"));

        view(R.id.chatButtonLayout).performClick();
        idleUntil(() -> current() instanceof ChatFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Popping the back stack must bring back the very same profile instance, loaded again.
        idleUntil(() -> current() == profile && loaded());
        view(R.id.liveChatLinearLayout).performClick();
        idleUntil(() -> current() instanceof LiveChatFragment);
    }

    @Test
    public void videoPhotosAndTooltip() throws Exception {
        // File URLs are built on the same server by swapping /api/ for /files/.
        String files = backendRule.backend.url().replace("/api/", "/files/");
        luna().addProperty("avatarImage", files + "avatar.jpg");
        luna().addProperty("video", files + "intro.mp4");
        // Gson's JsonParser accepts the single-quoted, unquoted-key form used here.
        luna().add("profilePhotos", JsonParser.parseString("[{id: 1, imageUrl: '" + files + "p1.jpg'}, {id: 2, imageUrl: '" + files + "p2.jpg'}]"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Only p1 is served, as an 8x8 PNG.
        backendRule.backend.putFile("p1.jpg", png.toByteArray());
        openProfile();
        RecyclerView photos = (RecyclerView) view(R.id.photoRecyclerView);
        // Waits until the photo at adapter position 1 holds a decoded bitmap.
        idleUntil(() -> photos.findViewHolderForAdapterPosition(1) != null && ((ImageView) photos
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photoImageView)).getDrawable() instanceof BitmapDrawable);

        view(R.id.videoPlayImageView).performClick();
        assertEquals(".activities.VideoPlayerActivity " + files + "intro.mp4", started("video_url"));

        item(R.id.photoRecyclerView, 2).performClick();
        // The started intent is fed to a separately built activity, whose title gives the photo's
        // place as "2 / 2".
        assertEquals("2 / 2", Robolectric.buildActivity(FullScreenImageViewActivity.class, started()).setup().get().getTitle().toString());

        view(R.id.favouriteImageView).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The tooltip is added as its own window; the last view of the window manager is the
        // newest one.
        assertEquals(activity.getString(R.string.total_favourites), text(windows.get(windows.size() - 1).findViewById(R.id.tipsTextView)));
    }

    @Test
    public void writeTestimonial() {
        openAsAnna();
        testimonialsTab();
        view(R.id.writeTestimonialButton).performClick();
        idleUntil(() -> view(R.id.submitButton) != null);
        ((RatingBar) view(R.id.ratingBar)).setRating(5);
        ((EditText) view(R.id.testimonialEditText)).setText("Spot on.");
        view(R.id.submitButton).performClick();
        yes("Thank you! Your testimonial");

        idleUntil(() -> current() == profile && testimonials().startsWith("5.0 Spot on."));
        // One new testimonial raises the stored rating count to 301.
        assertEquals(301, luna().get("ratingCount").getAsInt());
    }

    private void buyFirstService(String answer) {
        item(R.id.recyclerView, 0).findViewById(R.id.buyButton).performClick();
        yes("Buy \"Love Tarot Spread\" for $19.99?");
        dialog(answer);
    }

    @Test
    public void buyService() {
        openAsAnna();
        view(R.id.buyServiceButton).performClick();
        idleUntil(() -> current() instanceof ServiceInAppFragment && count(R.id.recyclerView) == 2);
        // With the store purchase not paid, the app shows service_not_paid and records nothing.
        buyFirstService(activity.getString(R.string.service_not_paid));
        assertEquals(0, backendRule.backend.list("servicePurchases").size());

        // Marks only the next store purchase as paid, so the second attempt goes through.
        StoreBilling.setNextPurchasePaid(true);
        buyFirstService("Thank you! Luna Starweaver will deliver");
        assertEquals("service_love_tarot_spread", backendRule.backend.list("servicePurchases").get(0).getAsJsonObject().get("sku").getAsString());
    }

    @Test
    public void fitHeightFollowsWidthAndRatio() {
        FitHeightRelativeLayout layout = new FitHeightRelativeLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatio, "1.5").build());
        layout.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With width fixed at 1080 and height left open, the height comes from the ratio: 1080 /
        // 1.5 = 720.
        assertEquals(720, layout.getMeasuredHeight());
    }
}
