// Stand-in for the crash-reporting SDK's entry point (no registry serves that SDK): starts the kits it is given, on this device only.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    /**
     * This stub starts the kits again on every call, unlike Fabric, which sets up only on the
     * first.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
