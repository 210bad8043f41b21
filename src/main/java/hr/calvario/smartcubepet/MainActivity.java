/*
 * Hosts the SDL game and links a BleRadio to native code: radio packets and status codes go to
 * nativeOnPacket and nativeOnStatus, and native code sends back through radioSend. startRadio
 * walks a gate: it asks once for missing permissions, reports status 2 if Bluetooth permissions
 * are still lacking, and reports status 3 and asks once to enable an adapter that is off. Only
 * then does it start the radio, the foreground PetService and a one-time battery-exemption
 * request. onResume, the permission result and the adapter-on broadcast all call it again, so each
 * call resumes where the last one stopped.
 */
package hr.calvario.smartcubepet;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * Host Activity. libSDL does the drawing; this class provides:
 *  - the BLE radio to the native side (which implements nativeXxx), and
 *  - the permission/enable/keepalive-service lifecycle.
 */
public class MainActivity extends SDLActivity {

    /**
     * Matched in onRequestPermissionsResult so that the answer to this request runs startRadio
     * again.
     */
    private static final int REQ_PERMS = 7001;
    /**
     * All three must be granted (see haveBt) before the radio is started; they are checked again
     * on every startRadio call.
     */
    private static final String[] BT_PERMS = { // BLE permissions
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT };

    /**
     * Static so that the static radioSend, called from native code, can reach it; null until
     * onCreate runs.
     */
    static BleRadio radio;

    /**
     * Each flag lets its request happen at most once per activity instance; a recreated activity
     * starts with all three false and may ask again.
     */
    private boolean askedPerms, askedEnable, askedBattery;

