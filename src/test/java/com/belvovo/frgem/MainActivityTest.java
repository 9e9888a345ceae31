/*
 * Robolectric tests that launch MainActivity through the package's launcher intent with fake
 * signing certificates and then call the methods Unity would call on it, checking their effects
 * through Robolectric shadows. The cases cover immersive mode, the key hash, the clipboard,
 * alarm-driven local notifications, network type, free storage, toasts, logging and the thread hop
 * of HideSoftKey. Each test gets a fresh controller and activity from the @Before method. The
 * static launch helper is shared with UnityExample so both start the activity the same way.
 */
package com.belvovo.frgem;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.belvovo.frgem.LocalNoti.LocalNotification;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The full flag set the activity is expected to keep on its decor view; assertEquals compares
     * the whole int, so one missing or extra flag fails.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Kept so tests can drive lifecycle steps such as pause and resume on the same activity
     * instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // Two certificates, so the key-hash test can show that only the last one is hashed.
        controller = launch(new Signature("0a0b"), new Signature("0c0d"));
        activity = controller.get();
    }

    /** Launches MainActivity from the launcher entry, the package signed with the given certificates. */
    static ActivityController<MainActivity> launch(Signature... signatures) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes the certificates into the package info that the shadow package manager hands out,
        // before the activity is built, so any read during creation already sees them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signatures;
        // Resolving the launcher intent checks that the manifest's launcher entry points at
        // MainActivity; with no such entry the intent is null and the next line fails the test.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the activity visible, so tests
        // begin with a resumed activity.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Detaches the activity's visibility listener before zeroing the flags, so restoring them can
     * only come from the lifecycle or focus step under test.
     */
    private View clearedDecor() {
        View decor = activity.getWindow().getDecorView();
        decor.setOnSystemUiVisibilityChangeListener(null);
        decor.setSystemUiVisibility(0);
        return decor;
    }

    /**
     * Fetched fresh on each call; the shadow keeps the list of alarms scheduled through the
     * activity's AlarmManager.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    @Test
    public void launchesImmersiveAndKeepsIt() {
        // The stub UnityPlayerActivity.onCreate sets currentActivity, so this shows that creating
        // MainActivity reaches that code.
        assertEquals(activity, UnityPlayer.currentActivity);
        View decor = activity.getWindow().getDecorView();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // The change is dispatched by hand so the activity's listener sees flags of 0 and has to
        // put the immersive set back.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        clearedDecor();
        // Pausing and resuming alone has to restore the flags, because the listener has just been
        // removed.
        controller.pause().resume();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

        clearedDecor();
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }

    @Test
    public void keyHashIsBase64OfSha1OfLastCertificate() throws Exception {
        // Expected value built independently: SHA-1 over the bytes of the second certificate,
        // Base64 with DEFAULT flags, which ends the text with a newline that GetKeyHash must
        // match.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new Signature("0c0d").toByteArray());
        assertEquals(Base64.encodeToString(sha1, Base64.DEFAULT), activity.GetKeyHash());
    }

    @Test
    public void setClipboardPutsTextOnPrimaryClip() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        activity.SetClipboard("hello world");
        assertEquals("hello world", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void sendLocalNotificationSchedulesExactAlarmAndSameIdReplacesIt() {
        // Same id 7 both times; the second call has to replace the first alarm rather than add
        // one.
        activity.SendLocalNotification(60, 7, "gift", "Daily gift", "Come back");
        // before and after bracket the second call, so a 120 s delay must give a trigger time
        // between before + 120_000 and after + 120_000 ms; for example, with before = 1_000_000,
        // the trigger must be at least 1_120_000.
        long before = System.currentTimeMillis();
        activity.SendLocalNotification(120, 7, "gift2", "Gift again", "Come back now");
        long after = System.currentTimeMillis();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(1, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 120_000 && alarm.getTriggerAtMs() <= after + 120_000);
        // WINDOW_EXACT shows the alarm was set as an exact alarm, not an inexact or windowed one.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // The PendingIntent's saved intent carries the receiver class and the extras the alarm
        // will deliver.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(LocalNotification.class.getName(), broadcast.getComponent().getClassName());
        assertEquals(7, broadcast.getIntExtra("id", 0));
        assertEquals("gift2", broadcast.getStringExtra("name"));
        assertEquals("Gift again", broadcast.getStringExtra("title"));
        assertEquals("Come back now", broadcast.getStringExtra("label"));
    }

    @Test
    public void cancelLocalNotificationRemovesOnlyThatId() {
        activity.SendLocalNotification(60, 7, "a", "A", "a");
        activity.SendLocalNotification(60, 8, "b", "B", "b");

        // Cancelling id 9, which was never scheduled, must leave both alarms, so cancelling
        // matches by id and does not clear everything.
        activity.CancelLocalNotification(9);
        assertEquals(2, alarms().getScheduledAlarms().size());

        activity.CancelLocalNotification(7);
        List<ShadowAlarmManager.ScheduledAlarm> left = alarms().getScheduledAlarms();
        assertEquals(1, left.size());
        assertEquals(8, shadowOf(left.get(0).operation).getSavedIntent().getIntExtra("id", 0));
    }

    /**
     * Schedules one alarm, fires the first scheduled one, then idles the main looper so the
     * broadcast receiver runs before the test looks at notifications.
     */
    private void fireAlarm(int id, String title) {
        activity.SendLocalNotification(60, id, "name " + id, title, "label " + id);
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void alarmPostsNotificationOnlyWhenAppIsInBackground() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The activity is still resumed in front here, so the fired alarm must post nothing.
        fireAlarm(7, "In front");
        assertEquals(0, shadowOf(notifications).size());

        // The process list is replaced by another package alone in the foreground, so a check of
        // running app processes no longer finds this app in front.
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 2, null);
        other.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(other));
        fireAlarm(7, "Daily gift");

        assertEquals(1, shadowOf(notifications).size());
        Notification n = shadowOf(notifications).getNotification(0);
        assertEquals("Daily gift", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("label 7", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("label 7", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("name 7", n.tickerText.toString());
        // The icon id is looked up by name the same way, so the assertion holds whatever id the
        // build assigns to ic_noti.
        int icon = activity.getResources().getIdentifier("ic_noti", "drawable", activity.getPackageName());
        assertEquals(icon, n.getSmallIcon().getResId());
        // The ARGB value is compared as a whole int, alpha included.
        assertEquals(0xFF6599B0, n.color);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second alarm with another id still leaves one notification, now carrying the new
        // title, so a later alarm replaces the shown one instead of adding another.
        fireAlarm(8, "Later gift");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Later gift", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void isLootingPhoneWhenSuLaunches() {
        // Nothing is set up in this test, so the result depends on what the default Robolectric
        // environment offers MainActivity's check.
        assertTrue(activity.IsLootingPhone());
    }

    @Test
    public void getNetworkTellsNoneWifiAndOther() {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        // A missing active network and a disconnected Wi-Fi network both give 0, connected Wi-Fi
        // gives 1, and any other connected type, here mobile, gives 2.
        connectivity.setActiveNetworkInfo(null);
        assertEquals(0, activity.getNetwork());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals(0, activity.getNetwork());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(1, activity.getNetwork());
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(2, activity.getNetwork());
    }

    @Test
    public void internalAvailableSpaceIsAvailableBytesOfDataPartition() {
        // registerStats takes total, free and available blocks; the expected result uses the
        // available count (40), not the free count (50), times the shadow's block size.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 40);
        assertEquals(40L * ShadowStatFs.BLOCK_SIZE, activity.getInternalAvailableSpace());
        // 800_000 blocks times the 4096-byte block size is 3,276,800,000, above Integer.MAX_VALUE,
        // so this case fails if the size is computed in int arithmetic.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 900_000, 800_000);
        assertEquals(800_000L * ShadowStatFs.BLOCK_SIZE, activity.getInternalAvailableSpace());
    }

    @Test
    public void showToastMessageShowsShortToast() {
        activity.showToastMessage("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void unityLogWritesDebugLineUnderLogTag() {
        activity.UnityLog("from unity");
        // The log must be at DEBUG level and under the activity's own LOG_TAG; other tags or
        // levels do not match.
        assertTrue(ShadowLog.getLogsForTag(activity.LOG_TAG).stream()
                .anyMatch(item -> item.type == Log.DEBUG && item.msg.equals("from unity")));
    }

    @Test
    public void hideSoftKeyFromUnityThreadAppliesFlagsOnUiThread() throws Exception {
        View decor = clearedDecor();
        // Calling from a separate thread, as Unity does, checks that the flags are not set
        // directly on the view from the wrong thread.
        Thread unity = new Thread(activity::HideSoftKey);
        unity.start();
        unity.join();
        // After join the flags are still 0, which shows the work was posted to the main looper
        // rather than run on the calling thread.
        assertEquals(0, decor.getSystemUiVisibility());
        // Idling runs the posted task, and only then do the immersive flags appear.
        shadowOf(getMainLooper()).idle();
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
