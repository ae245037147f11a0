/*
 * Builds a Google Static Maps request for a recorded track and sends it asynchronously through one
 * shared OkHttp client. requestStaticMap assembles the URL by hand: a fixed image size and path
 * style, the caller's encoded path string, and markers for the track's first, last and in-between
 * points, then enqueues the call so the caller's Callback receives the result. buildUrlByParams is
 * a separate query-string helper that requestStaticMap does not call.
 */
package com.solvador.map.util.net;

import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.util.FormatUtil;
import com.solvador.map.util.Logger;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class GoogleClient {
    private static final String TAG = "GoogleClient";

    /**
     * Every request from requestStaticMap goes through this one instance, so these 30-second
     * connect, read and write timeouts apply to each of them.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private static final String GOOGLE_HOST = "http://www.google.com";
    private static final String GOOGLE_MAPS_API = GOOGLE_HOST + "/maps/api/staticmap";

    /**
     * Appends each key as "key=encodedValue&", so {size: 640x280} on base u gives
     * "u?size=640x280&". HashMap order decides parameter order, and keys are not encoded. A null
     * value throws inside the try after "key=" is appended, and the loop moves on to the next key.
     */
    static String buildUrlByParams(String urlstring, HashMap<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        builder.append(urlstring);
        if (params != null) {
            Iterator<String> iterator = params.keySet().iterator();
            // '?' is added only when there is at least one key, so null or empty params return the
            // base URL unchanged.
            if (iterator.hasNext())
                builder.append("?");
            while (iterator.hasNext())
                try {
                    String key = iterator.next();
                    Object value = params.get(key);
                    builder.append(key).append("=").append(URLEncoder.encode(value.toString(), "utf-8")).append(
                            "&");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return builder.toString();
    }

    public static void requestStaticMap(String encodeString, List<LatLng> track, Callback callback) {
        String encodeStr = FormatUtil.getJavaEncodingString(encodeString);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(GOOGLE_MAPS_API);
        stringBuilder.append("?");
        stringBuilder.append("size=640x280");
        // Already percent-encoded path style ("%3a" is ':' and "%7C" is '|'): line weight 5,
        // colour 0xe51c23aa, then the encoded polyline appended next.
        stringBuilder.append("&path=weight%3a5%7Ccolor%3a0xe51c23aa%7Cenc%3a");
        stringBuilder.append(encodeStr);
        StringBuilder markers = new StringBuilder();
        // Markers are added only for a non-empty track; with a single point the start and end
        // icons land on the same coordinate.
        if (track != null && track.size() > 0){
            LatLng first = track.get(0);
            LatLng end = track.get(track.size() - 1);
            // Locale.ENGLISH keeps '.' as the decimal separator on any device locale; %f prints
            // six decimals, so 48.8566 becomes 48.856600.
            markers.append(String.format(Locale.ENGLISH, "&markers=icon:http://static.markers.example/start-1x.png|%f,%f&markers=icon:http://static.markers.example/end-1x.png|%f,%f",
                    first.latitude, first.longitude, end.latitude, end.longitude));
            if (track.size()>2) {
                // Indices 1 to size-2 get the point icon, so a 5-point track adds 3 of them and a
                // 2-point track adds none.
                for (int i = 1; i < track.size() - 1; i++) {
                    LatLng point = track.get(i);
                    markers.append(String.format(Locale.ENGLISH, "&markers=icon:http://static.markers.example/point-1x.png|%f,%f", point.latitude, point.longitude));
                }
            }
        }
        String markerString = FormatUtil.getJavaEncodingString(markers.toString());
        String urlString = stringBuilder.append(markerString).toString();
        Request request = new Request.Builder().url(urlString).build();
        Logger.d(TAG, "request : " + request.toString());
        // enqueue returns at once; OkHttp calls the callback on its own background thread.
        client.newCall(request).enqueue(callback);
    }
}
