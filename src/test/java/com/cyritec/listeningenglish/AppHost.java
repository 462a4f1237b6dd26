package com.cyritec.listeningenglish;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.volley.NetworkDispatcher;
import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.services.MusicService;
import com.cyritec.listeningenglish.utils.BitmapCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.DictionaryServer;
import standin.LessonsServer;

/**
 * Plays the host's part for the app under Robolectric: starts the stand-in servers, points the
 * settings at them, mounts storage, binds the billing stand-in, gives media info for every URL,
 * and runs the services that the app starts or binds.
 */
public final class AppHost {
    /**
     * This is the "pkg_offline" of the third dictionary entry. Tests install this package and
     * expect it in the search intent and the market link.
     */
    public static final String OFFLINE_DICT_PACKAGE = "com.example.offlinedict";
    private static LessonsServer lessons;
    private static DictionaryServer dictionary;
    public static Application app;
    public static BillingServiceStandIn billing;
    public static MusicService music;

    private AppHost() {
    }

    /** A fresh host for the current Robolectric application; the app's singletons start over. */
    public static Application start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AppPrefs keeps a static instance. Clearing it makes getInstance read the current
        // application's prefs and not an earlier test's.
        Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The shared image loader may hold a request that an earlier test left in flight.
        Field loader = BitmapCache.class.getDeclaredField("imageLoader");
        loader.setAccessible(true);
        loader.set(null, null);
        // The servers start once per JVM and are shared by all tests. Only the settings are reset
        // for each test.
        if (lessons == null) {
            lessons = LessonsServer.start();
            dictionary = DictionaryServer.start();
        }
        AppPrefs prefs = AppPrefs.getInstance(app);
        // Lesson list requests go to LessonsServer.
        prefs.setApiUrl(lessons.songsUrl());
        // The more-apps list keeps its apps; their images come from the stand-in too.
        prefs.setListMoreApp(prefs.getListMoreApp().replaceAll("https://lh3[^\"]*",
                lessons.songsUrl().replace("/songs", "/files/pron.png")));
        // The chosen dictionary uses the same JSON shape that getDictTranslate holds, and its url
        // points at DictionaryServer.
        String english = "{\"name\":\"English - English Dictionary\",\"url\":\"" + dictionary.dictUrl() + "\"}";
        // Tests pick entries by index: 0 has an empty url and hides the button, 1 is online, and 2
        // carries pkg_offline.
        prefs.setDictList("[{\"name\":\"Don't use dictionary\",\"url\":\"\"}," + english
                + ",{\"name\":\"English - English Offline\",\"url\":\"" + dictionary.dictUrl()
                + "\",\"pkg_offline\":\"" + OFFLINE_DICT_PACKAGE + "\"}]");
        prefs.setDictTranslate(english);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindStore(new BillingServiceStandIn(app));
        // Every source reports a 90000 ms duration with no preparation delay, so playback can
        // start for any URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // One MusicService instance serves both start and bind, so started commands and the bound
        // activity see the same service.
        music = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), music.onBind(null));
        return app;
    }

    /** Makes the store stand-in the one that the app's billing bind reaches. */
    public static void bindStore(BillingServiceStandIn store) {
        billing = store;
        // The intent must match the app's billing bind, the action plus package
        // com.android.vending. A later call replaces the earlier store.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Launches MainActivity as the launcher does and grants storage at its prompt. */
    public static MainActivity launchMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // This is null when the launch asked for no permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            shadowOf(app).grantPermissions(asked);
            int[] granted = new int[asked.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // The request code must be the one MainActivity asks with. The result is delivered
            // directly as the prompt's answer.
            activity.onRequestPermissionsResult(100, asked, granted);
        }
        // Services that the launch started run first, so that idle then completes the work they
        // posted.
        runStartedServices();
        idle();
        return activity;
    }

    /** Waits for the store's purchase screen and carries its answer back to the activity, as the system would. */
    public static void answerPurchaseScreen(final Activity activity) throws InterruptedException {
        // The purchase flow starts the store's PendingIntent for a result. This waits until that
        // request is recorded.
        waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Instrumentation.ActivityResult answer = billing.purchaseScreenResult(screen);
        // The answer returns with the request's own code, as a real result would.
        shadowOf(activity).callOnActivityResult(request.requestCode, answer.getResultCode(), answer.getResultData());
        idle();
    }

    public static void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs each service the app started, as the system would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // the billing bind, answered by the bound stand-in
            }
            try {
                Class service = Class.forName(intent.getComponent().getClassName());
                if (service == MusicService.class) {
                    // The start goes to the shared instance, the same one the activity is bound
                    // to.
                    music.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(service)) {
                    // handleIntent runs the IntentService work synchronously on this thread.
                    Robolectric.buildIntentService(service, intent).create().handleIntent();
                } else {
                    Robolectric.buildService(service, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Volley's network threads now running, the shared image loader's made first. */
    public static long volleyThreads() {
        // Creating the loader before counting keeps its threads out of any difference a test
        // measures.
        BitmapCache.getImageLoader(app);
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets network answers arrive on the main thread until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows 10 seconds, polling every 20 ms and idling the main looper so answers posted by
        // network threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
