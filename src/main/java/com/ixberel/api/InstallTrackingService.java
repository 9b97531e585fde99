/*
 * Reports an install once: it reads the referrer stored by InstallTrackingReceiver, plus the game
 * id and client key from Utility.getClientInitialData. On a ThreadPool thread it skips the work if
 * the "isActionSent,installed" flag is already true. Otherwise it builds a JSON body with the
 * referrer, advertising id and tracking permission, and posts it to the game's addtrack/installed
 * path. Only a successful response sets the flag, so a failed attempt is repeated the next time
 * the service starts. Every outcome, including exceptions, stops the service.
 */
package com.ixberel.api;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieSyncManager;

import org.json.JSONObject;

public class InstallTrackingService extends Service {
    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("libpatisdk", "[PATI-INSTALLTRACKINGSERVICE] destroyed..");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Captured so the inner Runnable and HttpRequest callbacks can stop the service, since
        // this inside them refers to the anonymous object.
        final Context service = this;

        try {
            // get referrer from sharedPreferences
            final SharedPreferences pref = getSharedPreferences("PatiPublishSDKPref", Context.MODE_PRIVATE);
            // Null when the receiver never stored a referrer; the request is still sent, without
            // that field.
            final String referrer = pref.getString("Referrer", null);

            JSONObject jObj = Utility.getClientInitialData(this);
            final int gameid = jObj.getInt("gameid");
            // The client key is set class-wide on HttpRequest before the request below is created.
            HttpRequest.setClientKey(jObj.getString("clientkey"));

            Log.i("libpatisdk", String.format("[PATI-INSTALLTRACKINGSERVICE] gameid: %d", gameid));

            CookieSyncManager.createInstance(this);

            // The flag check, advertising-id lookup and request setup run on a pool thread, so
            // onStartCommand returns at once.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // check sending advertise information already performed.
                        if(pref.getBoolean("isActionSent,installed", false)) {
                            Log.i("libpatisdk", "[PATI-INSTALLTRACKINGSERVICE] already sent referrer");
                            Intent intent = new Intent(service, InstallTrackingService.class);
                            service.stopService(intent);
                            return;
                        }

                        JSONObject jsonObj = new JSONObject();

                        if(referrer == null || referrer.isEmpty()) {
                            Log.i("libpatisdk", "[PATI-INSTALLTRACKINGSERVICE] no referrer to send");
                        }
                        else {
                            jsonObj.put("referrer", referrer);
                        }

                        // attach advertising id
                        AdvertisingIdClient.Info adInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(service);

                        // putOpt leaves a key out when its value is null, so a null id adds no
                        // "adidgoogle" field.
                        jsonObj.putOpt("adidgoogle", adInfo.getId());
                        jsonObj.putOpt("adtrackable", !adInfo.isLimitAdTrackingEnabled());

                        Log.i("libpatisdk", "[PATI-INSTALLTRACKINGSERVICE] HttpRequest: " + jsonObj.toString());

                        // For example, gameid 42 gives the path "/c/42/addtrack/installed"; the
                        // request runs as a separate pool task and reports through onSuccess or
                        // onFailure.
                        ThreadPool.execute(new HttpRequest(String.format("/c/%d/addtrack/installed", gameid), true, jsonObj, true) {
                            @Override
                            public void onSuccess(JSONObject jobj) {
                                Log.i("libpatisdk", "[PATI-INSTALLTRACKINGSERVICE] add track log succeed");
                                Log.i("libpatisdk", "[PATI-INSTALLTRACKINGSERVICE] saved sented action,installed");
                                // The flag is committed before stopping, so any later start of the
                                // service returns early at the check above.
                                pref.edit().putBoolean("isActionSent,installed", true).commit();

                                // The job has completed, stop the service.
                                Intent intent = new Intent(service, InstallTrackingService.class);
                                service.stopService(intent);
                            }
                            @Override
                            public void onFailure(int code, String msg, JSONObject jobj) {
                                Log.w("libpatisdk", String.format("[PATI-INSTALLTRACKINGSERVICE] error on register adinfo. code:%d msg:%s info:%s", code, msg, jobj));
                                // The sent flag is left unset here, so a later start sends the
                                // install record again.
                                pref.edit().remove("LastAdInfoSent").remove("LastAdTrackEnable").remove("LastAdid").commit();
                                Intent intent = new Intent(service, InstallTrackingService.class);
                                service.stopService(intent);
                            }
                        });
                    }
                    catch (Throwable e) {
                        Log.e("libpatisdk", "Failed to send referrer to server: " + e.getMessage());
                        Intent intent = new Intent(service, InstallTrackingService.class);
                        service.stopService(intent);
                    }
                }
            });
        }
        catch (Throwable e) {
            Log.e("libpatisdk", "Failed to send referrer to server: " + e.getMessage());
            Intent i = new Intent(this, InstallTrackingService.class);
            stopService(i);
        }
        // START_STICKY asks the system to restart the service if it is killed; the restart can
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }
}
