package com.melterio.log;

import android.util.Log;

import com.melterio.basic.Logger;

public class AndroidLogger implements Logger.PlatformLogger
{
    @Override
    public void log(int level, String tag, String message)
    {
        // Levels 0 to 4 map to verbose, info, debug, warn and error in that order, so info sits
        // below debug; any other level is dropped silently.
        switch (level)
        {
            case 0:
                Log.v(tag, message);
                break;
            case 1:
                Log.i(tag, message);
                break;
            case 2:
                Log.d(tag, message);
                break;
            case 3:
                Log.w(tag, message);
                break;
            case 4:
                Log.e(tag, message);
                break;
            default:
                break;
        }
    }
}
