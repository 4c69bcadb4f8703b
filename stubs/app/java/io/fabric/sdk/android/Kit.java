// Stand-in for the crash-reporting SDK's kit type (no registry serves that SDK): a kit that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected void onStart(Context context) {
    }
}
