/*
 * Runnable that shows the text last passed to setText as a short toast on the engine's fragment
 * activity, skipping null text and ignoring any failure.
 */
package com.renvoro.carrom3dfree;

import android.widget.Toast;

class ToastDisplay implements Runnable {
	
	String text;
	GameEngine engine;
	
	public ToastDisplay(GameEngine engine){
		this.engine=engine;
	}
	
	@Override
	public void run() {
		try {
			// Reads the field once, so the null check and the toast use the same value even if
			// setText runs meanwhile.
			String text = this.text;
			if(text!=null) {		
				Toast.makeText(engine.gameFragment.getActivity(), text, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			
		}
	}

	public void setText(String text) {
			this.text = text;
	}

}
