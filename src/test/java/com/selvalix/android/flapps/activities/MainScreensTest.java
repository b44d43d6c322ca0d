/*
 * Exercises the main activity's drawer screens and links. setUp builds the activity, runs queued
 * work and then drains the started-activity queue, so launches made during startup are not taken
 * for ones a test causes. drawer selects a menu item as the navigation view would, flushes the
 * fragment transaction and returns the fragment now in the content area; chosen unwraps an intent
 * sent through the system chooser. Tests then check views, dialogs, the General preferences and
 * the intents each screen starts, including purchase results handled by the billing stub.
 */
package com.selvalix.android.flapps.activities;

import static com.selvalix.android.flapps.activities.ActivitiesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.valejo.floatwindows.free.R;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help, translate, what's new, report, store links, donate. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        resetState();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        // Each getNextStartedActivity call pops one entry, so looping until null empties the
        // queue.
        while (shadowOf(main).getNextStartedActivity() != null) { }
    }

    /** Taps a drawer entry and returns the fragment it shows. */
    private Fragment drawer(int itemId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        // The listener is called directly instead of clicking a menu view; the fragment replace
        // stays pending until executePendingTransactions.
        main.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        main.getFragmentManager().executePendingTransactions();
        idle();
        return main.getFragmentManager().findFragmentById(R.id.content);
    }

    private Intent chosen() {
        // Asserting the chooser action fails fast if a screen started its target directly; the
        // real intent sits in EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void helpListsItsItemsWhichOpenOnTap() {
        LinearLayout help = (LinearLayout) drawer(R.id.menu_help).getView().findViewById(R.id.help);
        // Ten help items; each item's second child is its body, hidden until the item is tapped.
        assertEquals(10, help.getChildCount());
        View item = help.getChildAt(0);
        assertTrue(text(item).contains(main.getString(R.string.help_troubles_title)));
        View body = ((LinearLayout) item).getChildAt(1);
        assertEquals(View.GONE, body.getVisibility());
        item.performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
    }

    @Test
    public void translateShowsContributorsAndOpensTheTranslationPage() throws Exception {
        View v = drawer(R.id.menu_translate).getView();
        String asset = IOUtils.toString(main.getAssets().open("data/translate.txt"));
        // The contributors text must match the asset file exactly.
        assertEquals(asset, ((TextView) v.findViewById(R.id.translate_contributors)).getText().toString());
        v.findViewById(R.id.translate_email).performClick();
        assertEquals(Uri.parse("http://translations.example/"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void whatsNewShowsTheChangelogAndStoresTheVersion() {
        drawer(R.id.menu_news);
        Dialog d = latestDialog();
        assertTrue(text(d).contains(main.getString(R.string.news_title)));
        // Opening what's new records the version number, 401 here, under VERSION.
        assertEquals(401, prefs("General").getInt("VERSION", 0));
        d.findViewById(R.id.facebook).performClick();
        assertEquals(Uri.parse("https://community.example/facebook"), chosen().getData());
    }

    @Test
    public void reportAProblemMailsTheDeviceReport() {
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        nav.getHeaderView(0).findViewById(R.id.have_a_problem).performClick();
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mailed report carries the internal build tag.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Internal: gpFree-4.0.1"));
    }

    @Test
    public void buyRateAndCommunityLinksOpenTheirPages() {
        drawer(R.id.menu_buy);
        // Buy and rate open the same store details page; the channel link goes through the
        // chooser, while feedback opens directly.
        assertEquals(Uri.parse("market://details?id=com.example.premium"), shadowOf(main).getNextStartedActivity().getData());
        drawer(R.id.menu_rate);
        assertEquals(Uri.parse("market://details?id=com.example.premium"), shadowOf(main).getNextStartedActivity().getData());
        drawer(R.id.menu_twitter);
        assertEquals(Uri.parse("https://t.me/example_channel"), chosen().getData());
        drawer(R.id.menu_feedback);
        assertEquals(Uri.parse("https://feedback.example/"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void withoutAStoreAppBuyAndRateShowTheError() {
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, as
        // with no store app installed; buy and rate then show the error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        drawer(R.id.menu_buy);
        assertTrue(text(latestDialog()).contains(main.getString(R.string.error_play_store_not_found)));
        // Dismissed so the next check sees the dialog that rate opens.
        latestDialog().dismiss();
        drawer(R.id.menu_rate);
        assertTrue(latestDialog().isShowing());
        assertTrue(text(latestDialog()).contains(main.getString(R.string.error_play_store_not_found)));
    }

    @Test
    public void donatingFailsAgainstTheUnpaidStore() {
        // With no purchase added to the billing stub, the donate button ends in the failure
        // dialog.
        drawer(R.id.menu_donate).getView().findViewById(R.id.donate5).performClick();
        assertTrue(text(latestDialog()).contains(main.getString(R.string.error_donation_failed)));
    }

    @Test
    public void aReportedPurchaseIsThankedAndConsumed() throws Exception {
        drawer(R.id.menu_donate);
        // The stub purchase is delivered as the activity result under 8820; the thanks dialog
        // shows at once.
        String data = IInAppBillingService.Stub.addPurchaseForTest("donate.d5");
        shadowOf(main).callOnActivityResult(8820, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data));
        assertTrue(text(latestDialog()).contains(main.getString(R.string.donate_text)));
        IInAppBillingService billing = IInAppBillingService.Stub.asInterface(null);
        // Consumption is not finished when the result returns, so the purchase list is polled up
        // to 100 times at 20 ms, two seconds at most, before the final check.
        for (int i = 0; i < 100 && !billing.getPurchases(3, main.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty(); i++) Thread.sleep(20);
        assertTrue(billing.getPurchases(3, main.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void aCancelledPurchaseShowsTheError() {
        drawer(R.id.menu_donate);
        // A cancelled result under the same request code shows the failure dialog.
        shadowOf(main).callOnActivityResult(8820, Activity.RESULT_CANCELED, new Intent());
        assertTrue(text(latestDialog()).contains(main.getString(R.string.error_donation_failed)));
    }
}
