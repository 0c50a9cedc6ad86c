/*
 * Plain holder pairing vertex and fragment shader source with named matrix uniforms.
 */
package app.ui;

import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.ArrayMap;

public class ShaderUniforms {
    public String vertexSource, fragmentSource;
    public ArrayMap<String, Matrix4> matrixUniforms;
}
