/*
 * Tests for PetService: its foreground status notification, its two notification channels, and the
 * check-in chain. In that chain, the Tick receiver takes a wake lock and arms the next alarm.
 * alarms reads what the service scheduled, and the tests check that the chain stops once the
 * service is destroyed or never reaches the foreground.
 */
package hr.calvario.smartcubepet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test public void foregroundWithStatusChannelsAndUpdates() {
        // The service is created and destroyed first, and cancelAll then clears what it posted.
        // That way a setStatus made while it is stopped can be shown to post nothing yet.
        Robolectric.buildService(PetService.class).create().destroy();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.cancelAll();
        PetService.setStatus(app, "Pixelko", "Waiting");   // stored while stopped
        assertNull(shadowOf(nm).getNotification(1));
        PetService svc = Robolectric.buildService(PetService.class).create().get();
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("status").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("events").getImportance());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(1, shadowOf(svc).getLastForegroundNotificationId());
        // A service created later shows the stored text, in foreground notification 1, as an
        // ongoing status.
        assertEquals("Waiting", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_STATUS, n.category);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // While the service lives, setStatus updates notification 1 straight away.
        PetService.setStatus(app, "Pixelko", "Your pet is here");
        assertEquals("Your pet is here", shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void checkInChainRunsWhileTheServiceLives() {
        ServiceController<PetService> c = Robolectric.buildService(PetService.class).create();
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, a.getType());
        assertTrue(a.isAllowWhileIdle());
        // The shadow clock stands still, so the alarm lies exactly TICK_MS ahead.
        assertEquals(PetService.TICK_MS, a.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime());
        // A tick while the service lives holds the "SmartCubePet:checkin" wake lock and re-arms
        // the alarm, so exactly one alarm stays scheduled.
        new PetService.Tick().onReceive(app, new Intent(app, PetService.Tick.class));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("SmartCubePet:checkin", shadowOf(lock).getTag());
        assertEquals(1, alarms.getScheduledAlarms().size());
        c.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // reset clears the latest wake lock, so the null below shows that the late tick took none.
        ShadowPowerManager.reset();
        new PetService.Tick().onReceive(app, new Intent(app, PetService.Tick.class));
        assertNull(ShadowPowerManager.getLatestWakeLock());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test public void refusedForegroundStopsAndArmsNothing() {
        ServiceController<PetService> c = Robolectric.buildService(PetService.class);
        // When startForeground throws, the service stops itself and schedules no alarm.
        shadowOf(c.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        c.create();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
