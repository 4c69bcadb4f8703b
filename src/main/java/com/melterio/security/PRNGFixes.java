package com.melterio.security;

import android.os.Build;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Works around the weak seeding of the OpenSSL random generator on Android 4.1 to 4.3 by mixing
 * bytes of /dev/urandom into it. Later platforms seed it properly and need nothing.
 */
public final class PRNGFixes {
    private static final int SEED_LENGTH = 1024;

    private PRNGFixes() {
    }

    public static void apply() {
        // Only API 16 to 18 are reseeded; on any other level apply returns without reading or
        // seeding anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        try {
            byte[] seed = new byte[SEED_LENGTH];
            DataInputStream urandom = new DataInputStream(new FileInputStream(new File("/dev/urandom")));
            try {
                // readFully throws EOFException if fewer than SEED_LENGTH bytes arrive, so a short
                // seed is never passed on.
                urandom.readFully(seed);
            } finally {
                urandom.close();
            }
            Class.forName("org.apache.harmony.xnet.provider.jsse.NativeCrypto")
                    .getMethod("RAND_seed", byte[].class)
                    .invoke(null, (Object) seed);
        } catch (IOException | ReflectiveOperationException e) {
            // Any read or reflection failure ends in an unchecked SecurityException instead of
            // returning as if seeded.
            throw new SecurityException("Failed to seed OpenSSL PRNG", e);
        }
    }
}
