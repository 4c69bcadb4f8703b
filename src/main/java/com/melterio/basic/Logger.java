/*
 * A static logging front: until init installs a PlatformLogger, log prints only the message to
 * standard output, dropping level and tag. After that, every call goes to the installed logger
 * with the 0–4 verbosity passed through.
 */
package com.melterio.basic;

public class Logger 
{
  	public static final int VERBOSE = 0;
  	public static final int INFO = 1;
  	public static final int DEBUG = 2;
  	public static final int WARNING = 3;
  	public static final int ERROR = 4;

  	/**
  	 * Shared by all callers; init(null) goes back to standard output.
  	 */
  	static PlatformLogger platformLogger = null;

  	public static void init(PlatformLogger platformLogger)
  	{
   	Logger.platformLogger = platformLogger;
  	}

  	public static void log(int verbosity, String tag, String message)
  	{
   	if (platformLogger == null) 
   	{
   	 	System.out.println(message);
   	} 
   	else 
   	{
   	 	platformLogger.log(verbosity, tag, message);
   	}
  	}

  	public interface PlatformLogger
  	{
     	void log(int verbosity, String tag, String message);
  	}
}
