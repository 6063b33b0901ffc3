package demo.javaprint;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

// The launcher screen: starts TrackerService, lists the bonded printers, shows the log
public class MainActivity extends Activity {

    private static final String TAG = "dev:MainActivity";
    private static MainActivity current;
    private TextView logView;
    private TrackerService trackerService;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            trackerService = ((TrackerService.TrackerBinder) service).getTrackerService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            trackerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        logView = findViewById(R.id.log);
        current = this;

        Intent servIntent = new Intent(this, TrackerService.class);
        ContextCompat.startForegroundService(this, servIntent);
        bindService(servIntent, connection, 0);

        findViewById(R.id.stop).setOnClickListener(v -> {
            if (trackerService != null) {
                trackerService.stop();
            }
        });

        final ArrayList<BluetoothDevice> devices = new ArrayList<>();
        ArrayList<String> rows = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                rows.add(device.getName() + "\n" + device.getAddress());
            }
        }
        ListView printers = findViewById(R.id.printers);
        printers.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        printers.setOnItemClickListener((parent, view, position, id) -> {
            BluetoothDevice device = devices.get(position);
            getSharedPreferences("dat", MODE_PRIVATE).edit()
                    .putString("printer_name", device.getName())
                    .putString("printer_address", device.getAddress())
                    .commit();
            log("Printer chosen : " + device.getName() + " " + device.getAddress());
            // onDestroy broadcasts "spark.fizz"; RebootListener starts the service with the new printer
            stopService(new Intent(this, TrackerService.class));
        });
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    public static void log(String line) {
        Log.i(TAG, line);
        final MainActivity activity = current;
        if (activity != null) {
            activity.runOnUiThread(() -> activity.logView.append(line + "\n"));
        }
    }
}
