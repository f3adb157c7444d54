/*
 * Handles incoming cloud messages on the service's worker thread and turns each one into a single
 * system notification. onHandleIntent reads the message type: send-error and deleted types get
 * fixed texts, while ordinary messages read title, msg, url, is_forapp, app_id and minutes extras.
 * When is_forapp is "false", a notification is shown only if app_id is non-empty and that package
 * is not installed, and tapping it opens the store page for app_id; other values open
 * MainActivity. After handling, the wakeful intent is completed.
 */
package net.zalsano.pipphoto;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {
    /**
     * Every notify call uses this one id, so a new notification replaces the one still showing.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private static final String TAG = "test";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras shows nothing but still reaches the wakeful completion
        // below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Passing "true" routes these status notices to MainActivity rather than to a
                // store page.
                sendNotification("true", "No Title", "Send Error","","","");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("true", "No Title", "Deleted messages on server", "","","");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {


                String from = extras.getString("from");
                // Messages whose sender is "google.com/iid" are skipped without a notification.
                if (!"google.com/iid".equals(from)) {
                    String title = extras.getString("title");
                    String msg = extras.getString("msg");
                    String url = extras.getString("url");
                    String is_forapp = extras.getString("is_forapp");
                    String app_id = extras.getString("app_id");
                    String minutes = extras.getString("minutes");

                    // For "false", a blank app_id or an installed package means no notification;
                    // any other is_forapp value always notifies.
                    if(is_forapp.equals("false")){
                        if(!app_id.equals("")){
                            if(!Provider.isPackageInstalled(app_id, getApplicationContext()))
                                sendNotification(is_forapp, title, msg, url,app_id,minutes);
                        }
                    }
                    else{
                        sendNotification(is_forapp, title, msg, url,app_id,minutes);
                    }

                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        }
        // Placed after all branches so every message type, handled or not, completes the wakeful
        // start of this intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void sendNotification(String is_forapp, String title, String msg, String url, String app_id, String minutes) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent;

        if(is_forapp.equals("false")){
            notificationIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+app_id));
        }else{
            notificationIntent = new Intent(this, MainActivity.class);
        }

        // Request code 0 and no flags; the intent carries no extras, so reusing an earlier
        // matching PendingIntent changes nothing.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        int icon=R.mipmap.ic_launcher;

        // App-promotion notices get the heart icon; all others keep the launcher icon.
        if(is_forapp.equals("false"))
            icon=R.drawable.ic_heart;


        // A missing or non-numeric minutes value is caught and printed, and the notification below
        // is still built.
        if(minutes!=null)
        {
            try{
                int int_mins = Integer.parseInt(minutes);
                if(int_mins>0)
                {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, int_mins*1000);
                }

            }
            catch (NullPointerException e){
                e.printStackTrace();
            }
            catch (NumberFormatException e){
                e.printStackTrace();
            }
        }



        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setSound(soundUri)
                        .setContentTitle(title)
                        .setAutoCancel(true)
                        .setStyle( new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

}
