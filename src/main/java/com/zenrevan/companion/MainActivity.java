package com.zenrevan.companion;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity; only plugins registered here are reachable from the web layer.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 1. Register the plugins BEFORE calling super.onCreate
        registerPlugin(ScannerPlugin.class);
        registerPlugin(DevicePlugin.class);

        // 2. Call super.onCreate to create the Bridge and load the Web App
        super.onCreate(savedInstanceState);
    }
}
