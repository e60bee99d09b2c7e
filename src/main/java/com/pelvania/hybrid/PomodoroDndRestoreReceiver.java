package com.pelvania.hybrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Restores the Pomodoro Do Not Disturb state when the broadcast arrives.
 */
public final class PomodoroDndRestoreReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		// Any broadcast delivered here disables Pomodoro Do Not Disturb, whatever its action or
		// extras.
		PomodoroDnd.disable(context);
	}
}