    // Bluetooth switched on -> start the radio; switched off -> stop it and report it.
    private final BroadcastReceiver btState = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // The MIN_VALUE default means an intent without the extra matches neither branch and
            // is ignored.
            int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            // Runs the full startRadio gate rather than radio.start, so permissions are checked
            // again and the service is started too.
            if (state == BluetoothAdapter.STATE_ON) startRadio();
            if (state == BluetoothAdapter.STATE_OFF && radio != null) {
                radio.stop();
                // Same status code 3 that startRadio reports when it finds the adapter switched
                // off.
                if (nativeReady()) nativeOnStatus(3, 0);
            }
        }
    };

    // Called from native code to send a packet over the radio.
    public static void radioSend(byte[] data) {
        // A packet sent before onCreate has created the radio is dropped silently.
        if (radio != null) radio.send(data);
    }

    // ---- life-pet events (from C++) -> separate, non-silent notifications ----
    private static final int ID_EVENTS = 100;
    /**
     * Application context, so static holders outlive the activity without keeping it; until the
     * first onCreate sets it, notifyEvent, clearEvents and setStatus do nothing.
     */
    private static Context appCtx;
    private static final android.os.Handler ui =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /** Shows an event notification; kind 2 is shown as a call. Safe from any thread. */
    public static void notifyEvent(String title, String text, int kind) {
        Context c = appCtx;
        if (c == null) return;
        // Posted to the main looper because native code may call this from its own thread.
        ui.post(() -> {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (!nm.areNotificationsEnabled()) return;      // no permission -> stay quiet
            // The id is ID_EVENTS + kind, so each kind has one slot and a new event replaces the
            // older one of that kind (kind 2 uses id 102); clearEvents only covers kinds 0 to 4.
            nm.notify(ID_EVENTS + kind, new Notification.Builder(c, PetService.CH_EVENTS)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setCategory(kind == 2 ? Notification.CATEGORY_CALL
                                           : Notification.CATEGORY_REMINDER)
                    .setContentIntent(PetService.openApp(c))
                    .build());
        });
    }

    /** The game open means the reminders are being answered – clear them. */
    public static void clearEvents() {
        Context c = appCtx;
        if (c == null) return;
        ui.post(() -> {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // Cancels ids 100 to 104, which are the slots of event kinds 0 to 4.
            for (int k = 0; k < 5; k++) nm.cancel(ID_EVENTS + k);   // called on every resume
        });
    }

    /**
     * Forwards to PetService.setStatus, which stores the text even when the service is not
     * running, so a later start shows the latest status.
     */
    public static void setStatus(String title, String text) {
        Context c = appCtx;
        if (c == null) return;
        ui.post(() -> PetService.setStatus(c, title, text));
    }

    /** Opens the handbook in a PDF viewer, or in the built-in viewer if there is none. */
    public static void openManual() {
        // mSingleton is SDLActivity's current instance; when none exists the request is dropped.
        ui.post(() -> {
            Activity a = mSingleton;
            if (a == null) return;
            // The read grant lets the external viewer open the content URI that ManualProvider
            // serves.
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(ManualProvider.URI, "application/pdf")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no app able to handle application/pdf, the in-app ManualActivity renders the
            // handbook instead.
            try { a.startActivity(view); }
            catch (ActivityNotFoundException e) { a.startActivity(new Intent(a, ManualActivity.class)); }
        });
    }

    @Override
    protected String[] getLibraries() {
        // SDLActivity loads these libraries by name; the native methods declared at the end of
        // this class must be found in one of them.
        return new String[] { "SDL2", "main" }; // native libraries loaded by name
    }

    @Override
    protected void onCreate(android.os.Bundle s) {
        super.onCreate(s);
        appCtx = getApplicationContext();
        // Channels must exist before notifyEvent posts to CH_EVENTS or the service shows its
        // status notification.
        PetService.channels(this);
        // Both callbacks check nativeReady so that a failed library load does not turn radio
        // traffic into calls to missing native methods.
        radio = new BleRadio(this, new BleRadio.Listener() {
            @Override public void onPacket(byte[] data) { if (nativeReady()) nativeOnPacket(data); }
            @Override public void onStatus(int code, int value) { if (nativeReady()) nativeOnStatus(code, value); }
        });
        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        registerReceiver(btState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Native calls are skipped when SDLActivity failed to load the libraries. */
    private static boolean nativeReady() { return !mBrokenLibraries; }

    @Override
    protected void onResume() {
        super.onResume();
        clearEvents();
        // Undoes the low-power mode that onPause sets, so the radio runs at full power while the
        // game is visible.
        if (radio != null) radio.setLowPower(false);
        startRadio();   // we came back from settings/permission -> continue
    }

    @Override
    protected void onPause() {
        super.onPause();
        // BLE keeps running, only in low-power mode
        if (radio != null) radio.setLowPower(true);
    }

    @Override
    protected void onDestroy() {
        // The exception is ignored so that teardown continues when the receiver was never
        // registered.
        try { unregisterReceiver(btState); } catch (IllegalArgumentException ignored) {}
        if (radio != null) radio.stop();
        // Stopping the service also ends the check-in alarms, because PetService.onDestroy cancels
        // the pending tick.
        stopService(new Intent(this, PetService.class));
        super.onDestroy();
    }

    // ---- permission/enable/timer flow ----
    private boolean has(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean haveBt() {
        for (String p : BT_PERMS) if (!has(p)) return false;
        return true;
    }

    /**
     * The permission request, the enable dialog and the battery prompt each return or happen once,
     * so repeated calls move forward one step at a time.
     */
    private void startRadio() {
        if (radio == null) return;

        // Missing permissions are asked for once
        List<String> missing = new ArrayList<>();
        for (String p : BT_PERMS) if (!has(p)) missing.add(p);
        // Notifications need a runtime permission only from API 33; on older systems the check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !has(Manifest.permission.POST_NOTIFICATIONS))
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        // After the one request, missing permissions no longer block here: a denied notification
        // permission still lets the radio start, and denied Bluetooth permissions end at status 2
        // below.
        if (!missing.isEmpty() && !askedPerms) {
            askedPerms = true;
            requestPermissions(missing.toArray(new String[0]), REQ_PERMS);
            return; // onRequestPermissionsResult -> startRadio()
        }
        if (!haveBt()) { if (nativeReady()) nativeOnStatus(2, 0); return; }

        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        // A null adapter skips this check and falls through to radio.start.
        if (a != null && !a.isEnabled()) {
            if (nativeReady()) nativeOnStatus(3, 0);
            if (!askedEnable) { // System dialog to enable Bluetooth
                askedEnable = true;
                // A SecurityException is swallowed, because status 3 has already been reported to
                // native code.
                try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)); }
                catch (SecurityException ignored) {}
            }
            return; // radio starts later on ACTION_STATE_CHANGED -> STATE_ON
        }
        // The isRunning check keeps repeated resumes from restarting a running radio; starting the
        // service again only delivers another onStartCommand to it.
        if (!radio.isRunning()) radio.start();
        startForegroundService(new Intent(this, PetService.class));   // keeps the app alive
        askBatteryExemption();
    }

    // ---- battery exemption request ----
    private void askBatteryExemption() {
        // The flag is set before the exemption check, so the prompt is considered at most once per
        // activity instance.
        if (askedBattery) return; askedBattery = true; // ask only once
        PowerManager pm = getSystemService(PowerManager.class);
        // An app already exempt from battery optimizations gets no prompt.
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException ignored) {} // e.g. if the device doesn't offer this screen
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // On this second pass askedPerms is already true, so no new request is made and missing
        // Bluetooth permissions end in status 2.
        if (code == REQ_PERMS) startRadio();  // still missing -> error status
    }

    // ---- JNI to native side (C++: Java_hr_calvario_smartcubepet_MainActivity_*) ----
    static native void nativeOnStatus(int code, int value);
    static native void nativeOnPacket(byte[] data);
}
