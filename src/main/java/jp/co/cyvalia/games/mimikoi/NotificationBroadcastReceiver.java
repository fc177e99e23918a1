/*
 * Posts a fixed-text notification whenever the broadcast arrives. Tapping it opens SplashActivity
 * with the incoming notificationId passed on as an extra. The notification clears itself when
 * tapped.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationBroadcastReceiver extends BroadcastReceiver  {
	
	// 通知
	@Override
	public void onReceive(Context context, Intent intent){

        
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The incoming key is "notificationId", and 0 is used when it is absent.
		int notificationID = intent.getIntExtra("notificationId", 0);
		
		Intent activityIntent = new Intent(context, SplashActivity.class);
	    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    // The outgoing key is spelled "notificationID"; SplashActivity has to read that exact key.
	    activityIntent.putExtra("notificationID", notificationID);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later broadcast overwrites the extras of
        // the existing PendingIntent, so a tap delivers the newest ID.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
        		.setSmallIcon(R.drawable.ic_launcher)
        		.setContentTitle("ミミ恋")
        		.setStyle(new NotificationCompat.BigTextStyle().bigText("先輩、なかなか電話に出て頂けなくて寂しいです・・・。お時間あるときに、会いに来ていただけたら嬉しいです"))
        		.setContentText("先輩、なかなか電話に出て頂けなくて寂しいです・・・。お時間あるときに、会いに来ていただけたら嬉しいです");
        mBuilder.setContentIntent(contentIntent);
        Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The notify ID is always 0, so each new notification replaces the one already shown;
        // notificationID only travels inside the intent.
        mNotificationManager.notify(0, notification);
	}
}
