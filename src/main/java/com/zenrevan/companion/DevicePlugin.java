package com.zenrevan.companion;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The "Device" plugin that MainActivity registers; the page reaches it through the bridge.
 */
@CapacitorPlugin(name = "Device")
public class DevicePlugin extends Plugin {
}
