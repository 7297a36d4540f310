/*
 * Handles each load request on the IntentService worker thread, one at a time, and answers it with
 * a local broadcast.
 */
package com.belvotor.laguviavallenlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, registers its map with AudioCacheService and answers
 * LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FILENAME");
        // ERROR is the default and stays for any IOException other than a missing file, including
        // a file that is not a cache map.
        String action = "com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            action = "com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            // This catch comes before IOException, its superclass; nothing is registered in this
            // case.
            action = "com.belvotor.laguviavallenlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, which is how FILENAME and MERGE_AND_DELETE come back
        // unchanged.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
