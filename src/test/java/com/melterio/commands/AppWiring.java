package com.melterio.commands;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melterio.basic.EpicException;
import com.melterio.basic.Mapper;
import com.melterio.core.application.MelterioApplication;
import com.melterio.pluginsInterfaces.EpicRunner;

import org.robolectric.shadows.ShadowStatFs;

/**
 * The app's own wiring for the server jobs: MelterioApplication's mapper after the authorized
 * set-up that a resumed activity starts, and its epic runner.
 */
final class AppWiring {
    private static final Object NO_RESPONSE = new Object();

    private AppWiring() {
    }

    static Mapper appMapper(Context context) {
        // The device has free space (Robolectric's StatFs reports none until told).
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        MelterioApplication application = (MelterioApplication) context.getApplicationContext();
        application.onAuthorized();
        return application.getMapper();
    }

    /** Runs a request through the app's epic runner and idles the main looper until it is answered. */
    @SuppressWarnings("unchecked")
    static <T> T run(Mapper mapper, Object request) throws Exception {
        final Object[] outcome = new Object[1];
        ((EpicRunner) mapper.getValueForKey(EpicRunner.class)).handleRequest(request, mapper, new EpicRunner.ResponseHandler() {
            @Override
            public void handleResponse(Object response) {
                outcome[0] = response == null ? NO_RESPONSE : response;
            }

            @Override
            public void handleException(EpicException.EpicErrorCode errorCode, String errorData) {
                outcome[0] = new EpicException(errorCode, errorData);
            }
        });
        long deadline = System.currentTimeMillis() + 30000;
        while (outcome[0] == null) {
            assertTrue("no answer to " + request.getClass().getName(), System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (outcome[0] instanceof EpicException) {
            throw (EpicException) outcome[0];
        }
        return outcome[0] == NO_RESPONSE ? null : (T) outcome[0];
    }
}
