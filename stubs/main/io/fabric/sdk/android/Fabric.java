package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, which no registry serves: crash reporting, so it takes its kits and does
 * nothing more.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
