package demo.javaprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private BluetoothDevice printer;
    private InputStream printed;
    private MainActivity screen;

    @Before
    public void bond() throws IOException {
        printer = AppHost.bondPrinter();
        printed = shadowOf(printer.createRfcommSocketToServiceRecord(AppHost.SPP)).getOutputStreamSink();
    }

    @After
    public void stopApp() throws Exception {
        if (AppHost.service != null) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle(); // the server's onStarted, before it is shut
            AppHost.service.destroy();
            AppHost.service = null;
        }
        for (int i = 0; i < 100 && listening(); i++) {
            Thread.sleep(50);
        }
    }

    private void start() {
        screen = AppHost.launch().get();
        until(() -> notificationText().equals("Listening on port : 8080"));
    }

    private void choosePrinter() {
        app.getSharedPreferences("dat", Context.MODE_PRIVATE).edit().putString("printer_name", "Printer")
                .putString("printer_address", printer.getAddress()).commit();
    }

    @Test
    public void openingTheScreenStartsTheServiceAndTheServer() {
        screen = AppHost.launch().get();
        assertEquals(TrackerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        AppHost.step();
        Notification foreground = shadowOf(AppHost.service.get()).getLastForegroundNotification();
        assertEquals("Service running", foreground.extras.getString(Notification.EXTRA_TEXT));
        until(() -> notificationText().equals("Listening on port : 8080"));
        assertTrue(listening());
    }

    @Test
    public void postedJobsReachThePrinterWholeAndInOrder() throws Exception {
        choosePrinter();
        start();
        HttpURLConnection first = post("{\"p\":\"[27,64,72,105]\"}");
        assertEquals("*", first.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("Successful.", body(first));
        assertEquals("Successful.", body(post("{\"p\":\"[1,2,255]\"}")));
        byte[] bytes = new byte[7];
        until(() -> available() >= 7);
        assertEquals(7, printed.read(bytes));
        assertArrayEquals(new byte[]{27, 64, 72, 105, 1, 2, -1}, bytes);
        until(() -> TrackerService.printQueue.isEmpty());
    }

    @Test
    public void aBodyThatIsNotTheJobIsRefusedAndNothingIsPrinted() throws Exception {
        choosePrinter();
        start();
        assertEquals(400, post("[27,64]").getResponseCode());
        for (int i = 0; i < 30; i++) {
            AppHost.step();
        }
        assertEquals(0, available());
        assertTrue(TrackerService.printQueue.isEmpty());
    }

    @Test
    public void withNoPrinterSavedTheNotificationSaysNotPaired() throws Exception {
        start();
        body(post("{\"p\":\"[27,64]\"}"));
        until(() -> "Printer not paired".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
    }

    @Test
    public void aFailedConnectionIsLoggedAndThePrinterSetAgain() throws Exception {
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(AppHost.SPP);
        shadowOf(socket).setConnectException(new IOException("refused")); // thrown by connect() once closed
        socket.close();
        choosePrinter();
        start();
        body(post("{\"p\":\"[27,64]\"}"));
        until(() -> screenLog().contains("Printer : Connection Failed -> \nrefused"));
        String log = screenLog();
        assertTrue(log.indexOf("Current printer", log.indexOf("Connection Failed")) > 0);
    }

    @Test
    public void tappingABondedPrinterSavesItAndRestartsTheService() {
        start();
        TrackerService first = AppHost.service.get();
        assertTrue(AppHost.tap(screen.getWindow().getDecorView(), "Printer"));
        assertEquals(printer.getAddress(), app.getSharedPreferences("dat", Context.MODE_PRIVATE).getString("printer_address", ""));
        assertEquals("Printer", app.getSharedPreferences("dat", Context.MODE_PRIVATE).getString("printer_name", ""));
        until(() -> AppHost.service != null && AppHost.service.get() != first && AppHost.service.get().server.isRunning());
        assertTrue(screenLog().contains("Current printer ******\n Printer\n" + printer.getAddress()));
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> notificationText().equals("Listening on port : 8080"));
    }

    @Test
    public void theStopButtonShutsTheServer() {
        start();
        assertTrue(AppHost.tap(screen.getWindow().getDecorView(), "Stop"));
        until(() -> notificationText().equals("Server has stopped listening"));
        assertFalse(listening());
    }

    @Test
    public void loggedLinesShowOnTheScreenFromAnyThread() throws Exception {
        start();
        MainActivity.log("from the main thread");
        Thread worker = new Thread(() -> MainActivity.log("from a worker"));
        worker.start();
        worker.join();
        until(() -> screenLog().contains("from the main thread\n") && screenLog().contains("from a worker\n"));
    }

    private String screenLog() {
        return ((TextView) screen.findViewById(R.id.log)).getText().toString();
    }

    private Notification notification() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4444);
        return notification != null ? notification : new Notification();
    }

    private String notificationText() {
        return String.valueOf(notification().extras.getString(Notification.EXTRA_TEXT));
    }

    private int available() {
        try {
            return printed.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static HttpURLConnection post(String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // runs the host (and with it the main looper) until the condition holds, for ten seconds at most
    private static void until(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            AppHost.step();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met");
    }
}
