/*
 * Registers the StillGuardNative plugin before super.onCreate starts the Capacitor bridge, so the
 * web layer can reach it.
 */
package com.briteto.stillguard;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(StillGuardPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
