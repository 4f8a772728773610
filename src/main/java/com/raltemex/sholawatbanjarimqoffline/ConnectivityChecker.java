/*
 * Answers through one static method whether the active network is connected; the static context
 * must be set before the first call, or it fails.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device has a connected network; AudioCacheService hands it the application context
final class ConnectivityChecker {
	static Context context;

	private ConnectivityChecker() {
	}

	@SuppressWarnings("deprecation")
	static boolean isAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both count as unavailable.
		NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}
}
