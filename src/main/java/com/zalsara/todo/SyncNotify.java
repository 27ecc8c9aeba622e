/*
 * Receives the broadcast SyncClient sends after replaying changes and, only when the attached
 * activity is an ActMain, shows a toast with the changed-record count and refreshes that activity.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class SyncNotify extends BroadcastReceiver {

	private Activity activity = null;

	public SyncNotify(Activity act) {
		activity = act;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (activity instanceof ActMain) {
    		// SyncClient sends this broadcast only for a count above 0; a missing extra reads as
    		// 0.
    		int count = intent.getIntExtra("count", 0);
    		Toast toast = Toast.makeText(activity, Main.res.getString(R.string.msgSynced) + " " + count, Toast.LENGTH_SHORT);
            toast.show();
    		((ActMain) activity).refresh();
    	}
    }
}
