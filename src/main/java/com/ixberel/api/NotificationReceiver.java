/*
 * Handles incoming push broadcasts: a registration_id extra is taken as the push token, stored
 * statically and reported to Pati, while any other broadcast becomes a status-bar notification.
 * For a message, every string extra is copied into a JSON object, extended with a random id and
 * the app icon, and attached to the app's launch intent as notificationContent for the launched
 * activity to read. The screen is briefly woken if it is off.
 */
package com.ixberel.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
		/**
		 * Static so getPushToken works without a receiver instance; null until the first
		 * registration broadcast, and each later one overwrites it.
		 */
		private static String _pushToken = null;

	    public static final String kBroadCastMessage = "com.ixberel.api.BroadCastMessage";

	    public static String getPushToken(){
	    	return _pushToken;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {

	    	//getExtras
	    	Bundle bundle = intent.getExtras();
	    	if(bundle != null)
	    	{
	    		Set<String> setExtraKey = bundle.keySet();

	    		if(setExtraKey != null)
	    		{
	    			// Registration broadcasts never produce a notification.
	    			if(setExtraKey.contains("registration_id")){
	    				_pushToken = bundle.getString("registration_id");
	    				// When Pati has no instance, only the static field is updated.
	    				if(Pati.getInstance() != null){
	    					Pati.getInstance().addPushToken();
	    				}
	    			}
	    			else{

	    				JSONObject jObj = new JSONObject();
	    				for(String strKey : setExtraKey)
	    				{
	    					// getString yields null for extras that are not strings, so those are
	    					// left out of the JSON.
	    					String strVal = bundle.getString(strKey);
	    					if(strVal == null)
	    						continue;

	    					try {
								// A JSONException only drops that one key.
								jObj.put(strKey, strVal);
							} catch (JSONException e) {
							}
	    				}

	    				String title = null;
	    				String msg = null;

	    				// A random value in [0, Integer.MAX_VALUE) serves as both notification id
	    				// and PendingIntent request code, so a new notification usually does not
	    				// replace an earlier one.
	    				int notificationID = (int)(Math.random() * Integer.MAX_VALUE);

	    				// Stays 0 if the icon lookup fails, and 0 is then used as the notification
	    				// icon.
	    				int resourceId = 0;
	    				try {
	    					// optString returns "" for a missing key, so title and msg are empty
	    					// rather than null.
	    					title = jObj.optString("title");
							msg = jObj.optString("msg");
		    				jObj.put("id", notificationID);
		    				PackageManager pkm = context.getPackageManager();
		    				ApplicationInfo ai = pkm.getApplicationInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		    				resourceId = ai.icon;
		    				jObj.put("icon", resourceId);
						} catch (Exception e) {
							String error = "";
							if(e.getMessage() != null){
								error = e.getMessage();
							}
						    Log.e("libpatisdk","error occured on generate notification info :" + error);
						}
 						NotificationManager notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						String packageNM = context.getApplicationContext().getPackageName();
						Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(packageNM);
						// With SINGLE_TOP, an activity already on top gets the intent through
						// onNewIntent instead of a new instance.
						startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startIntent.putExtra("notificationContent",jObj.toString());

						// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same
						// request code before creating this one.
						PendingIntent pIntent = PendingIntent.getActivity(context, notificationID, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						Notification notification = new Notification();

						notification.icon = resourceId;
    			        // Auto-cancel removes the notification once the user taps it.
    			        notification.flags = Notification.FLAG_AUTO_CANCEL;
    			        notification.when = System.currentTimeMillis();
    			        notification.tickerText = msg;

						notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						// Alternating off/on durations in milliseconds, starting with no delay.
						notification.vibrate = new long[] { 0, 150L, 150L, 150L,150L,400L};

						notification.setLatestEventInfo(context, title, msg, pIntent);

						notificationService.notify(notificationID, notification);

		                // The wake lock is taken only when the screen is off, and the 10000 ms
		                // timeout releases it on its own after ten seconds.
		                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		                if(!pm.isScreenOn()) {
		                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getSimpleName());
		                    wl.acquire(10000);
		                }
	    				Log.i("libpatisdk","received");
	    			}
	    		}
	    	}

	    }

}
