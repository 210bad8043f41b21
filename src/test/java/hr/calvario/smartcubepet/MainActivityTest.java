/*
 * Robolectric tests for MainActivity: its permission flow, its Bluetooth state receiver, its
 * lifecycle, and the static entry points radioSend, notifyEvent, setStatus and openManual.
 * System.out is redirected into a buffer because the native side prints lines such as "native:
 * status 1 0", and the tests read them back through nativeLines. MainActivity.radio is static, so
 * the tests reach the radio through the class. Most tests start from launched(), which grants
 * every permission before the activity is set up.
 */
package hr.calvario.smartcubepet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The three Bluetooth runtime permissions. The activity's own request is expected to hold four
     * permissions in all.
     */
    static final String[] BT = { Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT };
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Saved so tearDown can put the real stream back and later tests print normally.
     */
    PrintStream realOut;
    Application app;
    BluetoothAdapter adapter;

    @Before public void setUp() {
        realOut = System.out;
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(out, true));
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After public void tearDown() { System.setOut(realOut); }

    /** What the native stand-in printed since the last call. */
    String nativeLines() { String s = out.toString(); out.reset(); return s; }

    /**
     * Grants every permission before setup, so the activity can start the radio without asking,
     * then runs the work it posted.
     */
    ActivityController<MainActivity> launched() {
        shadowOf(app).grantPermissions(BT);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static void broadcastState(int state) {
        Intent i = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A state of 0 sends the broadcast with no EXTRA_STATE at all, which
        // bluetoothStateBroadcast uses as a case of its own.
        if (state != 0) i.putExtra(BluetoothAdapter.EXTRA_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        ShadowLooper.idleMainLooper();
    }

    @Test public void launchesWithNativeLibrariesAndRadio() {
        ActivityController<MainActivity> c = launched();
        assertFalse(SDLActivity.mBrokenLibraries);
        assertSame(c.get(), SDLActivity.mSingleton);
        assertTrue(MainActivity.radio.isRunning());
        // The radio's "1/0" status reaches the native side as "status 1 0".
        assertTrue(nativeLines().contains("native: status 1 0"));
    }

    @Test public void startRadioGate() {
        shadowOf(adapter).setEnabled(false);
        // With the adapter off and nothing granted, the activity asks for 4 permissions under
        // request code 7001.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(7001, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(a).clearNextStartedActivities();
        // All three denied (-1) becomes native status 2.
        a.onRequestPermissionsResult(7001, BT, new int[] { -1, -1, -1 });
        assertTrue(nativeLines().contains("native: status 2 0"));
        shadowOf(app).grantPermissions(BT);   // notifications stay denied
        // The answer is delivered twice, but only one enable request is started; the second
        // getNextStartedActivity is null.
        a.onRequestPermissionsResult(7001, BT, new int[] { 0, 0, 0 });
        a.onRequestPermissionsResult(7001, BT, new int[] { 0, 0, 0 });
        assertTrue(nativeLines().contains("native: status 3 0"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(adapter).setEnabled(true);
        // STATE_ON starts the radio and PetService and asks to ignore battery optimizations. A
        // repeated STATE_ON starts nothing new and the advertiser still counts one request.
        broadcastState(BluetoothAdapter.STATE_ON);
        assertTrue(MainActivity.radio.isRunning());
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
        broadcastState(BluetoothAdapter.STATE_ON);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    }

    @Test public void bluetoothStateBroadcast() {
        launched();
        nativeLines();
        // A broadcast without the extra leaves the radio running, and STATE_OFF stops it and sends
        // status 3 to the native side.
        broadcastState(0);
        assertTrue(MainActivity.radio.isRunning());
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertFalse(MainActivity.radio.isRunning());
        assertTrue(nativeLines().contains("native: status 3 0"));
    }

    @Test public void brokenLibrariesAreNotCalled() {
        launched();
        nativeLines();
        // With mBrokenLibraries set, the native side gets nothing and the buffer stays empty.
        SDLActivity.mBrokenLibraries = true;
        broadcastState(BluetoothAdapter.STATE_OFF);
        assertEquals("", nativeLines());
    }

    @Test public void radioSendReachesTheRadio() {
        MainActivity.radio = null;
        // With radio null the call returns without throwing and the bytes are dropped.
        MainActivity.radioSend(new byte[] { 1 });   // before onCreate: dropped
        launched();
        android.bluetooth.BluetoothGatt gatt = BleRadioTest.readyLink(MainActivity.radio, "00:00:00:00:00:0E", 23);
        MainActivity.radioSend(new byte[] { 5, 6 });
        ShadowLooper.idleMainLooper();
        // Two bytes go out as one chunk: packet id 0, index 0 of 1, then 5 and 6.
        assertArrayEquals(new byte[] { 0, 0x01, 5, 6 }, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test public void eventNotificationsAndClear() {
        ActivityController<MainActivity> c = launched();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The notification id is 100 plus the last argument, so 2 gives 102 and 0 gives 100. Level
        // 2 is posted as a call and level 0 as a reminder.
        MainActivity.notifyEvent("Call", "Your pet calls", 2);
        MainActivity.notifyEvent("Hungry", "Feed me", 0);
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(nm).getNotification(102);
        assertEquals("events", n.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals(Notification.CATEGORY_REMINDER, shadowOf(nm).getNotification(100).category);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Pausing and resuming the activity clears event notification 102.
        c.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(102));
        // When notifications are disabled, notifyEvent posts nothing.
        shadowOf(nm).setNotificationsEnabled(false);
        MainActivity.notifyEvent("Hungry", "Feed me", 0);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(100));
    }

    @Test public void setStatusUpdatesTheServiceNotification() {
        launched();
        // setStatus shows up in notification 1 once PetService exists.
        Robolectric.buildService(PetService.class).create();
        MainActivity.setStatus("Pixelko sleeps", "Zzz");
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Pixelko sleeps", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Zzz", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void openManualViewsOrFallsBack() {
        MainActivity a = launched().get();
        // The first call opens the provider URI for viewing, with a read grant. With
        // checkActivities on, no viewer resolves, and the second call falls back to
        // ManualActivity.
        MainActivity.openManual();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(ManualProvider.URI, view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        shadowOf(app).checkActivities(true);
        MainActivity.openManual();
        ShadowLooper.idleMainLooper();
        assertEquals(ManualActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void pauseLowersPowerAndResumeRestores() {
        ActivityController<MainActivity> c = launched();
        // Pausing switches the scan to low-power mode, and resuming switches it back to low
        // latency.
        c.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_POWER, shadowOf(adapter.getBluetoothLeScanner())
                .getActiveScans().get(0).scanSettings().getScanMode());
        c.resume();
        ShadowLooper.idleMainLooper();
        assertEquals(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY, shadowOf(adapter.getBluetoothLeScanner())
                .getActiveScans().get(0).scanSettings().getScanMode());
    }

    @Test public void destroyStopsRadioServiceAndReceiver() {
        ActivityController<MainActivity> c = launched();
        // Destroying the activity stops the radio and PetService, unregisters the state receiver
        // and clears the SDL singleton.
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.radio.isRunning());
        assertEquals(PetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        assertNull(SDLActivity.mSingleton);
    }
}
