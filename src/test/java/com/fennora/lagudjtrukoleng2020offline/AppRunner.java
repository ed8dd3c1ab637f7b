/*
 * Drives the app's services by hand inside Robolectric tests. The constructor wipes static state
 * left by earlier tests. launch registers the cache service's binder, builds the player, then
 * runServices drains the queue of started services. Each intent goes to a single cached instance
 * per class, and the main looper idles between them. await and titles help tests wait for
 * background results and read the visible list.
 */
package com.fennora.lagudjtrukoleng2020offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the part of the system that Robolectric leaves out: it hands each service the app starts
 * its start intent (an IntentService's work runs on its own worker thread, and is waited for),
 * lets the player bind the cache service, and destroys a service that stopped itself.
 */
final class AppRunner {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, which later starts reuse; a service is removed once it
     * stops itself.
     */
    final Map<Class<?>, Service> live = new HashMap<>();
    /**
     * Incremented before each onStartCommand, so start ids begin at 1 and never repeat within one
     * runner.
     */
    private int startId;

    AppRunner() {
        // statics outlive a test
        Audioplayer_1598603863_64866d6a8a_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.registerCacheMap(Audioplayer_1598603863_64866d6a8a.CACHE_FILENAME, null);
        // and so does the broadcast manager, with the receivers of earlier tests' players and services
        try {
            // Clearing the private singleton field by reflection makes the next getInstance build
            // a fresh manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the cache service that the player's bindService reaches. */
    AudioCacheService cacheService() {
        AudioCacheService service = (AudioCacheService) live.get(AudioCacheService.class);
        if (service == null) {
            service = Robolectric.buildService(AudioCacheService.class).create().get();
            live.put(AudioCacheService.class, service);
            // Binding to this component name now returns the service's own binder, so the player
            // gets the same instance the tests inspect.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AudioCacheService.class), service.onBind(null));
        }
        return service;
    }

    /** Starts the app as the launcher does, and runs what it starts. */
    Audioplayer_1598603863_64866d6a8a launch() {
        // The binder is registered before setup, so a bind made while the activity starts already
        // finds it.
        cacheService();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Audioplayer_1598603863_64866d6a8a player = Robolectric
                .buildActivity(Audioplayer_1598603863_64866d6a8a.class, intent).setup().get();
        runServices();
        return player;
    }

    /** Runs every started service until none is left. */
    void runServices() {
        // Idling first runs any main-looper work that starts services. Each started service may
        // start others, so the loop repeats until the queue is empty.
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            idle();
        }
    }

    void start(Intent intent) {
        if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
            return; // Robolectric records the player's bindService as a start
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = live.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                live.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService does its work on the looper kept in this private field; idling
                // that looper runs the queued intent before start returns.
                Field field = IntentService.class.getDeclaredField("mServiceLooper");
                field.setAccessible(true);
                shadowOf((Looper) field.get(service)).idle();
            }
            // The service is destroyed and forgotten, so the next intent for this class builds a
            // new instance.
            if (shadowOf(service).isStoppedBySelf()) {
                live.remove(type);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for background work such as AsyncTask. */
    void await(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds. It checks every ten milliseconds and idles the main looper
        // in between, so results posted there are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            idle();
        }
    }

    /** The titles the player's list shows. */
    static List<String> titles(Audioplayer_1598603863_64866d6a8a player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.track_list);
        // The list is measured and laid out at 1080 by 1920 so RecyclerView creates its child
        // views; only the rows that fit are counted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }
}
