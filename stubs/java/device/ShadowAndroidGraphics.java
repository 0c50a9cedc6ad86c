/*
 * Stand-in for the device's GPU: Robolectric has no EGL, so LibGDX's Android graphics is told that
 * OpenGL ES 2.0 is there. The frame driver (Device) plays the GL thread.
 */
package device;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics {

    @Implementation
    protected boolean checkGL20() {
        // Always true here; LibGDX asks EGL for an ES 2.0 config.
        return true;
    }
}
