/*
 * OpenGL surface view for the game, which can be built from code or from a layout's XML
 * attributes.
 */
package com.renvoro.carrom3dfree;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GameSurfaceView extends GLSurfaceView {

	GameActivity activity;
	
	public GameSurfaceView(Context context) {
		super(context);
	}
	public GameSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
