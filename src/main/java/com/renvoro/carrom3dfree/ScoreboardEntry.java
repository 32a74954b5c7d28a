/*
 * Holds one scoreboard row: two team ids, their display names (set apart from the constructor) and
 * each team's wins and rwins counts.
 */
package com.renvoro.carrom3dfree;

/**
 * A single line displaying the score.
 */
public class ScoreboardEntry {
	int team1;
	int team2;
	String team1Str;
	String team2Str;
	int wins1;
	int rwins1;
	int wins2;
	int rwins2;
	
	public ScoreboardEntry(int team1, int team2, int wins1, int rwins1,
			int wins2, int rwins2) {
		super();
		this.team1 = team1;
		this.team2 = team2;
		this.wins1 = wins1;
		this.rwins1 = rwins1;
		this.wins2 = wins2;
		this.rwins2 = rwins2;
	}
}
