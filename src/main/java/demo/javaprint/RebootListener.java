/*
 * On any broadcast delivered to it, whatever its action, builds an explicit intent for
 * TrackerService and starts it as a foreground service. The intent's action and extras are never
 * inspected.
 */
package demo.javaprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

// Restarts the foreground TrackerService when a broadcast is received
public class RebootListener extends BroadcastReceiver {

    private final String TAG = "dev Reboot Listener";


    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "REBOOTED  or Service Destroyed");
        Intent servIntent = new Intent(context, TrackerService.class);
        Log.i(TAG, "Starting service");

        // startForegroundService requires the started service to call startForeground promptly,
        // which TrackerService does at the top of onCreate.
        ContextCompat.startForegroundService(context, servIntent);
    }
}
