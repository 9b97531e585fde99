/*
 * Handles a broadcast that carries a "referrer" extra and saves that value to the private
 * preferences file read by InstallTrackingService, then starts that service to report it. It then
 * passes the same intent to every receiver class named in its own manifest meta-data, so the
 * broadcast also reaches them.
 */
package com.ixberel.api;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class InstallTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // With no extras the stored value is an empty string; when extras exist without the key it
        // is null, and putString with null removes the entry.
        String referrer = (extras != null) ? extras.getString("referrer") : "";

        Log.i("libpatisdk", "[PATI] referrer : " + referrer);

        SharedPreferences pref = context.getSharedPreferences("PatiPublishSDKPref", Context.MODE_PRIVATE);
        // commit writes synchronously, so the referrer is already stored when the service below
        // reads it.
        pref.edit().putString("Referrer", referrer).commit();

        // Post to server
        context.startService(new Intent(context, InstallTrackingService.class));

        // forward intent to other receiver
        try {
            ActivityInfo actInfo = context.getPackageManager().getReceiverInfo(
                    new ComponentName(context, getClass().getName()),
                    PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; the resulting NullPointerException
            // falls to the outer catch and nothing is forwarded.
            Bundle actBundle = actInfo.metaData;
            for(String key : actBundle.keySet()) {
                String receiverName = actBundle.getString(key);
                try {
                    // Each named class needs a public no-argument constructor; a failure is caught
                    // per receiver so the remaining ones still run.
                    BroadcastReceiver forwardReceiver = (BroadcastReceiver)Class.forName(receiverName).newInstance();
                    forwardReceiver.onReceive(context, intent);
                }
                catch (Throwable e) {
                    Log.e("libpatisdk", "Failed to forward to " + receiverName + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("libpatisdk", "Failed to load meta-data: " + e.getMessage());
        }
    }
}
