/*
 * Recounts pocketed pieces from the renderer's presence array, counting zero entries at indices 2
 * to 10 as whites and 11 to 19 as blacks, then refreshes the game's score panel.
 */
package com.renvoro.carrom3dfree;

class ScoreUpadater implements Runnable {
	GameEngine engine;
	
	public ScoreUpadater(GameEngine engine) {
		this.engine = engine;
	}

	public void run () {
		try {
			int i;
			engine.pocketedWhites = 0;
			for (i = 2; i < 11; ++i) {
				if (0 == engine.renderer.presents[i]) engine.pocketedWhites++;
			}
			engine.pocketedBlacks = 0;
			for (i = 11; i < 20; ++i) {
				if (0 == engine.renderer.presents[i]) engine.pocketedBlacks++;
			}
			engine.gameFragment.updateScorePanel();
		} 
		catch (Exception e) {}
	}
}
