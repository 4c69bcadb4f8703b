/*
 * Adds onAuthorized, which runs the post-authorization stage on the current mapper once. It
 * creates the initializer if none exists and then sets the shared flag.
 */
package com.melterio.core.application;

import com.melterio.initializer.MainAppInitializer;

public class MelterioApplication extends BaseMelterioApplication {

    public void onAuthorized() {
        if (!mIsMapperFullyInitializedAfterAuthorization) {
            if (mAppInitializer == null) {
                mAppInitializer = new MainAppInitializer();
            }
            mAppInitializer.afterAuthorizedInit(this, getMapper());
            mIsMapperFullyInitializedAfterAuthorization = true;
        }
    }
}
