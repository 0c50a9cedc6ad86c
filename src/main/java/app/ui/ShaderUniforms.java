package app.ui;

import com.badlogic.gdx.math.Matrix4;

/**
 * Holds vertex and fragment shader source text plus the matrix uniforms.
 */
public class ShaderUniforms {
    public String vertexSource, fragmentSource;
    public o1<String, Matrix4> matrixUniforms;
}
