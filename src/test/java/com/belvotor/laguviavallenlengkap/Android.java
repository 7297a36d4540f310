package com.belvotor.laguviavallenlengkap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: plays Android's part in starting services and delivering work and broadcasts. */
final class Android {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets what earlier tests left in the app's statics: their broadcast receivers, playlist and cache maps. */
    static void reset() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Audio495995_PlaylistManager.setCurrentPlaylist(null);
        for (String name : new String[] { "audio_cache", "cache", "other" }) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    /** Runs the services' worker loopers, then the main looper, until both are still. */
    static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work on a plain thread (AsyncTask, the screen's loader) that posts back to the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Local broadcasts of these actions, as they arrive. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedService();
    }

    /** Starts the service the intent names, as Android would, and runs its work. */
    @SuppressWarnings("unchecked")
    static void run(Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle();
    }

    /** Runs every service the app has started, and those they start in turn. */
    static void runAll() throws Exception {
        idle();
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            // Robolectric lists bindService's intent too; Android only binds it
            if (intent.getAction() != null || !intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                run(intent);
            }
        }
    }
}
