/*
 * Builds a red lock-screen alarm page in code, with a title, a message and two buttons. Both
 * buttons call StillGuardService.stopAlarm, which only sends the stop-alarm action to the service,
 * so sound and vibration are stopped there and not here. The service opens this page when the idle
 * limit is reached, either directly or through the alarm notification's full-screen intent.
 */
package com.briteto.stillguard;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Full-screen alarm screen, shown over the lock screen when the inactivity
 * limit is missed. "I'm OK" stops the alarm and closes the screen;
 * "Silence sound" stops the alarm but leaves the screen open.
 */
public class AlarmActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // From API 27 the activity methods take the place of the window flags that older releases use,
    // and both paths let the page show above the keyguard and wake the display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // Keeps the display lit while this page is in front, on every API level.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(48, 48, 48, 48);
    root.setBackgroundColor(Color.parseColor("#7f1d1d"));

    TextView title = new TextView(this);
    title.setText("StillGuard alarm");
    title.setTextSize(30f);
    title.setTextColor(Color.WHITE);
    title.setGravity(Gravity.CENTER);

    TextView body = new TextView(this);
    body.setText("No movement has been detected for longer than your limit.\nIf you are okay, stop the alarm.");
    body.setTextSize(17f);
    body.setTextColor(Color.parseColor("#fecaca"));
    body.setGravity(Gravity.CENTER);
    body.setPadding(0, 24, 0, 40);

    Button stop = new Button(this);
    stop.setText("I'm OK — stop the alarm");
    stop.setTextSize(18f);
    // The stop request is sent before finish(), so it still goes out even though the page is
    // closing.
    stop.setOnClickListener(v -> {
      StillGuardService.stopAlarm(this);
      finish();
    });

    Button silence = new Button(this);
    silence.setText("Silence sound");
    silence.setOnClickListener(v -> StillGuardService.stopAlarm(this));

    root.addView(title);
    root.addView(body);
    root.addView(stop);
    root.addView(silence);

    setContentView(root);
  }
}
