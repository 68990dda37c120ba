package com.quamerix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The single Activity that hosts the Capacitor bridge.
 */
public class MainActivity extends BridgeActivity {

  /**
   * onCreate is overridden only to register the plugin; BridgeActivity does all remaining setup.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register the Bluetooth Classic SPP printing plugin before super.onCreate
    // so it is available to the bridge as soon as it initialises.
    registerPlugin(BtThermalPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
