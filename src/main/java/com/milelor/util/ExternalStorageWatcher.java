/*
 * Listens for storage media broadcasts (mounted, unmounted, removed, eject and bad removal) and
 * passes each action string and its volume URI to the one listener given at construction. Callers
 * register the receiver with start and remove it with stop, and start must run before stop.
 */
package com.milelor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

public class ExternalStorageWatcher extends BroadcastReceiver {
	public static final String TAG = "ExternalStorageWatcher";
	public static interface OnStatusChangeListener
	{
		public void OnExternalStorageStatusChange(String status, Uri uri);
	}
	
	private OnStatusChangeListener	statusChangeListener = null;
	private Context					ctx = null;
	
	public ExternalStorageWatcher(Context ctx, OnStatusChangeListener statusChangeLstn)
	{
		this.ctx = ctx;
		this.statusChangeListener = statusChangeLstn;
	}
	
	public void start()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file URI as their data, and an intent with data matches only a
		// filter that names its scheme, so without this line no action would arrive.
		filter.addDataScheme("file");
		ctx.registerReceiver(this, filter);
	}
	
	public void stop()
	{
		ctx.unregisterReceiver(this);
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, intent.getAction() + " Storage: " + intent.getData());
		if (null != statusChangeListener)
		{
			statusChangeListener.OnExternalStorageStatusChange(intent.getAction(), intent.getData());
		}
	}
}
