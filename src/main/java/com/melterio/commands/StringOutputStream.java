package com.melterio.commands;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects a response body in memory; toString gives it as UTF-8 text.
 */
public class StringOutputStream extends ByteArrayOutputStream {
    @Override
    public synchronized String toString() {
        // Synchronized like the inherited writes, so buf and count are read together; always
        // decoded as UTF-8, whatever the device charset.
        return new String(buf, 0, count, Charset.forName("UTF-8"));
    }
}
