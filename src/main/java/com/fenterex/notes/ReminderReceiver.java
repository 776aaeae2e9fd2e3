/*
 * Passes a fired reminder alarm on to ReminderService along with all of the alarm intent's extras.
 * From Android O, a background app cannot start a plain service, so startForegroundService is used
 * there.
 */
package com.fenterex.notes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ReminderReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
	
		// dismiss and id are read only for the log lines.
		boolean dismiss = intent.getBooleanExtra("dismiss", false);
		
		int id = intent.getIntExtra("id", -1);
		
		Utils.Log("reminder receiver : action -  " + intent.getAction());
		Utils.Log("reminder receiver --- dismiss : " + dismiss + " id : " + id);
		
		Intent i = new Intent(context, ReminderService.class);
		i.putExtras(intent.getExtras());

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			context.startService(i);
		}
		else {
			context.startForegroundService(i);
		}

	}
}
