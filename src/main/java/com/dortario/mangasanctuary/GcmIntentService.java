/*
 * Turns an incoming push message into a system notification. The service takes the message text
 * from the intent extra keyed by Activity_Main.EXTRA_MESSAGE and checks the user's "notif"
 * preference. If that allows it, the service posts a notification that shows the text, plays the
 * default notification sound and opens Activity_Main when tapped.
 */
package com.dortario.mangasanctuary;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dortario.mangasanctuary.data.Settings;

import org.json.JSONException;

public class GcmIntentService extends IntentService {

    /**
     * Every notification is posted under this one id, so a new message replaces the one still
     * shown instead of appearing beside it.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            sendNotification(intent.getStringExtra(Activity_Main.EXTRA_MESSAGE));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void sendNotification(String msg) throws JSONException {

    	// The preference defaults to true, so notifications are shown until the user turns them
    	// off.
    	if(!Settings.getPref(getApplicationContext()).getBoolean("notif", true)) return;
    	
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, Activity_Main.class), 0);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.ic_stat_notif)
        		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
        		.setContentTitle("Sanctuary")
        		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
        		.setContentText(msg)
        		.setSound(alarmSound)
        		.setTicker(msg)
        		.setAutoCancel(true);
                // Auto-cancel together with this intent dismisses the notification once the user
                // taps it to open the main screen.
                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
