// Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

public class DeviceControl {
    /** Changes nothing here: the backlight is the phone's. */
    public static void setLights(int light, int level) {
    }
}
