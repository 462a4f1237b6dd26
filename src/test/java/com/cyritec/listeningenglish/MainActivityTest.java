/*
 * Covers the main screen: the first start, the drawer's info, other-app, rate and remove-ads
 * entries, the toolbar's app list dialog, native ad rows in the song list, the purchase flow, the
 * connectivity receiver and the back key. Each test starts AppHost and launches its own
 * MainActivity, and prefs set before the launch, such as where native ads start and how far apart
 * they are, shape what it shows. Started activities are read back from the shadow as intents, by
 * URL or by target package, since Robolectric runs none of them.
 */
package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.prefs.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @Test
    public void startShowsHomeWithDrawerMenu() throws Exception {
        MainActivity activity = AppHost.launchMain();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Home", toolbar.getTitle());
        assertEquals("Latest content", toolbar.getSubtitle());
        NavigationView drawer = (NavigationView) activity.findViewById(R.id.navigation_view);
        assertEquals("6 minute English", drawer.getMenu().findItem(R.id.menu_6_min).getTitle());
        assertTrue(drawer.getMenu().findItem(R.id.menu_home).isChecked());
        // The start asks for two permissions in one request and schedules one alarm.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(1, shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycle_view_song);
        // The test ends only once the first ten lessons are in.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 10);
    }

    private static void installWithLauncher(String pkg) {
        // The activity name only has to exist for the package to be registered.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager pm = shadowOf(AppHost.app.getPackageManager());
        pm.addActivityIfNotPresent(main);
        // A MAIN action with the LAUNCHER category is the filter a launch-intent lookup matches,
        // so the package counts as launchable.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private static String nextStartedUrl(MainActivity a) {
        // Each call takes one start off the queue and requires ACTION_VIEW; with none queued,
        // getAction throws a NullPointerException.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void followUsOpensSocialPages() throws Exception {
        MainActivity a = AppHost.launchMain();
        menu(a).performIdentifierAction(R.id.menu_info, 0);
        AppHost.idle();
        assertEquals("Follow us", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
        // Each follow button opens a web page; two are checked by prefix and one by the exact
        // page.
        a.findViewById(R.id.follow_youtube).performClick();
        assertTrue(nextStartedUrl(a).startsWith("https://www.youtube.com/"));
        a.findViewById(R.id.follow_facebook).performClick();
        assertEquals("https://www.facebook.com/examplepage", nextStartedUrl(a));
        a.findViewById(R.id.follow_twitter).performClick();
        assertTrue(nextStartedUrl(a).startsWith("https://twitter.com/"));
    }

    @Test
    public void moreAppsOtherAppsAndRateOpenAppOrStore() throws Exception {
        // Installed before launch, so this app's row and drawer entry open the app instead of its
        // store page.
        installWithLauncher("com.scdgroup.app.voalearningenglish");
        MainActivity a = AppHost.launchMain();
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_show_list, 0);
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView apps = (RecyclerView) dialog.findViewById(R.id.recycler_list_app);
        // Three apps are listed, and tapping one closes the dialog before the store page starts.
        assertEquals(3, apps.getAdapter().getItemCount());
        apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_holder).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(nextStartedUrl(a).startsWith("market://details?id=com.scdgroup.app.toeictest"));
        // The tap closed the dialog, so it is shown again and its list looked up afresh.
        toolbar.getMenu().performIdentifierAction(R.id.action_show_list, 0);
        AppHost.idle();
        apps = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_list_app);
        apps.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.layout_holder).performClick();
        assertEquals("com.scdgroup.app.voalearningenglish", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        // The chat entry, whose app is not installed, opens a store page; the voa entry starts the
        // installed app; rate opens this app's store page, and none of them changes the title.
        menu(a).performIdentifierAction(R.id.menu_chat, 0);
        assertTrue(nextStartedUrl(a).startsWith("http://play.google.com/store/apps/details?id=com.yobimi.chatenglish"));
        menu(a).performIdentifierAction(R.id.menu_voa, 0);
        assertEquals("com.scdgroup.app.voalearningenglish", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        menu(a).performIdentifierAction(R.id.menu_rate, 0);
        assertTrue(nextStartedUrl(a).startsWith("market://details?id=com.cyritec.listeningenglish"));
        assertEquals("Home", toolbar.getTitle());
    }

    /**
     * Native ads start at row 2 and repeat every 5 rows.
     */
    private static void showNativeAdsAtRow2Every5() {
        AppPrefs.getInstance(AppHost.app).setAdsInListStart(2);
        AppPrefs.getInstance(AppHost.app).setAdsDistanceInList(5);
    }

    @Test
    public void adsShowAndRemoveAdsAnsweredUnpaidKeepsThem() throws Exception {
        showNativeAdsAtRow2Every5();
        MainActivity a = AppHost.launchMain();
        FrameLayout ads = (FrameLayout) a.findViewById(R.id.adsContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_view_song);
        // 13 is ten lessons plus three ad rows, e.g. at rows 2, 7 and 12 with this spacing.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 13);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(2));
        list.getAdapter().bindViewHolder(row, 2);
        assertEquals("Ad", ((TextView) row.itemView.findViewById(R.id.native_ad_title)).getText());

        // The purchase screen is answered with no purchase recorded, so the banner, the menu item
        // and the unpaid flag all stay.
        menu(a).performIdentifierAction(R.id.menu_remove_ads, 0);
        AppHost.answerPurchaseScreen(a);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(menu(a).findItem(R.id.menu_remove_ads).isVisible());
        assertFalse(AppPrefs.getInstance(AppHost.app).isPurchasedAds());
    }

    /** The lesson titles that the list's rows show, in order. */
    private static List<String> lessonRows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            TextView title = (TextView) row.itemView.findViewById(R.id.txt_title);
            // Rows without txt_title, such as ad rows, are skipped, so the result compares with
            // lesson titles alone.
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void nativeAdRowsHideNoLessonAndTheLoadFooterStaysLast() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance(AppHost.app);
        prefs.setAdsInListStart(2);
        // Ads every 3 rows from row 2 fall among the lessons; equal lists show the lessons kept
        // their order around them.
        prefs.setAdsDistanceInList(3);
        final RecyclerView list = (RecyclerView) AppHost.launchMain().findViewById(R.id.recycle_view_song);
        final SongAdapter adapter = (SongAdapter) list.getAdapter();
        AppHost.waitUntil(() -> adapter.getState() == SongAdapter.SongLoadState.DONE_CHUNK);
        List<String> lessons = new ArrayList<>();
        for (Song song : adapter.getSongs()) {
            lessons.add(song.getTitle()[0]);
        }
        assertEquals(lessons, lessonRows(list));
        // With this API URL the next page load is expected to fail, which the wait below checks
        // through the ERROR state.
        prefs.setApiUrl("http://127.0.0.1:1/songs");
        list.scrollToPosition(adapter.getItemCount() - 1);
        AppHost.waitUntil(() -> adapter.getState() == SongAdapter.SongLoadState.ERROR);
        assertEquals(lessons, lessonRows(list));
        // After the failure the test requires view type 1, the load footer, at the last position.
        assertEquals(1, adapter.getItemViewType(adapter.getItemCount() - 1));
    }

    @Test
    public void removeAdsPaidAtPurchaseScreenHidesAdsAndRemoveAds() throws Exception {
        // The latch opens once the store's getPurchases has run, so the test can wait for the
        // start-up query before reporting a purchase.
        final CountDownLatch queried = new CountDownLatch(1);
        AppHost.bindStore(new BillingServiceStandIn(AppHost.app) {
            @Override
            public Bundle getPurchases(int v, String pkg, String type, String token) {
                try {
                    return super.getPurchases(v, pkg, type, token);
                } finally {
                    queried.countDown();
                }
            }
        });
        showNativeAdsAtRow2Every5();
        MainActivity a = AppHost.launchMain();
        // Reporting only after that query means the start found nothing, so the hiding below comes
        // from the purchase screen.
        assertTrue(queried.await(10, TimeUnit.SECONDS)); // the purchase query at start found nothing
        AppHost.billing.reportPurchase("remove_ads");
        menu(a).performIdentifierAction(R.id.menu_remove_ads, 0);
        AppHost.answerPurchaseScreen(a);
        assertFalse(menu(a).findItem(R.id.menu_remove_ads).isVisible());
        assertEquals(View.GONE, a.findViewById(R.id.adsContainer).getVisibility());
        // Going home rebuilds the list, and ten rows means no ad rows were added.
        menu(a).performIdentifierAction(R.id.menu_home, 0);
        AppHost.idle();
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.recycle_view_song);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        // A fresh launch keeps the ads container hidden and adds no ad view to it.
        MainActivity again = AppHost.launchMain();
        assertEquals(View.GONE, again.findViewById(R.id.adsContainer).getVisibility());
        assertEquals(0, ((FrameLayout) again.findViewById(R.id.adsContainer)).getChildCount());
    }

    @Test
    public void connectivityBackShowsAdsContainer() throws Exception {
        MainActivity a = AppHost.launchMain();
        View ads = a.findViewById(R.id.adsContainer);
        // Hidden by hand, so only the receiver can make it visible again.
        ads.setVisibility(View.GONE);
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the broadcast leaves the container hidden; putting back the saved
        // NetworkInfo and broadcasting again shows it.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(View.GONE, ads.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(View.VISIBLE, ads.getVisibility());
    }

    @Test
    public void backWithDrawerOpenOnlyClosesIt() throws Exception {
        MainActivity a = AppHost.launchMain();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        AppHost.idle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the slide (Robolectric draws none)
        AppHost.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open shows no exit toast and doesn't finish.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity a = AppHost.launchMain();
        a.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // Two seconds pass after the first press, so the second counts as a new first press and
        // shows the toast again; the third, right after, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    private static Menu menu(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
    }
}
