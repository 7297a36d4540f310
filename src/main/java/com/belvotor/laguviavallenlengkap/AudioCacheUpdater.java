package com.belvotor.laguviavallenlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME), which need
 * not be the current one: KEY is marked downloaded with its file at PATH, and the file is written.
 * Answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT as received, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.belvotor.laguviavallenlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.KEY");
        String path = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.PATH");
        Intent reply = new Intent("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.write(this, filename);
            reply.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply.setAction("com.belvotor.laguviavallenlengkap.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.belvotor.laguviavallenlengkap.extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
