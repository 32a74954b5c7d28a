package com.renvoro.carrom3dfree;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles GLSL shaders and links them into programs for the renderers. Both calls need a current
 * GL context, so they run on the GL thread. A failure is logged with the GL info log and thrown as
 * a RuntimeException, because a handle of 0 would only fail later, silently, at draw time.
 */
public class ShaderHelper {

    private static final String TAG = "ShaderHelper";

    /**
     * shaderType is GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER. A null source, which
     * RawResourceReader returns when reading fails, is reported like a compile error.
     */
    public static int compileShader(final int shaderType, final String shaderSource)
    {
        if (shaderSource == null)
            throw new RuntimeException("Error compiling shader: no source.");

        final int shaderHandle = GLES20.glCreateShader(shaderType);
        if (shaderHandle == 0)
            throw new RuntimeException("Error creating shader.");

        GLES20.glShaderSource(shaderHandle, shaderSource);
        GLES20.glCompileShader(shaderHandle);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            final String infoLog = GLES20.glGetShaderInfoLog(shaderHandle);
            Log.e(TAG, "Error compiling shader: " + infoLog);
            GLES20.glDeleteShader(shaderHandle);
            throw new RuntimeException("Error compiling shader: " + infoLog);
        }

        return shaderHandle;
    }

    /**
     * Each name in attributes is bound to its index in the array before linking, so a_Position is
     * always location 0 in every program. The names must match the attributes declared in the
     * vertex shader; a name the shader lacks is ignored by GL. attributes may be null.
     */
    public static int createAndLinkProgram(final int vertexShaderHandle, final int fragmentShaderHandle,
            final String[] attributes)
    {
        final int programHandle = GLES20.glCreateProgram();
        if (programHandle == 0)
            throw new RuntimeException("Error creating program.");

        GLES20.glAttachShader(programHandle, vertexShaderHandle);
        GLES20.glAttachShader(programHandle, fragmentShaderHandle);

        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++)
                GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
        }

        GLES20.glLinkProgram(programHandle);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            final String infoLog = GLES20.glGetProgramInfoLog(programHandle);
            Log.e(TAG, "Error linking program: " + infoLog);
            GLES20.glDeleteProgram(programHandle);
            throw new RuntimeException("Error linking program: " + infoLog);
        }

        return programHandle;
    }
}
