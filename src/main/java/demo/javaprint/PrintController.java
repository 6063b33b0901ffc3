/*
 * Turns an HTTP POST body into raw printer bytes and hands them to the print service, and keeps
 * the status notification current. push reads the JSON field "p", parses its text as an array of
 * integers, converts each to a byte and wraps them all in one RawPrintable for TrackerService. Any
 * exception inside that parsing and dispatch sets status 400 and the text "Failed."; either way
 * CORS headers are added. updateNotification shares two static status strings across calls and
 * needs currentContext assigned first.
 */
package demo.javaprint;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mazenrashed.printooth.data.printable.Printable;
import com.mazenrashed.printooth.data.printable.RawPrintable;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.RequestBody;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrintController {


    static String serverStatus = "";
    static String bluetoothPrinterStatus = "";
    static final String CHANNEL_ID = "A_CHANNEL_ID";
    private static final int NOTIFICATION_ID = 4444;
    static Context currentContext;


    String push(RequestBody requestBody, String printer, HttpResponse response) throws IOException {
        String body = requestBody.string();
        String result = "Successful.";

        try {
            Log.i("DEVa", new JSONObject(body).toString());

            // The value of "p" is parsed as JSON array text, so a body like {"p":"[27,64]"} yields
            // two bytes.
            String jsonData = new JSONObject(body).getString("p");

            JSONArray msgArr = new JSONArray(jsonData);
            byte[] bytes = new byte[msgArr.length()];
            for (int i = 0; i < msgArr.length(); i++) {
                // The cast throws for non-integer elements such as 1.5, which lands in the catch;
                // byteValue keeps only the low 8 bits, so 300 becomes 44.
                bytes[i] = ((Integer) msgArr.get(i)).byteValue();
            }

            ArrayList<Printable> printables = new ArrayList<>();
            printables.add(new RawPrintable.Builder(bytes).build());

            // Looper.prepare throws if the thread already has a Looper, so it is only called when
            // none exists.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            print(printables);

        } catch (Exception e) {
            Log.e("DEV", e.toString());
            response.setStatus(HttpResponse.SC_BAD_REQUEST);
            result = "Failed.";
        }

        // These headers are set on success and failure alike, so browser pages from any origin can
        // read the result.
        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Methods", "GET,HEAD,PATCH,PUT,POST,DELETE");
        response.setHeader("Access-Control-Allow-Headers", "Content-Type");

        return result;
    }


    public void print(ArrayList<Printable> printables) {
        MainActivity.log("Server : Received Commands");
        TrackerService.print(printables);
    }


    /**
     * An empty server status means the call updates only the printer status; otherwise only the
     * server status changes and the printer argument is ignored, e.g. ("", "Connected") sets just
     * the title.
     */
    public static void updateNotification(String serverStatus_, String bluetoothPrinterStatus_) {
        if (serverStatus_.isEmpty()) {
            bluetoothPrinterStatus = bluetoothPrinterStatus_;
        } else {
            serverStatus = serverStatus_;
        }

        NotificationManager mNotificationManager = (NotificationManager) currentContext.getSystemService
                (Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(currentContext, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_MUTABLE states mutability explicitly, which newer Android versions require when
        // creating a PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(currentContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(currentContext, CHANNEL_ID)
                .setOngoing(true)
                .setContentTitle(bluetoothPrinterStatus)
                .setContentText(serverStatus)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_name);

        // The fixed ID makes each call replace the same ongoing notification instead of adding a
        // new one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }


}
