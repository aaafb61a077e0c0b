package com.briteto.stillguard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

/**
 * Native foreground service: reads the accelerometer itself and triggers the
 * loud alarm on-device when no movement has been detected for longer than
 * the configured limit.
 */
public class StillGuardService extends Service implements SensorEventListener {
  /**
   * Preference file shared with StillGuardPlugin. This service writes running, lastMotionAt, steps
   * and alarmOn, and the plugin writes limitMs and threshold.
   */
  static final String PREFS = "stillguard";
  static final String ACTION_START = "com.briteto.stillguard.START";
  static final String ACTION_STOP_ALARM = "com.briteto.stillguard.STOP_ALARM";

  private static final String CHANNEL_MONITOR = "stillguard_monitor";
  private static final String CHANNEL_ALARM = "stillguard_alarm";
  /**
   * Separate ids let the alarm notification be cancelled without removing the foreground monitor
   * notification.
   */
  private static final int NOTIFICATION_MONITOR = 41;
  private static final int NOTIFICATION_ALARM = 42;

  private SensorManager sensorManager;
  private Sensor accelerometer;
  private PowerManager.WakeLock wakeLock;
  private Handler handler;
  private SharedPreferences prefs;

  /**
   * These defaults match the plugin's defaults and are replaced from preferences on every start.
   */
  private long limitMs = 28800000L;
  private float threshold = 2.5f;
  /**
   * Time of the last over-threshold reading, or of the last start or alarm stop. The ticker
   * measures idle time from this value.
   */
  private long lastMotionAt = 0L;
  private int steps = 0;
  /**
   * Stops the ticker from raising the alarm again while it is already sounding. Only clearAlarm
   * resets it.
   */
  private boolean alarmOn = false;
  private long lastStepAt = 0L;

  private Ringtone ringtone;
  private Vibrator vibrator;

