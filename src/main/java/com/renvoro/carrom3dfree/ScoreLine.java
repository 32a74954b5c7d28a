/*
 * Holds one stored game result: a row id, a date string, two team names and their two scores.
 */
package com.renvoro.carrom3dfree;

class ScoreLine {
	long id;
	String date1;
	String team1;
	String team2;
	int score1;
	int score2;
	
	ScoreLine(long id, String date1, String team1, String team2, int score1,
			int score2) {
		super();
		this.id = id;
		this.date1 = date1;
		this.team1 = team1;
		this.team2 = team2;
		this.score1 = score1;
		this.score2 = score2;
	}
}
