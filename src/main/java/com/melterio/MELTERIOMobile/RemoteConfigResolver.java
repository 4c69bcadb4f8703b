/*
 * Fetches one string setting from the device-management agent when the app runs MDM-wrapped. Each
 * call registers a receiver for the config broadcast, sends a request-config intent to the agent's
 * service, then blocks the calling thread. The thread polls a flag under a shared lock until the
 * receiver stores a value for the key or the timeout passes, and the receiver is unregistered in
 * both cases.
 */
package com.melterio.MELTERIOMobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.melterio.basic.Logger;
import com.melterio.core.application.BaseMelterioApplication;
import com.melterio.pluginsInterfaces.ConfigResolver;

import java.util.List;

public class RemoteConfigResolver implements ConfigResolver {

	private static String TAG = RemoteConfigResolver.class.getSimpleName();
	private Context mContext;
	
	public RemoteConfigResolver(Context context) {
		mContext = context;
	}
	
	@Override
	public String getStringConfig(String key, long timeOut) {
		// A new instance per call gives each request its own receiver, key, lock and result.
		InternalConfigResolver resolver = new InternalConfigResolver();
		return resolver.getStringConfigInternal(key, timeOut);
	}
	
	private class InternalConfigResolver {
		private boolean mWaiting = false;
		private final Object mSyncLock = new Object();
		private String mConfigKeyString;
		private String mConfigValueString;
		
		String getStringConfigInternal(String key, long timeOut) {
			
			String ret = null;
			// When not wrapped, null is returned at once and no receiver is registered.
			if (!BaseMelterioApplication.isMdmWrapped()) {
				return ret;
			}
			
			mConfigKeyString = key;
			// The receiver is registered before the request is sent, so a fast reply is not
			// missed.
			mContext.registerReceiver(mConfigReceiver, new IntentFilter(MobileIronConfigReceiver.CONFIG_INTENT),
					MobileIronConfigReceiver.CONFIG_PERMISSION, null);
			Intent intent = new Intent(MobileIronConfigReceiver.ACTION_MOBILEIRON_REQUEST_CONFIG);
			intent.putExtra(MobileIronConfigReceiver.MOBILEIRON_REQUEST_CONFIG_PACKAGENAME, mContext.getPackageName());
			// Android 5 and later start only explicit service intents: the agent's service that takes the action is named.
			List<ResolveInfo> agents = mContext.getPackageManager().queryIntentServices(intent, 0);
			// With no matching agent service, the intent is sent unchanged.
			if (!agents.isEmpty()) {
				intent.setClassName(agents.get(0).serviceInfo.packageName, agents.get(0).serviceInfo.name);
			}
			mContext.startService(intent);
			mWaiting = true;
			ret = waitForConfig(timeOut);
			return ret;
		}
		
		private String waitForConfig(long timeOut) {
			String ret = null;
			long startTime = System.currentTimeMillis();
			
			while (true) {
				try {
					// An interrupt is printed and polling goes on; it does not end the wait.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				ret = null;
				boolean done = false;
				synchronized (mSyncLock) {
					// With timeOut 500 and a reply after about 120 ms, the value is returned on
					// the next 10 ms poll.
					if (!mWaiting) {
						mContext.unregisterReceiver(mConfigReceiver);
						ret = mConfigValueString;
						done = true;
					} 
				}
				
				if (done) {
					break;
				}
				
				long currentTime = System.currentTimeMillis();
				long actualDuration = currentTime - startTime;
				// The comparison is strict, so a timeOut of 0 still allows one poll.
				if (actualDuration > timeOut) {
					ret = null;
					Logger.log(Logger.ERROR, TAG, "Remote Config Timeout for " + mConfigKeyString);
					mContext.unregisterReceiver(mConfigReceiver);
					break;
				}
			}

			return ret;
		}
		
		private BroadcastReceiver mConfigReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts without the requested key are ignored, and the wait continues.
				if (intent.getAction().equals(MobileIronConfigReceiver.CONFIG_INTENT) &&
						intent.hasExtra(mConfigKeyString)) {
					synchronized (mSyncLock) {
						mConfigValueString = intent.getStringExtra(mConfigKeyString);
						mWaiting = false;
					}
				}
			}
		};
	}
}
