/*
 * Checks two manifest-driven setups in Robolectric's packaged app. Glide must find the app's
 * module and end up decoding in full colour, and every service class the app starts must have a
 * service entry. Glide's private decodeFormat field is read by reflection.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesInFullColour() throws Exception {
        Glide glide = Glide.get(app);
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void everyServiceTheAppStartsIsDeclared() throws Exception {
        for (Class<?> service : new Class<?>[] {AudioCacheService.class, FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class, Audioplayer_1605337124_2784ddf952_PlaylistManager.class}) {
            // getServiceInfo throws NameNotFoundException for an undeclared component, which fails
            // the test. The name check confirms that the entry belongs to this class.
            assertEquals(service.getName(), app.getPackageManager().getServiceInfo(new ComponentName(app, service), 0).name);
        }
    }
}
