package hr.calvario.smartcubepet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric as a phone would: not a test, run it with the README's start
 * command. It does the host's part only: grants the permissions, switches Bluetooth on, launches
 * MainActivity, starts the services it asks for, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        System.out.println("radio running: " + MainActivity.radio.isRunning());
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + i.getComponent().getClassName());
            if (PetService.class.getName().equals(i.getComponent().getClassName()))
                Robolectric.buildService(PetService.class, i).create().startCommand(0, 1);
        }
        MainActivity.notifyEvent("Pixelko is hungry", "Feed your pet", 0);
        ShadowLooper.idleMainLooper();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
    }
}
