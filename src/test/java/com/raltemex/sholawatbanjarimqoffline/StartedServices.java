/*
 * Finds the newest start request for the given IntentService in Robolectric's record, builds the
 * service from that intent and calls its onHandleIntent on the test thread, then idles the main
 * looper so work it posted runs before the test checks results.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs a worker that the app started, as the host would: created from its intent, then handed it. */
final class StartedServices {
    private StartedServices() {
    }

    /** Runs the last started service of the type, then delivers its broadcasts; returns its intent, or null. */
    static Intent runLast(Class<? extends IntentService> type) throws Exception {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // Scans from the end so the newest matching intent wins when the type was started more
        // than once; older ones are not run.
        for (int i = started.size() - 1; i >= 0; i--) {
            Intent intent = started.get(i);
            if (intent.getComponent().getClassName().equals(type.getName())) {
                IntentService service = Robolectric.buildService(type, intent).create().get();
                // getDeclaredMethod only sees a method the type itself declares, so the type must
                // override onHandleIntent; setAccessible permits the protected call.
                Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service, intent);
                shadowOf(Looper.getMainLooper()).idle();
                return intent;
            }
        }
        return null;
    }
}
