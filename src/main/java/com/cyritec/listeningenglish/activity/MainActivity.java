/*
 * Runs the app's main screen: a navigation drawer whose choices either swap a content fragment
 * into the root layout or open another app, the store, a rating page or a purchase. It also
 * manages the banner ad area, Google Play in-app billing for the remove-ads item, push
 * registration and a press-twice-to-exit back rule. The shared `settings` preferences object must
 * be set in onCreate before initViews and setupServices, because both read it. Billing works
 * asynchronously: bindBillingService starts the bind, and the connection callback later starts
 * queryPurchases on a worker thread. That thread writes the purchased flag and then posts UI
 * changes back to the main thread.
 */
package com.cyritec.listeningenglish.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.fragment.FeatureSongFragment;
import com.cyritec.listeningenglish.activity.fragment.FollowUsFragment;
import com.cyritec.listeningenglish.activity.fragment.PlaylistFragment;
import com.cyritec.listeningenglish.activity.fragment.SettingsFragment;
import com.cyritec.listeningenglish.activity.fragment.SongListFragment;
import com.cyritec.listeningenglish.adapter.AppAdapter;
import com.cyritec.listeningenglish.adapter.ItemClickListener;
import com.cyritec.listeningenglish.callback.Marker;
import com.cyritec.listeningenglish.item.AppItem;
import com.cyritec.listeningenglish.notify.RegistrationIntentService;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.AppInitializer;
import com.cyritec.listeningenglish.utils.AppUtils;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.alarm.AlarmScheduler;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DictionaryAdActivity implements Marker {
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;
    private FrameLayout adsContainer;
    /**
     * Null until onServiceConnected stores the binder wrapper, and set back to null on disconnect.
     */
    IInAppBillingService billingService;
    /**
     * Lazily filled by getTracker, so each key gets at most one Tracker for the life of this
     * activity.
     */
    HashMap<TrackerKey, Tracker> trackers = new HashMap<>();
    private BroadcastReceiver registrationReceiver;
    /**
     * True for 2000 ms after a first back press at the root screen; onBackPressed reads it to
     * decide whether to leave.
     */
    private boolean exitPending = false;
    /**
     * Registered in onCreate for the "INTERNET_STATUS" action and unregistered in onDestroy.
     */
    BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing STATUS extra defaults to 0, so it is treated the same as an explicit
            // status of 0.
            int status = intent.getIntExtra("STATUS", 0);
            Logger.logInfo("Status network receiver", String.valueOf(status));
            // This receiver can only show the ad area, never hide it. For example, status 0 with
            // no purchase makes it visible, while status 1 leaves it as it was.
            if (status == 0 && !settings.isPurchasedAds()) {
                adsContainer.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Used as the log tag for the billing and alarm messages.
     */
    private final String simpleName = this.getClass().getSimpleName();
    /**
     * Purchase results are matched against this after trimming and ignoring case, so " Remove_Ads
     * " also counts.
     */
    private final String removeAdsSku = "remove_ads";
    /**
     * Lets onDestroy unbind only after a connection has actually been made.
     */
    private boolean billingBound = false;

    public enum TrackerKey {
        APP_TRACKER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before initViews and setupServices, which read settings for the ad and menu
        // state.
        settings = AppPrefs.getInstance(this);
        initViews();
        // Depends on navigationView and adsContainer having been found by initViews, so the two
        // calls cannot swap order.
        setupServices();

        registerReceiver(networkStatusReceiver, new IntentFilter("INTERNET_STATUS"));
        AppInitializer.init(this);
        AppInitializer.setup(this);

        //Request permission on Android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 100 is the one that onRequestPermissionsResult matches.
            AppUtils.requestStoragePermission(this, 100);
        }

        // Binding is asynchronous; purchases are only checked once billingConnection reports the
        // connection.
        bindBillingService();
        setupAlarm();
    }

    public void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        adsContainer = (FrameLayout) findViewById(R.id.adsContainer);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The content changes first; only after that does the switch decide whether the
                // toolbar title changes.
                selectMenuItem(menuItem.getItemId());
                // Set toolbar title
                switch (menuItem.getItemId()) {
                    // These items open other apps, the purchase flow or the rating page without
                    // replacing the fragment, so the current title is kept.
                    case R.id.menu_rate:
                    case R.id.menu_remove_ads:
                    case R.id.menu_voa:
                    case R.id.menu_en_speak:
                    case R.id.menu_chat:
                        break;
                    default:
                        toolbar.setTitle(menuItem.getTitle());
                        break;
                }
                return true;
            }
        });

        setupDrawerToggle();
        initBaseViews();
        initBaseData();
        // R.id.layout_header is used here only as a selector for the start screen: it shows the
        // home list, titles it "Home" and checks the home menu entry.
        selectMenuItem(R.id.layout_header);
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_show_list:
                        showMoreAppsDialog();
                        break;
                }
                // Returns false for every item, including the one handled here.
                return false;
            }
        });
        updateAdsVisibility();
    }


    public void setupServices() {
        //Setup google analytics
        Tracker t = getTracker(TrackerKey.APP_TRACKER);
        t.enableExceptionReporting(true);
        navigationView.setVerticalScrollBarEnabled(false);

        //Setup ads
        if (settings.isShowAdmob() && !settings.isPurchasedAds()) {
            showAdMobBanner(adsContainer);
        } else if (settings.isShowFacebookAds() && !settings.isPurchasedAds()) {
            showFacebookBanner(adsContainer);
        } else {
            adsContainer.setVisibility(View.GONE);
        }

        //Setup GCM
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPrefs.getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Logger.logInfo("GCM", getString(R.string.gcm_send_message));
                } else {
                    Logger.logInfo("GCM", getString(R.string.token_error_message));
                }
            }
        };

        // checkPlayServices may show an error dialog or finish the activity; in both cases
        // registration is skipped.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

    }

    private void selectMenuItem(int menuItemId) {
        // The drawer is closed and the subtitle cleared first, so only the home cases below leave
        // a subtitle showing.
        drawerLayout.closeDrawers();
        toolbar.setSubtitle("");
        switch (menuItemId) {
            case R.id.layout_header:
                toolbar.setTitle("Home");
                toolbar.setSubtitle("Latest content");
                navigationView.getMenu().findItem(R.id.menu_home).setChecked(true);
                // Each fragment case passes a fixed number to FeatureSongFragment.newInstance; the
                // home screen uses -1.
                showFragment(FeatureSongFragment.newInstance(-1), false);

                break;
            case R.id.menu_home:
                showFragment(FeatureSongFragment.newInstance(-1), false);
                toolbar.setSubtitle("Latest content");
                break;
            case R.id.menu_6_min:
                showFragment(FeatureSongFragment.newInstance(0), false);
                break;
            case R.id.menu_english_we_speak:
                showFragment(FeatureSongFragment.newInstance(4), false);
                break;
            case R.id.menu_word_in_news:
                showFragment(FeatureSongFragment.newInstance(3), false);
                break;
            case R.id.menu_drama:
                showFragment(FeatureSongFragment.newInstance(5), false);
                break;
            case R.id.menu_news_report:
                showFragment(FeatureSongFragment.newInstance(6), false);

                break;
            case R.id.menu_lingo_hack:
                showFragment(FeatureSongFragment.newInstance(7), false);
                break;
            case R.id.menu_pronunciation:
                showFragment(SongListFragment.newInstance(), false);
                break;
            case R.id.menu_en_work:
                showFragment(FeatureSongFragment.newInstance(1), false);

                break;
            case R.id.menu_express_english:
                showFragment(FeatureSongFragment.newInstance(2), false);
                break;
            case R.id.menu_chat:
                // These three cases open another app by package id instead of changing the
                // content.
                launchApp("com.yobimi.chatenglish");
                break;
            case R.id.menu_voa:
                launchApp("com.scdgroup.app.voalearningenglish");
                break;
            case R.id.menu_en_speak:
                launchApp("com.scdgroup.app.englishspeakvocal");
                break;
            case R.id.menu_download:
                showFragment(PlaylistFragment.newInstance(PlaylistFragment.MODE_DOWNLOAD), false);
                break;
            case R.id.menu_playlist:
                showFragment(PlaylistFragment.newInstance(PlaylistFragment.MODE_PLAYLIST), false);
                break;
            case R.id.menu_info:
                showFragment(FollowUsFragment.newInstance(), false);
                break;
            case R.id.menu_remove_ads:
                // The outcome returns later through onActivityResult with request code 1001.
                launchPurchase(removeAdsSku);
                break;
            case R.id.menu_setting:
                showFragment(SettingsFragment.newInstance(), false);
                break;
            case R.id.menu_rate:
                AppUtils.rateApp(this);
                break;
            default:
                // Any unlisted id falls back to the same fragment as menu_6_min.
                showFragment(FeatureSongFragment.newInstance(0), false);
                break;
        }


    }

    /**
     * Starts the app's launch intent if the package is installed; otherwise opens its store page.
     */
    private void launchApp(String packageId) {
        if (AppUtils.isPackageInstalled(packageId, this)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(packageId));
        } else {
            AppUtils.openWebStore(MainActivity.this, packageId);
        }
    }

    /**
     * Replaces whatever is in root_layout, with fade animations. Every call in this class passes
     * false, so drawer navigation never adds back-stack entries, and Back at the root falls
     * through to the exit rule in onBackPressed.
     */
    public void showFragment(Fragment fragment, boolean addToBack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        if (addToBack) {
            fragmentTransaction.replace(R.id.root_layout, fragment).addToBackStack(null);
        } else {
            fragmentTransaction.replace(R.id.root_layout, fragment);
        }
        fragmentTransaction.commit();
    }

    public void setupDrawerToggle() {
        // The toggle connects the toolbar's drawer icon to the drawer's open and close state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open,
                R.string.drawer_close);

        //This is necessary to change the icon of the Drawer Toggle upon state change.
        drawerLayout.setDrawerListener(toggle);
        // Aligns the icon with the drawer's current state right after creation.
        toggle.syncState();
    }

    /**
     * Any failure while scheduling is logged and swallowed, so onCreate still finishes.
     */
    private void setupAlarm() {
        // Setup alarm
        try {
            AlarmScheduler.getInstance(this).schedule();
        } catch (Exception ex) {
            Logger.logError(simpleName, "Error when setup alarm");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(networkStatusReceiver);
        if (billingBound) {
            unbindService(billingConnection);
            billingBound = false;
        }
    }


    /**
     * Back closes an open drawer first, then pops the fragment back stack if it has entries, and
     * otherwise needs a second press within 2000 ms before super.onBackPressed lets the activity
     * go.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (fragmentManager.getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                Toast.makeText(this, R.string.press_again_exit, Toast.LENGTH_SHORT).show();
                // The Handler is created on the main thread, so the reset runs there after 2000 ms
                // and the window closes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            exitPending = false;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 2000);
            }
        }
    }


    /**
     * Synchronized because trackers is a plain HashMap. Each new tracker is built from the
     * global_tracker XML configuration.
     */
    synchronized Tracker getTracker(TrackerKey id) {
        if (!trackers.containsKey(id)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = analytics.newTracker(R.xml.global_tracker);
            trackers.put(id, t);
        }
        return trackers.get(id);
    }

    /**
     * Builds a dialog listing the apps stored as a JSON string in preferences (getListMoreApp);
     * tapping an entry opens that app or its store page.
     */
    private void showMoreAppsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_more_app, null);
        RecyclerView appRecycler = (RecyclerView) dialogView.findViewById(R.id.recycler_list_app);

        //Parse data from prefs key
        Type listApp = new TypeToken<ArrayList<AppItem>>() {
        }.getType();
        // HTML escaping is disabled on this Gson instance.
        final ArrayList<AppItem> appItems = new GsonBuilder().disableHtmlEscaping().create().fromJson(settings.getListMoreApp(), listApp);
        AppAdapter appAdapter = new AppAdapter(appItems);
        appRecycler.setAdapter(appAdapter);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialog = dialogBuilder.create();

        //Set click listener
        appAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                dialog.dismiss();
                AppItem item = appItems.get(position);
                AppUtils.openAppOrStore(MainActivity.this, item.getPackageId());
            }
        });

        dialog.show();

    }


    // ==================================================================
    // Bellow is for in app purchase v3
    //              =================================
    //==================================================================
    ServiceConnection billingConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
            billingBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.logInfo(simpleName, "Service connected");
            billingService = IInAppBillingService.Stub.asInterface(service);
            billingBound = true;
            queryPurchases();
        }
    };

    private void bindBillingService() {
        // The explicit package is needed because newer Android versions reject implicit intents
        // for bindService.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs on a new thread because the billing call goes through a binder to another process. It
     * asks for API version 3 and an "inapp" item, then starts the returned buy intent with request
     * code 1001 so that onActivityResult handles the outcome.
     */
    private void launchPurchase(final String sku) {
        Thread purchaseThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // The last argument is the developer payload string passed to getBuyIntent.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp",
                            "bGoa+V7g/yqDXvKRqq+JTFnAcdsB4uQZsdadbPiQJo4pf9RzJ");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        purchaseThread.start();
    }

    /**
     * Runs the owned-items query on a worker thread. A RESPONSE_CODE of 0 means success; any other
     * code leaves the stored flag untouched.
     */
    private void queryPurchases() {
        Thread queryThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    Logger.logInfo(simpleName, "RESPONSE CODE = " + response);
                    if (response == 0) {
                        ArrayList<String> resultList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        // The flag is cleared before scanning, so it stays true only if the
                        // current owned list still contains the remove-ads item.
                        settings.setPurchasedAds(false);

                        // If the list is null or empty the flag stays false, only an error is
                        // logged and updateAdsVisibility is not called.
                        if (resultList != null && resultList.size() != 0) {
                            for (int i = 0; i < resultList.size(); ++i) {
                                String str1 = resultList.get(i);
                                Logger.logInfo(simpleName, "Sku:" + str1);
                                // For example, an owned list of ["coins", " REMOVE_ADS "] matches
                                // on its second entry after trimming, sets the flag and stops the
                                // loop.
                                if (str1.trim().equalsIgnoreCase(removeAdsSku)) {
                                    settings.setPurchasedAds(true);
                                    // View changes must happen on the main thread, and this code
                                    // runs on the query thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adsContainer.setVisibility(View.GONE);
                                        }
                                    });

                                    break;
                                }
                            }
                            // Refreshes the remove-ads menu entry from the flag just written,
                            // whether or not a match was found.
                            updateAdsVisibility();
                        } else {
                            Logger.logError(simpleName, "Owned NULL");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        queryThread.start();

    }

    /**
     * Handles only request 1001, the purchase started by launchPurchase; other request codes go to
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo("onActivityResult", requestCode + "");
        if (requestCode == 1001) {
            int buyResponseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            Logger.logInfo(simpleName, "Response code :" + buyResponseCode);
            Logger.logInfo(simpleName, "PurchaseData :" + purchaseData);
            // Only on RESULT_OK is the INAPP_PURCHASE_DATA JSON parsed; its productId must match
            // removeAdsSku to set the flag and hide the banner.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.trim().equalsIgnoreCase(removeAdsSku)) {
                        settings.setPurchasedAds(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adsContainer.setVisibility(View.GONE);
                            }
                        });

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                //resultCode != RESULT_OK
                Logger.logInfo(simpleName, "Result  not OK");
            }
            // Runs on both the OK and the not-OK path, so the menu always reflects the stored
            // flag.
            updateAdsVisibility();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request 100 comes from the storage permission request in onCreate; the result is
            // only logged.
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logDebug("PlayActivity", "request permission successful");
                } else {
                    Logger.logDebug("PlayActivity", "request permission fail");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Hides the remove-ads menu entry once the purchase is recorded and shows it otherwise. It
     * posts to the UI thread because queryPurchases calls it from a worker thread.
     */
    private void updateAdsVisibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settings.isPurchasedAds()) {
                    navigationView.getMenu().findItem(R.id.menu_remove_ads).setVisible(false);
                } else {
                    navigationView.getMenu().findItem(R.id.menu_remove_ads).setVisible(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so registration results are only logged while
        // this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(registrationReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registrationReceiver);
        super.onPause();
    }


    /**
     * Returns true only when Play services reports SUCCESS. A user-resolvable problem shows the
     * error dialog with request code 9001; any other problem finishes the activity. Both failure
     * paths return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 9001).show();
            } else {
                Logger.logInfo("GCM", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }


}
