/*
 * Saves a registered index on a worker thread and reports SAVED or ERROR as a local broadcast.
 * onCreate puts the service in the foreground before any intent is handled. The two static helpers
 * are shared with the other cache workers, which reuse the same notification id and the same reply
 * format.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.getMap) to the app's private
 * file of that name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public static final String EXTRA_FILENAME = "com.example.sholawatbanjarimqoffline.extra.FILENAME";

	public static final String BROADCAST_SAVED = "com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.example.sholawatbanjarimqoffline.AudioCacheSaver.broadcast.ERROR";

	// id of the foreground notification of the workers, apart from the download notification
	static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		// ERROR is the default, so an unregistered name and a failed write both report it.
		// MODE_PRIVATE replaces any earlier content of the file.
		String action = BROADCAST_ERROR;
		if (map != null) {
			try {
				map.save(openFileOutput(fileName, Context.MODE_PRIVATE));
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast(this, action, intent);
	}

	// a worker started with startForegroundService enters the foreground itself on Android 8 and later
	static void startForeground(Service service) {
		// Below Android 8 nothing is shown; from 8 on, the service posts a sync-icon notification
		// on the channel "audio_cache".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build());
		}
	}

	// sends a worker's result with the extras of its request
	static void broadcast(Context context, String action, Intent request) {
		// The reply carries the default category and a copy of the request's extras, such as the
		// file name, so receivers can match it to its request. The broadcast stays inside the
		// app's process.
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null)
			intent.putExtras(request.getExtras());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
