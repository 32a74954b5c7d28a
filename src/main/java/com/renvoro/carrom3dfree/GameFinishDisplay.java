/*
 * Shows the end-of-game results box. setWinner stores the winner's name and a type, and run then
 * fills in the message and the board tally from the engine's GameConfig. As a Runnable it can be
 * posted and run later, and hide closes the box again. Any exception in run or hide is swallowed,
 * so a missing view leaves the box partly filled.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.TextView;

class GameFinishDisplay implements Runnable {
	GameEngine engine;
	String winner;
	int type;
	public GameFinishDisplay(GameEngine engine) {
		this.engine = engine;
	}
	/**
	 * Must be called before run, which reads both values.
	 */
	public void setWinner(String winner, int type) {
		this.winner = winner;
		this.type = type;
	}
    @Override
    public void run() {
        try {
        	engine.gameFragment.showResultsBox();
        	Activity parent = engine.gameFragment.getActivity();
	        String text = winner + " won the game.";
	        // Only type 0 adds the congratulation.
	        if (type == 0) {
	        	text = text + " Congratulations!!!";
	        }
	        ((TextView)parent.findViewById(R.id.textMessage)).setText(text);
	
	        TextView textResults = (TextView)parent.findViewById(R.id.textResults);
	        TextView textPlayerA = (TextView)parent.findViewById(R.id.playera);
	        TextView textPlayerB = (TextView)parent.findViewById(R.id.playerb);
	        TextView textScoreA = (TextView)parent.findViewById(R.id.scorea);
	        TextView textScoreB = (TextView)parent.findViewById(R.id.scoreb);
	        
			GameConfig gameConfig = engine.gameConfig;
			if (gameConfig != null) {
				// Total of board games won; a total of exactly 1 uses the singular wording.
				int total = gameConfig.score1 + gameConfig.score2;
		   		if (total == 1) {
		   	        textResults.setText("Results of the board: (1 game)");
		   		} else {
		   	        textResults.setText("Results of the board: (" + total + " games)");
		   		}
	   			// The leader always goes in row A, in bold, and the other player in italics.
	   			// Example: score1 = 1 and score2 = 3 put slot 1's name in row A with 3 and slot
	   			// 0's in row B with 1.
	   			if (gameConfig.score1 > gameConfig.score2) {
	   		        textPlayerA.setText("" + gameConfig.getPlayerName(0) + " (leads)");
	   		        textPlayerB.setText("" + gameConfig.getPlayerName(1));
	   		        textScoreA.setText("" + gameConfig.score1);
	   		        textScoreB.setText("" + gameConfig.score2);
	   		        textPlayerA.setTypeface(null, Typeface.BOLD);
	   		        textScoreA.setTypeface(null, Typeface.BOLD);
	   		        textPlayerB.setTypeface(null, Typeface.ITALIC);
	   		        textScoreB.setTypeface(null, Typeface.ITALIC);
	   			} else if (gameConfig.score2 > gameConfig.score1) {
	   		        textPlayerA.setText("" + gameConfig.getPlayerName(1) + " (leads)");
	   		        textPlayerB.setText("" + gameConfig.getPlayerName(0));
	   		        textScoreA.setText("" + gameConfig.score2);
	   		        textScoreB.setText("" + gameConfig.score1);
	   		        textPlayerA.setTypeface(null, Typeface.BOLD);
	   		        textScoreA.setTypeface(null, Typeface.BOLD);
	   		        textPlayerB.setTypeface(null, Typeface.ITALIC);
	   		        textScoreB.setTypeface(null, Typeface.ITALIC);
	   			} else {
	   		        textPlayerA.setText("" + gameConfig.getPlayerName(0) + " (ties)");
	   		        textPlayerB.setText("" + gameConfig.getPlayerName(1) + " (ties)");
	   		        textScoreA.setText("" + gameConfig.score1);
	   		        textScoreB.setText("" + gameConfig.score2);
	   		        textPlayerA.setTypeface(null, Typeface.NORMAL);
	   		        textScoreA.setTypeface(null, Typeface.NORMAL);
	   		        textPlayerB.setTypeface(null, Typeface.NORMAL);
	   		        textScoreB.setTypeface(null, Typeface.NORMAL);
	   			}
			}
        } catch (Exception e) {}
    }
    public void hide() {
    	try {
            engine.gameFragment.hideResultsBox();
    	} catch (Exception e) {}
    }
}
