package com.belvotor.laguviavallenlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and answers SAVED or ERROR with
 * FILENAME and the TIMESTAMP the write began at. It is started as a foreground service, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /**
     * The foreground notification of the cache's file services, on AudioCacheService's channel.
     */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
        String action = "com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // the time of the map's state that is written, so a change made during the write stays pending
        long savedTime = System.currentTimeMillis();
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.belvotor.laguviavallenlengkap.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME", filename);
        reply.putExtra("com.belvotor.laguviavallenlengkap.extra.TIMESTAMP", savedTime);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
