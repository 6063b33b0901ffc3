/*
 * Runs a long-lived foreground service that holds a partial wake lock and starts an AndServer web
 * server on a port taken from saved preferences. It also feeds a queue of print jobs to a
 * Bluetooth printer through Printooth. Jobs enter through the static print method, each job being
 * one list of Printable items. processPrintQueue sends only the head job, and a flag keeps a
 * second job from starting until a printer callback reports success, failure or a message. The
 * head job is removed only on success, so after a failure setPrinter re-selects the saved printer
 * and the same job is retried. The queue and the flag are static, shared with every caller of
 * print.
 */
package demo.javaprint;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mazenrashed.printooth.Printooth;
import com.mazenrashed.printooth.data.printable.Printable;
import com.mazenrashed.printooth.utilities.PrintingCallback;
import com.yanzhenjie.andserver.AndServer;
import com.yanzhenjie.andserver.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TrackerService extends Service {

    private final String TAG = "dev:TrackerService";
    /**
     * Returned to bound clients; TrackerBinder hands back this service instance, so a client can
     * call methods such as stop().
     */
    private final IBinder binder = new TrackerBinder();
    public static PrintController serverMappings;
    /**
     * Each entry is one print job; index 0 is the job being sent, and it is removed only when the
     * printer reports success.
     */
    static List<ArrayList<Printable>> printQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * True from the moment a job is scheduled until a printer callback or the no-printer branch
     * clears it; volatile so a write from one thread is seen by the others.
     */
    static volatile boolean isPrintQueueBeingProcessed = false;
    Server server;
    /**
     * Set by connectingWithPrinter and cleared by every other callback; while it is set,
     * setPrinter leaves the current printer alone.
     */
    private boolean isPrinterConnecting = false;
    final String CHANNEL_ID = "A_CHANNEL_ID";

    private ConnectivityManager connectivityManager;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Binding");
        return binder;
    }

    public class TrackerBinder extends Binder {
        TrackerService getTrackerService() {
            return TrackerService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Unbinding");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "On Create");
        setWakeLock();
        // Called before any server setup so the service is already in the foreground, as
        // startForegroundService requires.
        startForeground(NOTIFICATION_ID, getForegroundNotification());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String PORT_MULTIPLIER = "portMultiplier";
        String PORT_AVAILABLE = "portAvailable";


        // Defaults to 0 when nothing has been saved.
        int portMultiplier = prefs.getInt(PORT_MULTIPLIER, 0);
        prefs.getBoolean(PORT_AVAILABLE, false);

        try {


            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Ports step by 10: multiplier 0 gives 8080, and multiplier 3 gives 8110.
            int port = 8080 + 10 * portMultiplier;


            // The listener only mirrors server state into the notification; onStarted reads the
            // port back from the built server.
            server = AndServer.webServer(getApplicationContext())
                    .port(port)
                    .timeout(100, TimeUnit.SECONDS)
                    .listener(new Server.ServerListener() {
                        @Override
                        public void onStarted() {
                            PrintController.updateNotification("Listening on port : " + server.getPort(), "");
                        }

                        @Override
                        public void onStopped() {
                            PrintController.updateNotification("Server has stopped listening", "");
                        }

                        @Override
                        public void onException(Exception e) {
                            PrintController.updateNotification(e.toString(), "");
                        }
                    })
                    .build();


            // Assigned before startup so both are in place by the time the server is running.
            serverMappings = new PrintController();
            PrintController.currentContext = getApplicationContext();

            server.startup();
            // Printer setup and the first queue pass happen only if startup did not throw.
            setPrinter();


            Log.i(TAG, "PORT : " + server.isRunning());


            SharedPreferences.Editor editor = prefs.edit();

            // Recorded only after startup succeeded; an IllegalStateException skips this and
            // leaves the stored value as it was.
            editor.putBoolean(PORT_AVAILABLE, true);
            editor.commit();


        } catch (java.lang.IllegalStateException e) {
            // Only IllegalStateException is caught; when it is, printer setup is skipped and the
            // service stays in the foreground.
            Log.i(TAG, "Uh, oh");
            Log.e(TAG, e.getMessage());

        }
    }

    /**
     * Lets a bound client shut the web server down without stopping the service; onDestroy also
     * shuts it down.
     */
    void stop() {
        server.shutdown();
    }


    private void setPrinter() {
        // Avoids replacing the printer while a connection attempt is under way.
        if (isPrinterConnecting) {
            Log.i(TAG, "Printer is connecting; not changing");
            return;
        }
        // Both values come from the private "dat" preferences and default to an empty string when
        // never saved.
        String name = getSharedPreferences("dat", MODE_PRIVATE).getString("printer_name", "");
        String address = getSharedPreferences("dat", MODE_PRIVATE).getString("printer_address", "");
        Log.i(TAG, name + " : : : : " + address);


        // The current printer is dropped before the saved one is set, so each call re-selects from
        // preferences even if nothing changed.
        Printooth.INSTANCE.removeCurrentPrinter();
        Printooth.INSTANCE.setPrinter(name, address);
        // When this runs on the main thread, as from onCreate, the print posted here cannot run
        // until this method returns, so the callback below is installed first.
        processPrintQueue();

        try {
            Printooth.INSTANCE.printer().setPrintingCallback(new PrintingCallback() {
                @Override
                public void connectingWithPrinter() {
                    MainActivity.log("Printer : Connecting");
                    isPrinterConnecting = true;
                }

                @Override
                public void printingOrderSentSuccessfully() {
                    MainActivity.log("Printer : Command Sent Successfully");
                    // The head is the job that was just sent, so it is dropped; the emptiness
                    // check guards against a queue that onDestroy has already cleared.
                    if (!printQueue.isEmpty()) {
                        printQueue.remove(0);
                    }
                    isPrinterConnecting = false;
                    isPrintQueueBeingProcessed = false;
                    // The flag was cleared just above, so this call can start the next job.
                    processPrintQueue();

                }

                @Override
                public void connectionFailed(String s) {
                    MainActivity.log("Printer : Connection Failed -> \n" + s);
                    isPrinterConnecting = false;
                    isPrintQueueBeingProcessed = false;
                    // Re-selecting the printer also re-runs processPrintQueue, which retries the
                    // same head job.
                    setPrinter();
                }

                @Override
                public void onError(String s) {
                    MainActivity.log("Printer : Error ->\n " + s);
                    isPrinterConnecting = false;
                    isPrintQueueBeingProcessed = false;

                    setPrinter();
                }

                @Override
                public void onMessage(String s) {
                    MainActivity.log("Printer : Message ->\n " + s);
                    isPrinterConnecting = false;
                    // Unlike the failure callbacks, this one does not restart the queue; the head
                    // job waits for the next print or setPrinter call.
                    isPrintQueueBeingProcessed = false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            log("SIGH ********** ***** * ** * * * ** * * * ** *");
            MainActivity.log("UH, OH");
        }
        log("****** Current printer ******\n " + name + "\n" + address);
    }


    /**
     * Appends the job, then triggers processing; it is synchronized on the class together with
     * processPrintQueue, so enqueueing and the flag check do not interleave.
     */
    static synchronized void print(ArrayList<Printable> printables) {
        printQueue.add(printables);
        processPrintQueue();
    }


    static synchronized void processPrintQueue() {
        MainActivity.log("Print Queue Size : " + printQueue.size());
        if (isPrintQueueBeingProcessed) {
            MainActivity.log("Print Queue : Processing");
            return;
        }
        // Set before the size check and cleared again when the queue is empty, so the flag means a
        // job is scheduled or in flight.
        isPrintQueueBeingProcessed = true;
        if (printQueue.size() == 0) {
            isPrintQueueBeingProcessed = false;
            return;
        }
        // The job goes out one second later on the main thread; the queue is checked again there
        // because onDestroy may have cleared it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (printQueue.isEmpty()) {
                    return;
                }
                if (Printooth.INSTANCE.hasPairedPrinter()) {
                    // The head is printed but not removed; removal waits for
                    // printingOrderSentSuccessfully.
                    Printooth.INSTANCE.printer().print(printQueue.get(0));

                } else {
                    MainActivity.log("No paired printer");
                    PrintController.updateNotification("", "Printer not paired");
                    // The job stays queued; clearing the flag lets a later print or setPrinter
                    // call try it again.
                    isPrintQueueBeingProcessed = false;
                }
            }
        }, 1000L);
    }


    private void log(String log) {
        Log.i(TAG, log);
        MainActivity.log(log);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "OnStartCommand");

        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // deliver the last intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroying");
        // The queue and the flag are static and outlive this instance, so they are reset here, and
        // pending jobs are discarded.
        printQueue.clear();
        isPrintQueueBeingProcessed = false;

        isPrinterConnecting = false;
        server.shutdown();
        stopForeground(true);
        releaseWakeLock();
        // Sent after teardown with an app-defined action; any receiver registered for that action
        // is notified.
        Intent broadcastIntent = new Intent("spark.fizz");

        sendBroadcast(broadcastIntent);

        super.onDestroy();
    }


    private static final int NOTIFICATION_ID = 4444;

    protected Notification getForegroundNotification() {

        String CHANNEL_ONE_NAME = "Channel One";
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notifications need a channel from Android 8 onward; creating one again with the same ID
        // leaves the existing channel in place.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.MAGENTA);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity with CLEAR_TOP; FLAG_UPDATE_CURRENT reuses
        // request code 0 and refreshes the intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Ongoing, so the user cannot swipe it away while the service runs.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)

                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setContentText("Service running")
                .setSmallIcon(R.drawable.ic_stat_name);
        return mBuilder.build();
    }



    /////Wake Lock

    private PowerManager.WakeLock wakeLock = null;

    /**
     * A partial wake lock keeps the CPU running with the screen off; it is acquired with no
     * timeout and held until releaseWakeLock runs in onDestroy.
     */
    private void setWakeLock() {
        Log.i(TAG, "Acquiring PartialWakeLock");
        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dev:TrackerService");
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        // Releasing a lock that is not held throws, so the isHeld check avoids that case.
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i(TAG, "Releasing WakeLock");
            wakeLock.release();
            Log.i(TAG, "Released WakeLock");

        }
    }


}
