package com.renvoro.carrom3dfree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * Loads drawable resources into OpenGL ES 2.0 textures. Needs a current GL context, so it runs on
 * the GL thread. A failure is thrown as a RuntimeException instead of returning the unusable
 * handle 0.
 */
public class TextureHelper {

    /**
     * The drawable is decoded at its own pixel size (no density scaling). The new texture is left
     * bound to GL_TEXTURE_2D, so a glGenerateMipmap right after the call acts on it. The filters
     * set here are GL_LINEAR for both min and mag, which need no mipmaps: textures that are never
     * given mipmaps (the pieces) are drawn with these, and callers that build mipmaps set a mipmap
     * min filter themselves before drawing. The wrap mode keeps the GL default, GL_REPEAT.
     */
    public static int loadTexture(final Context context, final int resourceId)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (bitmap == null)
            throw new RuntimeException("Error decoding texture resource 0x" + Integer.toHexString(resourceId) + ".");
        return loadTexture(bitmap);
    }

    /**
     * Uploads the bitmap into a new texture, left bound with the filters above, and recycles it.
     */
    static int loadTexture(final Bitmap bitmap)
    {
        final int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        if (textureHandle[0] == 0) {
            bitmap.recycle();
            throw new RuntimeException("Error generating texture name.");
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels now live in GL, so the bitmap memory can go at once.
        bitmap.recycle();

        return textureHandle[0];
    }
}
