package com.melterio.MELTERIOMobile;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class MobileIronConfigReceiver extends IntentService {

	public static final String ACTION_MOBILEIRON_REQUEST_CONFIG = "com.mobileiron.REQUEST_CONFIG";
	public static final String CONFIG_INTENT = "config_intent";
	// Only a sender holding it (this app) is heard by RemoteConfigResolver.
	public static final String CONFIG_PERMISSION = "com.cloudboxshare.permission.REMOTE_CONFIG";
	public static final String MOBILEIRON_REQUEST_CONFIG_PACKAGENAME = "packageName";
	
	// The name is used for the worker thread
    public MobileIronConfigReceiver(String name) {
		super(name);
	}
	// Default constructor
    public MobileIronConfigReceiver() {
        super("com.melterio.MELTERIOMobile.MobileIronConfigReceiver");
    }
    
    protected void onHandleIntent(Intent intent) 
    {
        if(intent.getAction().equals("com.mobileiron.HANDLE_CONFIG" ))
        {
            Bundle config = intent.getBundleExtra("config");
			
			Intent i = new Intent(CONFIG_INTENT);
			i.setPackage(getPackageName());
			for(String key : config.keySet())
			{
				String val = config.getString(key);
				i.putExtra(key, val);
			}
			sendBroadcast(i);
			
        	// always respond that the config was applied
            startService((Intent)intent.getParcelableExtra("configAppliedIntent"));
        }
    }
}
