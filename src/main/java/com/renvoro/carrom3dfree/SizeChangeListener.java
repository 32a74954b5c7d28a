package com.renvoro.carrom3dfree;

/**
 * Listen to changes in size of the renderer.
 */
public interface SizeChangeListener {
	 /**
	  * Receives the renderer's new width w and height h.
	  */
	 public void onSizeChanged(int w, int h);
}
