/*
 * doInBackground deletes each path, and onPostExecute hands the combined result to the callback on
 * the main thread.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then reports the outcome on the main thread
@SuppressWarnings("deprecation")
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The non-short-circuit &= keeps deleting after a failure; one missing or undeletable
			// file makes the result false, and an empty path list gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onComplete(success);
	}
}
