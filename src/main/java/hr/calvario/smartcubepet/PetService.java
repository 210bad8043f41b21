/*
 * Keeps the app running in the background as a foreground service with an ongoing status
 * notification. Its static instance is set only after startForeground succeeds, and both setStatus
 * and the Tick receiver check it. scheduleTick arms a one-shot alarm TICK_MS ahead; each Tick
 * holds a wake lock for AWAKE_MS and arms the next alarm, so the chain runs while the service
 * exists. onDestroy clears the instance and cancels the pending alarm, which ends the chain.
 */
package hr.calvario.smartcubepet;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * Foreground service that keeps the pet alive in the background: it shows the ongoing
 * status notification and wakes the app every TICK_MS through an alarm, even in Doze.
 */
public class PetService extends Service {

    // Interval between check-ins.
    static final long TICK_MS = 10 * 60 * 1000L;
    /** Short wake window during each check-in */
    static final long AWAKE_MS = 4_000L;

    /**
     * Low importance keeps the permanent status notification quiet.
     */
    static final String CH_STATUS = "status";     // ongoing status (low importance)
    /**
     * High importance makes pet events alert the user, unlike the status channel.
     */
    static final String CH_EVENTS = "events";     // pet events (high importance)
    /**
     * Shared by startForeground and setStatus, so updates replace the foreground notification in
     * place.
     */
    static final int ID_STATUS = 1;

    /**
     * Non-null only between a successful startForeground and onDestroy.
     */
    private static PetService instance;
    /**
     * Defaults shown until setStatus supplies other text; static so the values survive without a
     * running service.
     */
    private static String text = "Your pet is here";
    private static String title = "Pixelko";

    /**
     * Called from both MainActivity.onCreate and the service's onCreate; creating a channel that
     * already exists is harmless.
     */
    static void channels(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel st = new NotificationChannel(CH_STATUS, "Your pet (always there)",
                NotificationManager.IMPORTANCE_LOW);
        st.setShowBadge(false);
        NotificationChannel ev = new NotificationChannel(CH_EVENTS, "Calls from your pet",
                NotificationManager.IMPORTANCE_HIGH);
        ev.setDescription("Hungry, sad, sick, tantrums, invitations to battles and races");
        nm.createNotificationChannel(st);
        nm.createNotificationChannel(ev);
    }

    /** Tapping any notification opens the game. */
    static PendingIntent openApp(Context c) {
        // These flags bring a running game to the front instead of stacking a second copy.
        Intent i = new Intent(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with the same intent yields one shared PendingIntent for every
        // notification; FLAG_IMMUTABLE keeps it unchangeable by the receiving side.
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Reads the current static title and text, so rebuilding after setStatus shows the new values.
     */
    private static Notification statusNotification(Context c) {
        return new Notification.Builder(c, CH_STATUS)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title).setContentText(text)
                .setOngoing(true).setShowWhen(false)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(openApp(c))
                .build();
    }

    /** Updates the text of the ongoing status notification. */
    static void setStatus(Context c, String title, String text) {
        PetService.title = title;
        PetService.text = text;
        // Only a running service has a notification to update; otherwise the stored text waits for
        // the next onCreate.
        if (instance != null)
            c.getSystemService(NotificationManager.class).notify(ID_STATUS,
                    statusNotification(c));
    }

    // ---- the next check-in alarm ----
    private static PendingIntent tickIntent(Context c) {
        // Fixed request code 1 and the same intent give the same PendingIntent each time, so a new
        // alarm replaces the old one and onDestroy's cancel matches it.
        return PendingIntent.getBroadcast(c, 1, new Intent(c, Tick.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Inexact alarm that also fires in Doze. */
    static void scheduleTick(Context c) {
        // Elapsed realtime is unaffected by wall-clock changes; this kind of alarm is inexact and
        // may be delayed further while the device idles.
        c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TICK_MS, tickIntent(c));
    }

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground can post to CH_STATUS.
        channels(this);
        try {
            // FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE: BLE keepalive
            startForeground(ID_STATUS, statusNotification(this),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } catch (RuntimeException e) {
            // The system may refuse to start a foreground service; then run without it
            Log.w("SmartCubePet", "background service not allowed", e);
            // instance stays null and no tick is scheduled, so this path leaves nothing running.
            stopSelf();
            return;
        }
        PetService.instance = this;
        // Arms the first alarm; every later one is armed by Tick.
        scheduleTick(this);
    }

    @Override public void onDestroy() {
        // Cleared first so that a Tick arriving during teardown neither extends the wake lock nor
        // re-arms the alarm.
        instance = null;
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(tickIntent(this));
        super.onDestroy();
    }

    /**
     * Any startForegroundService call after the service is created lands here and changes nothing.
     */
    @Override public int onStartCommand(Intent i, int flags, int id) {
        // Not restarted by the system after being killed
        return START_NOT_STICKY;
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    // ---- check-in: holds a short wake lock and schedules the next alarm ----
    public static class Tick extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            // This check ends the alarm chain once the service is gone.
            if (instance == null) return; // service not running -> no check-in
            PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
            // The timed acquire releases the lock after AWAKE_MS (4 seconds) with no release call
            // needed.
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmartCubePet:checkin")
                    .acquire(AWAKE_MS); // automatically released on its own

            // Arms the next check-in TICK_MS from now.
            scheduleTick(ctx);
        }
    }
}
