/*
 * Stand-in for the DRM device (a Robolectric shadow of MediaDrm): answers
 * PROPERTY_DEVICE_UNIQUE_ID with the bytes of the system property device.id, and nothing more.
 */
package stubs;

import android.media.MediaDrm;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        // Other properties give null here; MediaDrm asks its DRM plugin.
        if (!MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName)) return null;
        return System.getProperty("device.id", "stand-in-device").getBytes(StandardCharsets.UTF_8);
    }
}
