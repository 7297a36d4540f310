/*
 * Handles one download per request on the IntentService worker thread. It refuses an existing
 * target unless OVERWRITE is set, sends ACCEPT_HEADER if one is given, and rejects non-2xx
 * responses and any type listed in UNACCEPTABLE_MIME_TYPES. It then streams the body into the
 * file. Every outcome goes out as a local broadcast that reply builds and send delivers.
 */
package com.belvotor.laguviavallenlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Answers DOWNLOADING as the body starts, PROGRESS as it comes,
 * DOWNLOADED at the end and ERROR with ERROR_MESSAGE on failure; each answer carries the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.TO_PATH"));
        // Set just before the body is written; only after that does a failure delete the file, so
        // an existing file that was refused is kept.
        boolean writing = false;
        try {
            if (file.exists() && !intent.getBooleanExtra("com.belvotor.laguviavallenlengkap.extra.OVERWRITE", false)) {
                throw new IOException("File exists: " + file);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.FROM_URI")).openConnection();
            try {
                String accept = intent.getStringExtra("com.belvotor.laguviavallenlengkap.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // This call sends the request; any status outside 200 to 299, such as 304 or 404,
                // becomes an error.
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code);
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.belvotor.laguviavallenlengkap.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, trimmed and lowercased: "Audio/MPEG; charset=x"
                // matches an entry "audio/mpeg", so list entries must be lower case.
                if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type: " + type);
                }
                // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
                long totalBytes = connection.getContentLength();
                send(reply(intent, "DOWNLOADING"));
                writing = true;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    int count;
                    // One PROGRESS broadcast goes out per read of up to 8192 bytes, so a 1 MiB
                    // body sends at least 128 of them.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.belvotor.laguviavallenlengkap.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.belvotor.laguviavallenlengkap.extra.TOTAL_BYTES", totalBytes));
                    }
                }
            } finally {
                // Runs on success and on failure, before DOWNLOADED or ERROR goes out.
                connection.disconnect();
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            send(reply(intent, "ERROR").putExtra("com.belvotor.laguviavallenlengkap.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private Intent reply(Intent request, String name) {
        Intent reply = new Intent("com.belvotor.laguviavallenlengkap.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries every request extra, so a receiver can match each answer to its request.
        return reply.putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
