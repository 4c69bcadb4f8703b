/*
 * Forwards log messages from the shared Logger abstraction to the Android system log, picking the
 * Log method that matches the numeric level.
 */
package com.melterio.log;

import android.util.Log;

import com.melterio.basic.Logger;

public class AndroidLogger implements Logger.PlatformLogger
{
    @Override
    public void log(int level, String tag, String message)
    {
        switch (level)
        {
            case Logger.VERBOSE:
                Log.v(tag, message);
                break;
            case Logger.INFO:
                Log.i(tag, message);
                break;
            case Logger.DEBUG:
                Log.d(tag, message);
                break;
            case Logger.WARNING:
                Log.w(tag, message);
                break;
            case Logger.ERROR:
                Log.e(tag, message);
                break;
            // Levels other than the five listed are dropped silently and nothing is written.
            default:
                break;
        }
    }
}
