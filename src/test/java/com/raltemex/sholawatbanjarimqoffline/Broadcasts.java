/*
 * Resets the app's LocalBroadcastManager singleton and then records, in arrival order, every local
 * broadcast that matches the given actions with the DEFAULT category. Tests read the record
 * through actions() or last(). Both first drain the main looper so that broadcasts queued by
 * LocalBroadcastManager are delivered before the list is read.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, in the order they arrive. */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Filled by onReceive on the main looper. Tests clear it between steps to start a new
     * sequence.
     */
    final List<Intent> received = new ArrayList<>();

    /** A filter for local broadcasts of the given actions, category DEFAULT. */
    static final class Filter extends IntentFilter {
        Filter(String... actions) {
            for (String action : actions) {
                addAction(action);
            }
            addCategory(Intent.CATEGORY_DEFAULT);
        }
    }

    /** Each test starts with a new LocalBroadcastManager, as a new process does, since the sandbox keeps statics. */
    Broadcasts(String... actions) throws ReflectiveOperationException {
        // Clearing the private static mInstance by reflection makes getInstance build a new
        // manager, dropping receivers registered by earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, new Filter(actions));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the text after the last dot, so PREFIX +
            // "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String action) {
        shadowOf(Looper.getMainLooper()).idle();
        // Scans from the end so that the most recent match is returned; null if no such broadcast
        // arrived.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(action)) {
                return received.get(i);
            }
        }
        return null;
    }
}
