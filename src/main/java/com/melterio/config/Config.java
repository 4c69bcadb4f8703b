/*
 * Reads a whole asset file into a UTF-8 string, copying it in 4096-byte chunks until the stream
 * ends.
 */
package com.melterio.config;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's configuration files from its assets.
 */
public class Config {
    public static String readAssetsFile(Context context, String fileName) throws IOException {
        InputStream inputStream = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, read);
            }
            return content.toString("UTF-8");
        } finally {
            // Runs even when reading or decoding throws. If open itself fails, its IOException
            // propagates with nothing to close.
            inputStream.close();
        }
    }
}
