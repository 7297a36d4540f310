package com.belvotor.laguviavallenlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page (SHOUTcast v1 "7.html", whose body is
 * "listeners,status,peak,max,unique,bitrate,song title") on the calling thread.
 */
final class TrackInfoLoader
{
interface OnLoadListener
{
    void onTrackInfoLoaded(TrackInfo trackInfo);

    // errorCode -1: the page is not in that form; -2: no page could be had (html null);
    // -3: the page says the stream is down.
    void onTrackInfoError(String html, int errorCode);
}

// -----------------------------------------------------------------

/**
 * Returns true once the listener has the track info, false once it has the error.
 */
static boolean load(String streamUrl, OnLoadListener listener)
{
    String html;
    try
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(streamUrl + (streamUrl.endsWith("/") ? "" : "/") + "7.html").openConnection();
        // Such servers give the page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream())
        {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                body.write(buffer, 0, count);
            }
            html = body.toString("UTF-8");
        }
        finally
        {
            connection.disconnect();
        }
    }
    catch (IOException e)
    {
        listener.onTrackInfoError(null, -2);
        return false;
    }

    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7 || !fields[1].trim().matches("\\d+"))
    {
        listener.onTrackInfoError(html, -1);
        return false;
    }
    if (Integer.parseInt(fields[1].trim()) == 0)
    {
        listener.onTrackInfoError(html, -3);
        return false;
    }
    listener.onTrackInfoLoaded(new TrackInfo(fields[6].trim()));
    return true;
}
}
