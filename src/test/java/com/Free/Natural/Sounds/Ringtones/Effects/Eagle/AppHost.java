/*
 * Runs the app's services under Robolectric. The constructor registers one local receiver for
 * every listed broadcast action. start posts a service intent, and run drains the shadow
 * application's queue of started services. Each IntentService is built fresh and destroyed after
 * handleIntent, while other services are kept in a map and reused, so their state persists between
 * commands. The main looper is idled before and after every intent, so posted work and broadcasts
 * settle in order. Tests read results through broadcasts and received, and reach a live service
 * through service, which shares run's controllers.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Eagle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start of the app, with Robolectric as its host. The app has no activity: Android starts its
 * services on intents. This class does the system's part and no more: it hands every service
 * intent that the app starts to the real service class until none is left, and lets the local
 * broadcasts arrive. Run as the app, it downloads the sound at -Durl into the cache and prints
 * each broadcast:
 * mvn -B -q test -Dtest=AppHost -Durl=http://127.0.0.1:8000/bird.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Package prefix put before every action and extra name, and stripped again from printed
     * lines.
     */
    static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Eagle.";
    /**
     * Each string is one group: the first word is an action prefix and each later word a suffix,
     * so "FileDownloader.broadcast. PROGRESS" registers PREFIX +
     * "FileDownloader.broadcast.PROGRESS".
     */
    private static final String[] BROADCASTS = {
        "AudioCache.broadcast. LOADED SAVED CANCELLED ERROR DOWNLOADED DOWNLOADING DELETED ALREADY_IN_CACHE STATUS_CHANGE",
        "FileDownloader.broadcast. DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
        "AudioCacheLoader.broadcast. LOADED FILE_NOT_FOUND CANCELLED ERROR",
        "AudioCacheSaver.broadcast. SAVED CANCELLED ERROR",
        "AudioCacheUpdater.broadcast. SAVED CANCELLED ERROR",
        "Audioplayer_1600126058_d0a6adde1d.PlaylistManager.broadcast. PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    /** Every broadcast that arrived, in order. */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per non-IntentService class, created once and kept, so a service keeps its
     * state across start commands and direct calls.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private boolean print;
    /**
     * Incremented before each start command, so start ids are distinct and begin at 1.
     */
    private int startId;

    public AppHost() throws ReflectiveOperationException {
        // Each test is a new process of the app, so no receiver of an earlier one is kept.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static singleton makes getInstance below build a new manager for this
        // test's application.
        instance.set(null, null);
        // AsyncTask work runs when it is handed in; its result arrives with the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String group : BROADCASTS) {
            String[] words = group.split(" ");
            for (int i = 1; i < words.length; i++) {
                filter.addAction(PREFIX + words[0] + words[i]);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    // A TreeMap sorts the extras by key, so printed lines list them in a stable
                    // order.
                    Map<String, Object> extras = new TreeMap<>();
                    for (String key : intent.getExtras().keySet()) {
                        extras.put(key, intent.getExtras().get(key));
                    }
                    System.out.println((intent.getAction() + " " + extras).replace(PREFIX, ""));
                }
            }
        }, filter);
    }

    @Test
    public void main() {
        print = true;
        // The URL comes from the url system property; without -Durl the extra is null.
        start(new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", System.getProperty("url")));
    }

    /** Starts a service as startService does, then runs all that follows from it. */
    void start(Intent intent) {
        // The shadow application only queues the intent without creating the service; run then
        // delivers it.
        app.startService(intent);
        run();
    }

    /** Hands each started service intent to its service until none is left. */
    @SuppressWarnings("unchecked")
    void run() {
        Intent intent;
        // Idling first lets work posted before this call settle, which may start more services
        // before the queue is polled.
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type;
            try {
                // The service class is taken from the intent's explicit component; an unknown
                // class ends the run with IllegalStateException.
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // Every IntentService intent gets a new instance that handles it synchronously and
                // is then destroyed.
                IntentServiceController<?> controller =
                        Robolectric.buildIntentService((Class<IntentService>) type, intent).create();
                controller.handleIntent();
                controller.destroy();
            } else {
                // Other services reuse their single controller and get onStartCommand with flags 0
                // and the next start id.
                controller((Class<Service>) type).withIntent(intent).startCommand(0, ++startId);
            }
            // Idling after each intent delivers its broadcasts and lets any service it started
            // join the queue before the next poll.
            idle();
        }
    }

    /** The running instance of a service, created on first use as Android would. */
    <T extends Service> T service(Class<T> type) {
        // Uses the same controller map as run, so the returned instance is the one that later
        // start commands reach.
        return controller(type).get();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> controller(Class<T> type) {
        // computeIfAbsent builds and creates the service only on the first request for its class.
        return (ServiceController<T>) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    void idle() {
        // Runs every task due on the main looper, including receiver deliveries and posted
        // AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts with this action (without the package prefix). */
    List<Intent> received(String action) {
        // Matches the full action exactly and keeps arrival order; the list is empty if nothing
        // matched.
        List<Intent> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                result.add(intent);
            }
        }
        return result;
    }
}
