/*
 * Posts and clears status bar notifications about map downloads on one channel.
 * notifyDownloadFailed builds a tap intent that opens OfflineMapActivity with the failed country
 * and posts it under a fixed id, so a later failure replaces the earlier one.
 * cancelDownloadSuggest removes whatever is posted under the suggestion id. Both methods get the
 * NotificationManager from getManager, which creates the channel first on Android 8.0 and later,
 * so callers need no set-up call.
 */
package com.solvador.map.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.downloader.OfflineMapActivity;

/**
 * Status bar notifications about map downloads.
 */
public class Notifier {

    /**
     * Channel of every notification here; on API 26 and later, a notification posted to a channel
     * that does not exist is not shown.
     */
    private static final String CHANNEL_DOWNLOADS = "map_downloads";
    /**
     * Fixed ids: posting again under one id replaces the notification shown there instead of
     * adding another.
     */
    private static final int ID_DOWNLOAD_FAILED = 1;
    private static final int ID_DOWNLOAD_SUGGEST = 2;

    /**
     * Tells the user the map of countryId could not be downloaded; a tap opens the offline maps
     * screen with that country (OfflineMapActivity.EXTRA_COUNTRY).
     */
    public static void notifyDownloadFailed(String countryId, String name) {
        Context context = App.get();
        Intent intent = new Intent(context, OfflineMapActivity.class)
                .putExtra(OfflineMapActivity.EXTRA_COUNTRY, countryId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 always matches the same pending intent, so FLAG_UPDATE_CURRENT puts the
        // newest country extra into it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23 and must be set from Android 12 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_DOWNLOADS)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.offline_dialog_failed))
                .setContentText(context.getString(R.string.notifier_download_failed_text, name))
                .setContentIntent(pi)
                .setAutoCancel(true);
        getManager().notify(ID_DOWNLOAD_FAILED, builder.build());
    }

    /**
     * Removes a pending download suggestion, if one is shown.
     */
    public static void cancelDownloadSuggest() {
        getManager().cancel(ID_DOWNLOAD_SUGGEST);
    }

    private static NotificationManager getManager() {
        Context context = App.get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel only when it is missing, so later calls reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_DOWNLOADS) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_DOWNLOADS,
                    context.getString(R.string.notifier_channel_downloads), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return nm;
    }
}
