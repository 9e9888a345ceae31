/*
 * Receives a scheduled broadcast and, when the app is not in the foreground, posts a notification
 * built from the intent's id, title, label and name extras. onReceive first asks isAppForeground
 * and returns without posting if this app's process is the foreground one. Otherwise it builds a
 * notification whose tap opens MainActivity, shows the label both as the short text and as the
 * expanded big text, and posts it.
 */
package com.belvovo.frgem.LocalNoti;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v7.app.NotificationCompat;

import com.belvovo.frgem.MainActivity;

import java.util.List;

public class LocalNotification extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		if (isAppForeground(context))
			return;

		Resources r = context.getResources();
		// The icon is looked up by name at run time, and getIdentifier returns 0 if the package
		// has no drawable named ic_noti.
		int drawableResIcon = r.getIdentifier("ic_noti", "drawable", context.getPackageName());

		Intent new_intent = new Intent(context, MainActivity.class);

		// The id extra (0 when absent) is the request code, so each id gets its own PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes one that already exists for that id.
		PendingIntent contentIntent = PendingIntent.getActivity(context, intent.getIntExtra("id", 0), new_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("label"))
                .setTicker(intent.getStringExtra("name"))
                .setSmallIcon(drawableResIcon)
                .setColor(0xFF6599B0)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle()
                        .bigText(intent.getStringExtra("label")))
                .setDefaults(NotificationCompat.DEFAULT_ALL);

		// Category, high priority and public lock-screen visibility are only set on Lollipop and
		// later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_HIGH).setVisibility(Notification.VISIBILITY_PUBLIC);
		}

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed notification id 0 means each new notification replaces the one currently shown
        // instead of stacking beside it.
        nm.notify(0, builder.build());
	}

	/**
	 * Only the first process with foreground importance is compared with the package name. If
	 * another foreground process is listed before this app's process, the result is false, and
	 * with no foreground process it is also false.
	 */
	private boolean isAppForeground(Context context) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

		for (int i = 0; i < runningProcesses.size(); i++) {

			if (runningProcesses.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				continue;
			}

			return runningProcesses.get(i).processName.equals(context.getPackageName());
		}

		return false;
	}
}
