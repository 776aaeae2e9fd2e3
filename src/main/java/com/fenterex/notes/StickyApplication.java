/*
 * Application class that installs MultiDex on start and carries an app-wide AppData field.
 */
package com.fenterex.notes;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

public class StickyApplication extends MultiDexApplication {
	public AppData mAppData;

	@Override
	public void onCreate() {
		super.onCreate();
		MultiDex.install(this);
	}

}
