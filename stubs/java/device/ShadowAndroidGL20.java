/*
 * Stand-in for the device's GPU: LibGDX's GL20 on Android draws nothing here. It names an
 * "OpenGL ES 2.0" context, lets shaders compile and link and frame buffers complete; every other
 * call is a no-op.
 */
package device;

import com.badlogic.gdx.backends.android.AndroidGL20;
import com.badlogic.gdx.graphics.GL20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidGL20.class)
public class ShadowAndroidGL20 {

    /**
     * Empty, so LibGDX's static block, which calls the native init(), never runs here.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public String glGetString(int name) {
        return name == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
    }

    @Implementation
    public void glGetShaderiv(int shader, int pname, IntBuffer params) {
        params.put(0, pname == GL20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    public int glCheckFramebufferStatus(int target) {
        return GL20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    public void glGetProgramiv(int program, int pname, IntBuffer params) {
        params.put(0, pname == GL20.GL_LINK_STATUS ? 1 : 0);
    }
}
