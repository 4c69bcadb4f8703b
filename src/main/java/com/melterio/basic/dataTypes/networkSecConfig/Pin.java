package com.melterio.basic.dataTypes.networkSecConfig;

import java.util.Arrays;

/**
 * A public key pin: the digest of a SubjectPublicKeyInfo and the algorithm that made it.
 */
public final class Pin {
    public final String digestAlgorithm;
    public final byte[] digest;

    public Pin(String digestAlgorithm, byte[] digest) {
        this.digestAlgorithm = digestAlgorithm;
        this.digest = digest;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Pin)) {
            return false;
        }
        Pin pin = (Pin) other;
        // Arrays.equals compares the digest bytes, not the array references, so two pins read
        // separately for the same key are equal.
        return digestAlgorithm.equals(pin.digestAlgorithm) && Arrays.equals(digest, pin.digest);
    }

    @Override
    public int hashCode() {
        // Hashes the array contents, matching equals; hashing the reference would put equal pins
        // in different buckets.
        return digestAlgorithm.hashCode() * 31 + Arrays.hashCode(digest);
    }
}
