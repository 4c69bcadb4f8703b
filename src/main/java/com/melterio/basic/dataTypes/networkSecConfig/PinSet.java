package com.melterio.basic.dataTypes.networkSecConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of pins with an expiration time.
 */
public final class PinSet
{
    /**
     * Shared empty instance whose expiration of Long.MAX_VALUE means it never expires.
     */
    public static final PinSet EMPTY_PINSET = new PinSet(Collections.<Pin>emptySet(),
            Long.MAX_VALUE);

    /**
     * The pins of this set; never null.
     */
    public final Set<Pin> mPins;

    public final long mExpirationTime;

    public PinSet(Set<Pin> pins, long expirationTime)
    {
        if (pins == null)
        {
            throw new NullPointerException("mPins must not be null");
        }
        mPins = pins;
        mExpirationTime = expirationTime;
    }

    /**
     * Returns the digest algorithms used by the pins of this set.
     */
    public Set<String> getPinAlgorithms()
    {
        // Duplicates collapse, so pins sharing one algorithm yield a single entry.
        Set<String> algs = new HashSet<String>();
        for (Pin pin : mPins)
        {
            algs.add(pin.digestAlgorithm);
        }
        return algs;
    }
}