  /**
   * Reschedules itself every 15 s. For example, with a limit of 480 min and no motion for 480 min,
   * idleMs >= limitMs, so raiseAlarm runs once. Stopping the alarm restarts the idle clock, so
   * with still no motion the alarm comes back once another full limit has passed.
   */
  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      long idleMs = System.currentTimeMillis() - lastMotionAt;
      updateMonitorNotification(idleMs);
      if (!alarmOn && idleMs >= limitMs) raiseAlarm();
      handler.postDelayed(this, 15000L);
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // registerListener without a Handler delivers sensor events on the main thread, the same
    // thread as this handler. So the ticker and onSensorChanged share fields without any locking.
    handler = new Handler(Looper.getMainLooper());
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    // Can be null on a device without an accelerometer. Then no readings ever arrive, and the
    // alarm fires once the limit has passed since start.
    accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager != null) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StillGuard::monitor");
      // The lock is not reference-counted, so repeated starts that check isHeld, followed by a
      // single release, leave it balanced.
      wakeLock.setReferenceCounted(false);
    }
    createChannels();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop-alarm intent restarts the idle clock and leaves the rest of the monitoring state alone;
    // with no monitoring running, the service stops again. The system passes a null intent when
    // it restarts a sticky service, and that case falls through to a full restart.
    if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
      clearAlarm();
      if (!prefs.getBoolean("running", false)) {
        stopSelf(startId);
      } else {
        lastMotionAt = System.currentTimeMillis();
        prefs.edit().putLong("lastMotionAt", lastMotionAt).apply();
      }
      return START_STICKY;
    }

    limitMs = prefs.getLong("limitMs", limitMs);
    threshold = prefs.getFloat("threshold", threshold);
    // Every start resets the idle clock to now, so a repeated start pushes the alarm back.
    lastMotionAt = System.currentTimeMillis();
    lastStepAt = 0L;
    steps = 0;
    alarmOn = false;

    prefs.edit()
      .putBoolean("running", true)
      .putLong("lastMotionAt", lastMotionAt)
      .putInt("steps", 0)
      .apply();

    // Must run soon after startForegroundService, and it also replaces the monitor notification's
    // text with "Starting…".
    startForeground(NOTIFICATION_MONITOR, monitorNotification("Starting…"));

    if (accelerometer != null) {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }
    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();

    // Removing the callbacks first means repeated starts keep only one ticker chain. The first
    // tick comes 5 s later.
    handler.removeCallbacks(ticker);
    handler.postDelayed(ticker, 5000L);
    return START_STICKY;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0], y = event.values[1], z = event.values[2];
    // At rest the magnitude is about 9.81. With a threshold of 2.5, readings below about 7.31 or
    // above 12.31 count as motion.
    double magnitude = Math.sqrt(x * x + y * y + z * z);
    if (Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > threshold) {
      long now = System.currentTimeMillis();
      lastMotionAt = now;
      // Count at most one step per 450ms of continuous movement.
      if (now - lastStepAt > 450L) {
        steps += 1;
        lastStepAt = now;
      }
      // Saved on every reading that counts as motion, so that status() sees fresh values.
      prefs.edit().putLong("lastMotionAt", now).putInt("steps", steps).apply();
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {}

  private void updateMonitorNotification(long idleMs) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    manager.notify(NOTIFICATION_MONITOR, monitorNotification(describe(idleMs)));
  }

  private String describe(long idleMs) {
    // Integer division truncates. For example, 119999 ms shows as 1 min, and 28800000 ms shows as
    // 480 min.
    long mins = idleMs / 60000L;
    long limitMins = limitMs / 60000L;
    return "No steps for " + mins + " min · alarm at " + limitMins + " min";
  }

  private void raiseAlarm() {
    alarmOn = true;
    prefs.edit().putBoolean("alarmOn", true).apply();

    // The full-screen intent lets the system show AlarmActivity over the lock screen. The action
    // button sends ACTION_STOP_ALARM back to this service.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALARM)
      .setSmallIcon(android.R.drawable.ic_dialog_alert)
      .setContentTitle("StillGuard alarm")
      .setContentText("No movement detected. Tap to open and stop the alarm.")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setAutoCancel(false)
      .setOngoing(true)
      .setFullScreenIntent(alarmIntent(), true)
      .addAction(0, "Stop alarm", stopAlarmPending());

    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.notify(NOTIFICATION_ALARM, builder.build());

    // Any failure to get or play the ringtone is swallowed, so the vibration and the activity
    // launch still happen.
    try {
      Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      ringtone = RingtoneManager.getRingtone(getApplicationContext(), uri);
      ringtone.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build());
      ringtone.play();
    } catch (Exception ignored) {}

    vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (vibrator != null && vibrator.hasVibrator()) {
      // Wait 0, vibrate 700, pause 300, vibrate 700, pause 300, then vibrate 1200 ms. A repeat
      // index of 0 loops the whole pattern until cancel() is called.
      long[] pattern = new long[] {0, 700, 300, 700, 300, 1200};
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
      } else {
        vibrator.vibrate(pattern, 0);
      }
    }

    // The page is also started directly, in addition to the notification's full-screen intent.
    Intent alarmActivity = new Intent(this, AlarmActivity.class);
    alarmActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(alarmActivity);
  }

  private PendingIntent alarmIntent() {
    Intent intent = new Intent(this, AlarmActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request codes 0, 1 and 2 keep the three PendingIntents distinct, so FLAG_UPDATE_CURRENT
    // never overwrites one with another.
    return PendingIntent.getActivity(this, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent stopAlarmPending() {
    Intent intent = new Intent(this, StillGuardService.class).setAction(ACTION_STOP_ALARM);
    return PendingIntent.getService(this, 1, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Called by AlarmActivity and by the plugin. If the service is not running, this creates it, and
   * onStartCommand only clears the alarm and stops it again without starting any monitoring.
   */
  static void stopAlarm(Context context) {
    Intent intent = new Intent(context, StillGuardService.class).setAction(ACTION_STOP_ALARM);
    context.startService(intent);
  }

  /**
   * Works even when no alarm is active, because each release step checks for null first.
   */
  private void clearAlarm() {
    alarmOn = false;
    prefs.edit().putBoolean("alarmOn", false).apply();
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(NOTIFICATION_ALARM);
    try {
      if (ringtone != null) ringtone.stop();
    } catch (Exception ignored) {}
    if (vibrator != null) vibrator.cancel();
    ringtone = null;
    vibrator = null;
  }

  private Notification monitorNotification(String text) {
    Intent launch = new Intent(this, MainActivity.class);
    PendingIntent content = PendingIntent.getActivity(this, 2, launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    return new NotificationCompat.Builder(this, CHANNEL_MONITOR)
      .setSmallIcon(android.R.drawable.ic_menu_compass)
      .setContentTitle("StillGuard")
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(content)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void createChannels() {
    // Channels exist only from API 26. Below that, NotificationCompat ignores the channel ids
    // given to the builders.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;

    NotificationChannel monitor = new NotificationChannel(
      CHANNEL_MONITOR, "StillGuard monitoring", NotificationManager.IMPORTANCE_LOW);

    NotificationChannel alarm = new NotificationChannel(
      CHANNEL_ALARM, "StillGuard alarm", NotificationManager.IMPORTANCE_HIGH);
    alarm.setBypassDnd(true);
    alarm.enableVibration(true);

    // Creating a channel that already exists does not change its importance, so changes to these
    // settings do not reach channels already on the device.
    manager.createNotificationChannel(monitor);
    manager.createNotificationChannel(alarm);
  }

  @Override
  public void onDestroy() {
    // Drops the pending ticker so that it cannot fire after the service is gone.
    handler.removeCallbacksAndMessages(null);
    if (sensorManager != null) sensorManager.unregisterListener(this);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    clearAlarm();
    prefs.edit().putBoolean("running", false).apply();
    // Removes the monitor notification along with the foreground state.
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only ever started, never bound.
    return null;
  }
}
