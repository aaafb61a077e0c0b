/*
 * Robolectric tests that act as both the web layer and Android through AndroidHost, then check
 * what the app leaves behind: the service's saved preferences, the monitor notification 41, the
 * alarm notification 42, the vibrator, the wake lock, the sensor listener and the alarm page.
 * JUnit builds a fresh host before each test. Most tests begin with startWatching, which grants
 * the notification permission up front so start resolves at once, and uses a 2 minute limit to
 * keep the timings small. The order matters: a plugin call only queues intents, runServiceIntents
 * delivers them to the service, and pass moves the clock that drives the ticks.
 */
package com.briteto.stillguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class StillGuardTest {
  /**
   * A reading of (0, 0, REST) has the magnitude of gravity, so it is a phone lying still; (3, 4,
   * 15) has magnitude √250 ≈ 15.81, about 6.0 away from gravity, well past the default threshold
   * of 2.5.
   */
  private static final float REST = SensorManager.GRAVITY_EARTH;

  private AndroidHost host;
  /**
   * The service's own preference file; the tests read the service's state here rather than from
   * its fields.
   */
  private SharedPreferences prefs;

  @Before
  public void launch() {
    host = new AndroidHost();
    prefs = host.prefs();
  }

  private void startWatching() {
    // Granting beforehand skips start's permission branch, so the call resolves at once and queues
    // the start intent.
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // 120000 ms is a 2 minute limit.
    host.call("start", new JSObject().put("limitMs", 120000L));
    // Without this, no service exists, because the start is only recorded until it is delivered.
    host.runServiceIntents();
  }

  /** Ticks come at 5 s and every 15 s after: the one at 125 s finds 2 minutes idle. */
  private void startWatchingUntilTheAlarm() {
    startWatching();
    // 125 = 5 + 8 × 15; the tick before it, at 110 s, is still under the limit.
    host.pass(Duration.ofSeconds(125));
  }

  private ShadowVibrator vibrator() {
    return shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));
  }

  // Job 1
  @Test
  public void launchFromTheManifestRegistersStillGuardNative() {
    assertTrue(host.activity.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER));
    // The call only returns because the plugin is registered; the bridge throws for an unknown
    // plugin name.
    assertFalse(host.call("status", new JSObject()).optBoolean("running"));
  }

  // Job 2, and start's permission branch
  @Test
  public void startAsksForNotificationsAndFinishesInTheCallback() throws Exception {
    JSObject options = new JSObject("{\"limitMs\": 120000, \"threshold\": 1.5, \"label\": \"Grandpa\", \"contacts\": \"+15550100\"}");
    // Null means the call is waiting on the permission answer and has not resolved.
    assertNull(host.call("start", options));
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
      shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    // Nothing reaches the service before the permission is answered.
    assertNull(shadowOf(host.app).peekNextStartedService());

    assertTrue(host.allowPermission().optBoolean("started"));
    assertEquals(120000L, prefs.getLong("limitMs", 0L));
    // The threshold option arrives as a double and is saved as a float.
    assertEquals(1.5f, prefs.getFloat("threshold", 0f), 0f);
    assertEquals("Grandpa", prefs.getString("label", null));
    assertEquals("+15550100", prefs.getString("contacts", null));
    Intent service = shadowOf(host.app).getNextStartedService();
    assertEquals(StillGuardService.ACTION_START, service.getAction());
    assertEquals(StillGuardService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void startWithNotificationsGrantedAsksNothingAndTakesTheDefaults() {
    shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(host.call("start", new JSObject()).optBoolean("started"));
    assertNull(shadowOf(host.activity).getLastRequestedPermission());
    // 28800000 ms is 8 hours, the default limit when no options are given.
    assertEquals(28800000L, prefs.getLong("limitMs", 0L));
    assertEquals(2.5f, prefs.getFloat("threshold", 0f), 0f);
    assertEquals("StillGuard is watching", prefs.getString("label", null));
    assertEquals("", prefs.getString("contacts", null));
    assertNotNull(shadowOf(host.app).getNextStartedService());
  }

  // Job 3
  @Test
  public void watchingRunsInTheForegroundAndTicksAfter5sThenEvery15s() {
    startWatching();
    StillGuardService service = host.service.get();
    assertTrue(prefs.getBoolean("running", false));
    assertTrue(prefs.getLong("lastMotionAt", 0L) > 0L);
    assertEquals(0, prefs.getInt("steps", -1));
    // The foreground notification is 41, the same one monitorText reads.
    assertEquals(41, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(host.sensors().hasListener(service, host.accelerometer));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // The first tick comes at 5000 ms, so one millisecond before it the start text still shows.
    host.pass(Duration.ofMillis(4999));
    assertEquals("Starting…", host.monitorText());
    host.pass(Duration.ofMillis(1));
    assertEquals("No steps for 0 min · alarm at 2 min", host.monitorText());
    // 64999 ms have passed; the last tick was at 50 s, and 50 s of stillness rounds down to 0 min.
    host.pass(Duration.ofMillis(59999));
    assertEquals("No steps for 0 min · alarm at 2 min", host.monitorText());
    // The tick at 65 s finds 65 s of stillness, which shows as 1 min.
    host.pass(Duration.ofMillis(1));
    assertEquals("No steps for 1 min · alarm at 2 min", host.monitorText());
  }

  // Job 4
  @Test
  public void motionMovesTheIdleClockAndCountsAStepAndRestChangesNothing() {
    startWatching();
    long startedAt = prefs.getLong("lastMotionAt", 0L);
    host.pass(Duration.ofSeconds(1));
    host.sense(0f, 0f, REST);
    // A reading at rest leaves both the idle clock and the step count as they were.
    assertEquals(startedAt, prefs.getLong("lastMotionAt", 0L));
    assertEquals(0, prefs.getInt("steps", -1));
    host.sense(3f, 4f, 15f);
    // The saved time follows the clock that pass moves, to the millisecond.
    assertEquals(startedAt + 1000L, prefs.getLong("lastMotionAt", 0L));
    assertEquals(1, prefs.getInt("steps", -1));
  }

  @Test
  public void onlyReadingsFurtherFromGravityThanTheThresholdAreMotion() {
    startWatching();
    host.pass(Duration.ofSeconds(1));
    // With the default threshold of 2.5, a deviation of 2.4 either way is not motion, while 2.6
    // is.
    host.sense(0f, 0f, REST + 2.4f);
    host.sense(0f, 0f, REST - 2.4f);
    assertEquals(0, prefs.getInt("steps", -1));
    host.sense(0f, 0f, REST - 2.6f);
    assertEquals(1, prefs.getInt("steps", -1));
  }

  @Test
  public void stepsCountAtMostOncePer450ms() {
    startWatching();
    host.pass(Duration.ofSeconds(1));
    host.sense(3f, 4f, 15f);
    long firstAt = prefs.getLong("lastMotionAt", 0L);
    host.pass(Duration.ofMillis(450));
    host.sense(3f, 4f, 15f);
    // Every motion reading moves the idle clock, even when it comes too soon to count as a step.
    assertEquals(firstAt + 450L, prefs.getLong("lastMotionAt", 0L));
    assertEquals(1, prefs.getInt("steps", -1));
    // This reading is only 1 ms after the last motion but 451 ms after the last counted step, so
    // the gap is measured from the counted step.
    host.pass(Duration.ofMillis(1));
    host.sense(3f, 4f, 15f);
    assertEquals(2, prefs.getInt("steps", -1));
  }

  // Job 5
  @Test
  public void tickerShowsTheIdleMinutesAndRaisesTheAlarmOnceAtTheLimit() {
    startWatching();
    // The tick at 110 s finds 110 s of stillness, which shows as 1 min and stays under the limit.
    host.pass(Duration.ofSeconds(110));
    assertEquals("No steps for 1 min · alarm at 2 min", host.monitorText());
    assertNull(host.notification(42));
    host.pass(Duration.ofSeconds(15));
    assertNotNull(host.notification(42));
    assertTrue(host.alarmPageOpened());
    host.pass(Duration.ofMinutes(5));
    // alarmPageOpened drains the started activities, so this sees only new launches: five more
    // minutes of stillness open the page no second time.
    assertFalse(host.alarmPageOpened());
  }

  @Test
  public void motionBeforeTheLimitKeepsTheAlarmOff() {
    startWatching();
    // Motion at 90 s restarts the idle clock; at the last tick, 170 s, it shows 80 s, which is 1
    // min.
    host.pass(Duration.ofSeconds(90));
    host.sense(3f, 4f, 15f);
    host.pass(Duration.ofSeconds(90));
    assertEquals("No steps for 1 min · alarm at 2 min", host.monitorText());
    assertNull(host.notification(42));
    assertFalse(host.alarmPageOpened());
  }

  // Job 6
  @Test
  public void alarmNotifiesVibratesAndOpensThePage() {
    startWatchingUntilTheAlarm();
    assertTrue(prefs.getBoolean("alarmOn", false));
    Notification alarm = host.notification(42);
    assertEquals("stillguard_alarm", alarm.getChannelId());
    assertEquals(AlarmActivity.class.getName(),
      shadowOf(alarm.fullScreenIntent).getSavedIntent().getComponent().getClassName());
    assertEquals("Stop alarm", alarm.actions[0].title.toString());
    assertEquals(StillGuardService.ACTION_STOP_ALARM,
      shadowOf(alarm.actions[0].actionIntent).getSavedIntent().getAction());
    assertTrue(vibrator().isVibrating());
    // A repeat index of 0 makes the vibration pattern loop from its start until it is cancelled.
    assertEquals(0, vibrator().getRepeat());
    assertTrue(host.alarmPageOpened());
  }

  // Job 7
  @Test
  public void alarmPageSilencesAndStaysOrStopsAndCloses() {
    startWatchingUntilTheAlarm();
    // The page is built directly, as the full-screen intent would open it.
    AlarmActivity page = Robolectric.buildActivity(AlarmActivity.class).setup().get();
    ViewGroup root = (ViewGroup) shadowOf(page).getContentView();
    assertEquals("StillGuard alarm", ((TextView) root.getChildAt(0)).getText().toString());

    TextView silence = (TextView) root.getChildAt(3);
    assertEquals("Silence sound", silence.getText().toString());
    // Silencing sends an intent to the service, delivered on the next line.
    silence.performClick();
    host.runServiceIntents();
    assertNull(host.notification(42));
    assertFalse(page.isFinishing());

    // Silencing leaves watching on, so further stillness raises the alarm again.
    host.pass(Duration.ofSeconds(135));
    assertNotNull(host.notification(42));
    TextView ok = (TextView) root.getChildAt(2);
    assertEquals("I'm OK — stop the alarm", ok.getText().toString());
    ok.performClick();
    host.runServiceIntents();
    assertNull(host.notification(42));
    assertTrue(page.isFinishing());
  }

  // Job 8
  @Test
  public void alarmStopClearsTheAlarmAndItComesBackAfterAnotherStillLimit() {
    startWatchingUntilTheAlarm();
    // Like the other plugin calls, alarmStop only queues an intent that the next line delivers.
    assertTrue(host.call("alarmStop", new JSObject()).optBoolean("stopped"));
    host.runServiceIntents();
    assertFalse(prefs.getBoolean("alarmOn", true));
    assertNull(host.notification(42));
    assertFalse(vibrator().isVibrating());

    // 230 s is a tick 105 s after the alarm was stopped, under the limit.
    host.pass(Duration.ofSeconds(105));
    assertNull(host.notification(42));
    // At the 245 s tick the stillness is 245 − 125 = 120 s, exactly the limit, which is enough to
    // raise the alarm.
    host.pass(Duration.ofSeconds(15));
    assertNotNull(host.notification(42));
  }

  @Test
  public void stopAlarmActionRestartsTheIdleClockAndKeepsWatching() throws Exception {
    startWatchingUntilTheAlarm();
    long lastMotionAt = prefs.getLong("lastMotionAt", 0L);
    // Sends the action's pending intent as a tap on "Stop alarm" would.
    host.notification(42).actions[0].actionIntent.send();
    host.runServiceIntents();
    assertNull(host.notification(42));
    assertTrue(prefs.getBoolean("running", false));
    assertTrue(prefs.getLong("lastMotionAt", 0L) > lastMotionAt);
    assertTrue(host.sensors().hasListener(host.service.get()));
    host.pass(Duration.ofSeconds(15));
    // The next tick measures from the restarted idle clock.
    assertEquals("No steps for 0 min · alarm at 2 min", host.monitorText());
  }

  // Job 9
  @Test
  public void statusReportsWhatTheServiceLastSaved() {
    JSObject before = host.call("status", new JSObject());
    assertFalse(before.optBoolean("running"));
    // Before any start, status reports 0 for the fields nothing has saved yet.
    assertEquals(0L, before.optLong("lastMotionAt", -1L));
    assertEquals(0, before.optInt("steps", -1));

    startWatching();
    long startedAt = prefs.getLong("lastMotionAt", 0L);
    host.pass(Duration.ofSeconds(1));
    host.sense(3f, 4f, 15f);
    JSObject status = host.call("status", new JSObject());
    assertTrue(status.optBoolean("running"));
    assertEquals(startedAt + 1000L, status.optLong("lastMotionAt"));
    assertEquals(1, status.optInt("steps"));
  }

  // Job 10
  @Test
  public void stopReleasesEverythingAndClearsTheAlarm() {
    startWatchingUntilTheAlarm();
    StillGuardService service = host.service.get();
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(host.call("stop", new JSObject()).optBoolean("stopped"));
    host.runServiceIntents();
    assertFalse(prefs.getBoolean("running", true));
    assertFalse(prefs.getBoolean("alarmOn", true));
    assertNull(host.notification(42));
    assertNull(host.monitorText());
    assertFalse(host.sensors().hasListener(service));
    assertFalse(wakeLock.isHeld());
    // Ten minutes pass with no tick bringing the monitor back.
    host.pass(Duration.ofMinutes(10));
    assertNull(host.monitorText());
  }

  @Test
  public void manifestDeclaresTheActivitiesTheServiceAndThePermissions() throws Exception {
    PackageInfo info = host.app.getPackageManager().getPackageInfo(host.app.getPackageName(),
      PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
    List<String> activities = new ArrayList<>();
    // Pairing each name with its theme lets one contains check test both.
    for (ActivityInfo activity : info.activities) activities.add(activity.name + " " + activity.getThemeResource());
    assertTrue(activities.contains(MainActivity.class.getName() + " " + R.style.AppTheme_NoActionBarLaunch));
    assertTrue(activities.contains(AlarmActivity.class.getName() + " " + R.style.AppTheme));
    assertEquals(StillGuardService.class.getName(), info.services[0].name);
    assertTrue(Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.FOREGROUND_SERVICE,
      Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE, Manifest.permission.USE_FULL_SCREEN_INTENT)));
  }
}
