package com.briteto.stillguard;

import android.Manifest;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the web layer's part: starts the app, calls StillGuardNative.start with -Doptions (JSON),
 * sends -Dreadings ("x,y,z x,y,z") to the accelerometer a second apart, lets -Dminutes pass, then
 * calls alarmStop and stop, printing what the app shows after each step. Run by the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class StillGuardExample {
  private AndroidHost host;

  @Test
  public void run() throws Exception {
    host = new AndroidHost();
    JSObject started = host.call("start", new JSObject(System.getProperty("options", "{}")));
    if (host.activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      report("start (notification permission asked)", started);
      started = host.allowPermission();
    }
    host.runServiceIntents();
    report("start (permission allowed)", started);
    for (String reading : System.getProperty("readings", "").trim().split("\\s+")) {
      if (reading.isEmpty()) continue;
      String[] xyz = reading.split(",");
      host.pass(Duration.ofSeconds(1));
      host.sense(Float.parseFloat(xyz[0]), Float.parseFloat(xyz[1]), Float.parseFloat(xyz[2]));
      report("1 s later, reading " + reading, null);
    }
    String minutes = System.getProperty("minutes", "0");
    host.pass(Duration.ofMinutes(Long.parseLong(minutes)));
    report(minutes + " min passed", null);
    JSObject alarmStopped = host.call("alarmStop", new JSObject());
    host.runServiceIntents();
    report("alarmStop", alarmStopped);
    JSObject stopped = host.call("stop", new JSObject());
    host.runServiceIntents();
    report("stop", stopped);
  }

  private void report(String step, JSObject result) {
    System.out.println("== " + step);
    if (result != null) System.out.println("   result:  " + result);
    System.out.println("   status:  " + host.call("status", new JSObject()));
    System.out.println("   monitor: " + host.monitorText());
    System.out.println("   alarm:   " + (host.notification(42) != null ? "on" : "off")
      + (host.alarmPageOpened() ? ", alarm page opened" : ""));
  }
}
