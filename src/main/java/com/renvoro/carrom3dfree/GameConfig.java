/*
 * Keeps the game's settings and a head-to-head scoreboard in memory, and stores them as one
 * comma-separated string in the database under a single key. Players form one combined list: the
 * custom players first, then the fixed built-in players. Scoreboard rows and columns index into
 * that combined list, so addPlayer and deletePlayer renumber every entry past the position that
 * changed. saveConfigs and loadConfigs must write and read the fields in exactly the same order,
 * and newer fields sit at the end so that shorter stored strings still load. loadConfigs falls
 * back to startupDefaultConfigs when nothing is stored.
 */
package com.renvoro.carrom3dfree;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class GameConfig {
	
	/**
	 * Database key under which the whole configuration string is both written and read.
	 */
	final String DB_CONFIG_KEY = "configs";
	/**
	 * Built-in players, placed after the custom players in the combined list; a built-in player's
	 * index here is also its type, as getPlayerType returns.
	 */
	String[] basicPlayers = {"Human", "Machine: Beginner", "Machine: Intermediate",
								   "Machine: Expert", "Network", "Internet"};
	CarromDbAdapter dbAdapter;
	List<String> playerNames;
	List<Integer> playerTypes;
	int gamePlayerCount;
	/**
	 * Player slots. A value of 0 or more indexes playerNames, and a negative value v stands for
	 * basicPlayers[-(v+1)], so -1 is Human and -2 is Machine: Beginner.
	 */
	int[] player;
	boolean gameInProgress;
	boolean cameraFixability;
	boolean isNetwokHost;
	boolean isPlayingNetwok;
	boolean veryFirstTime;
	String remoteIp;
	int hideScoreboard;
	boolean lockOrientation;
	boolean muted;
	boolean hideArrow;
	int orientationValue;
	int startingPort;
	/**
	 * Upper-triangle scoreboard: scores.get(i).get(j) exists for each pair i < j of the combined
	 * list.
	 */
	SparseArray<SparseArray<ScoreboardEntry>> scores;
	int gameId;
	int score1;
	int score2;
	boolean tableTop;
	int frontPlayer;
	boolean useBluetooth;
	String networkToken;
	int guidingWidth;
	
	GameConfig(CarromDbAdapter dbAdapter) {
		playerNames = new ArrayList<String>();
		playerTypes = new ArrayList<Integer>();
		player = new int[4];
		this.dbAdapter = dbAdapter;
		gameInProgress = false;
		cameraFixability = true;
		veryFirstTime = true;
		gameId = -1;
		score1 = 0;
		score2 = 0;
		hideScoreboard = 0;
		hideArrow = false;
		lockOrientation = false;
		muted = false;
		orientationValue = 1;
		startingPort = 4446;
		scores = new SparseArray<SparseArray<ScoreboardEntry>>();
		tableTop = false;
		frontPlayer = 0;
		useBluetooth = false;
		networkToken = "null";
		guidingWidth = 20;
	}
	
	void saveConfigs() {
		// Layout: the custom count, then name/type pairs, a fixed 2, both player slots, four ints
		// per scoreboard pair, then the flags and settings; loadConfigs reads them back in this
		// order.
		String configs = "" + playerNames.size();
		for (int i = 0; i < playerNames.size(); i++) {
			configs = configs + "," + playerNames.get(i);
			configs = configs + "," + playerTypes.get(i);
		}
		// Fills the slot that loadConfigs reads into gamePlayerCount, and it is always written as
		// 2.
		configs = configs + ",2";
		configs = configs + "," + player[0];
		configs = configs + "," + player[1];
		List<String> allPlayerNames = new ArrayList<String>();
		for (int i = 0; i < playerNames.size(); i++) {
			allPlayerNames.add(playerNames.get(i));
		}
		for (int i = 0; i < basicPlayers.length; i++) {
			allPlayerNames.add(basicPlayers[i]);
		}
		// Writes one group of four per pair i < j; with no custom players the 6 built-in players
		// give 15 pairs, so 60 numbers.
		for (int i = 0; i < allPlayerNames.size(); i++) {
			for (int j = i + 1; j < allPlayerNames.size(); j++) {
				ScoreboardEntry e = scores.get(i).get(j);
				configs = configs + "," + e.wins1;
				configs = configs + "," + e.rwins1;
				configs = configs + "," + e.wins2;
				configs = configs + "," + e.rwins2;
			}
		}
		configs = configs + "," + (gameInProgress ? "1" : "0");
		configs = configs + "," + (cameraFixability ? "1" : "0");
		if ("".equals(remoteIp)) {
			remoteIp = "0.0.0.0";
		}
		configs = configs + "," + remoteIp;
		configs = configs + "," + (isPlayingNetwok ? "1" : "0");
		configs = configs + "," + (isNetwokHost ? "1" : "0");
		configs = configs + "," + (veryFirstTime ? "1" : "0");
		configs = configs + "," + hideScoreboard;
		configs = configs + "," + (hideArrow ? "1" : "0");
		configs = configs + "," + (lockOrientation ? "1" : "0");
		configs = configs + "," + orientationValue;
		configs = configs + "," + (muted ? "1" : "0");
		configs = configs + "," + startingPort;
		configs = configs + "," + gameId;
		configs = configs + "," + score1;
		configs = configs + "," + score2;
		configs = configs + "," + (tableTop ? "1" : "0");
		configs = configs + "," + frontPlayer;
		configs = configs + "," + (useBluetooth ? "1" : "0");
		configs = configs + "," + networkToken;
		configs = configs + "," + guidingWidth;
		dbAdapter.addValue(DB_CONFIG_KEY, configs);
	}
	
	void loadConfigs() {
		String configs = "";
		
		try {
			// Any error while reading leaves configs empty, which sends control to the defaults
			// below.
			configs = dbAdapter.getValue(DB_CONFIG_KEY);
		} catch (Exception e) {}
		
		if (configs == null || "".equals(configs)) {
			startupDefaultConfigs();
			return;
		}
		
		// Names never contain commas, because addPlayer and updatePlayer turn them into hyphens,
		// so splitting on commas keeps the fields aligned.
		String[] values = configs.split(",");
		int customPlayerCount = 0, ii = 0;
		
		// ii is the read cursor and every read advances it, so the order must match saveConfigs
		// field for field.
		customPlayerCount = Integer.parseInt(values[ii++]);
		for (int i = 0; i < customPlayerCount; i++) {
			playerNames.add(values[ii++]);
			playerTypes.add(Integer.parseInt(values[ii++]));
		}
		
		gamePlayerCount = Integer.parseInt(values[ii++]);
		player[0] = Integer.parseInt(values[ii++]);
		player[1] = Integer.parseInt(values[ii++]);
		
		List<String> allPlayerNames = new ArrayList<String>();
		for (int i = 0; i < playerNames.size(); i++) {
			allPlayerNames.add(playerNames.get(i));
		}
		for (int i = 0; i < basicPlayers.length; i++) {
			allPlayerNames.add(basicPlayers[i]);
		}
		// Rebuilds the scoreboard triangle, four numbers per pair, sized by the custom count just
		// read plus the built-in players.
		for (int i = 0; i < allPlayerNames.size(); i++) {
			SparseArray<ScoreboardEntry> entry1 = new SparseArray<ScoreboardEntry>();	
			for (int j = i + 1; j < allPlayerNames.size(); j++) {
				ScoreboardEntry entry = new ScoreboardEntry(i, j,
						Integer.parseInt(values[ii++]),
						Integer.parseInt(values[ii++]),
						Integer.parseInt(values[ii++]),
						Integer.parseInt(values[ii++]));
				entry1.append(j, entry);
			}
			scores.append(i, entry1);
		}
		
		gameInProgress = "1".equals(values[ii++]);
		cameraFixability = "1".equals(values[ii++]);
		remoteIp = values[ii++];
		isPlayingNetwok = "1".equals(values[ii++]);
		isNetwokHost = "1".equals(values[ii++]);
		veryFirstTime = "1".equals(values[ii++]);
		hideScoreboard = Integer.parseInt(values[ii++]);
		hideArrow = "1".equals(values[ii++]);
		lockOrientation = "1".equals(values[ii++]);
		orientationValue = Integer.parseInt(values[ii++]);

		// Values below may be missing from older saved configurations
		try {
			// Each optional group is read only if values remain. A group cut short throws and the
			// exception is ignored, so fields already read in that group keep their new values and
			// the rest keep their defaults.
			if (ii < values.length) {
				muted = "1".equals(values[ii++]);
				startingPort = Integer.parseInt(values[ii++]);
				gameId = Integer.parseInt(values[ii++]);
				score1 = Integer.parseInt(values[ii++]);
				score2 = Integer.parseInt(values[ii++]);
			}
		} catch (Exception e) {}
		
		try {
			if (ii < values.length) {
				tableTop = "1".equals(values[ii++]);
				frontPlayer  = Integer.parseInt(values[ii++]);
			}
		} catch (Exception e) {}
		
		try {
			if (ii < values.length) {
				useBluetooth = "1".equals(values[ii++]);
				networkToken = values[ii++];
				guidingWidth  = Integer.parseInt(values[ii++]);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Starts a fresh setup: no custom players, Human against Machine: Beginner, and a zeroed
	 * scoreboard over the 6 built-in players.
	 */
	void startupDefaultConfigs() {
		playerNames.clear();
		playerTypes.clear();
		loadDefaultConfigs();
		for (int i = 0; i < basicPlayers.length; i++) {
			SparseArray<ScoreboardEntry> entry1 = new SparseArray<ScoreboardEntry>();	
			for (int j = i + 1; j < basicPlayers.length; j++) {
				ScoreboardEntry entry = new ScoreboardEntry(i, j, 0, 0, 0, 0);
				entry1.append(j, entry);
			}
			scores.append(i, entry1);
		}
		remoteIp = "";
		isPlayingNetwok = false;
		isNetwokHost = false;
		veryFirstTime = true;
		cameraFixability = true;
		hideScoreboard = 0;
		hideArrow = false;
		lockOrientation = false;
		muted = false;
		orientationValue = 1;
		startingPort = 4446;
		gameId = -1;
		score1 = 0;
		score2 = 0;
		tableTop = false;
		frontPlayer  = 0;
		useBluetooth = false;
		networkToken = "null";
		guidingWidth = 20;
	}
	
	void loadDefaultConfigs() {
		player[0] = -1;
		player[1] = -2;
	}
	
	String getPlayerName(int playerInd) {
		if (player[playerInd] >= 0) {
			return playerNames.get(player[playerInd]);
		} else {
			return basicPlayers[-(player[playerInd] + 1)];
		}
	}
	
	int getPlayerType(int playerInd) {
		if (player[playerInd] >= 0) {
			return playerTypes.get(player[playerInd]);
		} else {
			return -(player[playerInd] + 1);
		}
	}

	/**
	 * Adds a custom player at index ii, just before the built-in players, so every combined index
	 * from ii upward grows by one. Returns false if the name, after commas become hyphens, matches
	 * another custom player.
	 */
	boolean addPlayer(String name, int type) {
		name = name.replaceAll(",", "-");
		for (int i = 0; i < playerNames.size(); i++) {
			if (name.equals(playerNames.get(i))) {
				return false;
			}
		}
		List<String> allPlayerNames = new ArrayList<String>();
		for (int i = 0; i < playerNames.size(); i++) {
			allPlayerNames.add(playerNames.get(i));
		}
		for (int i = 0; i < basicPlayers.length; i++) {
			allPlayerNames.add(basicPlayers[i]);
		}
		// Example: with one custom player, ii is 1 and the list has 7 entries; row 0's columns
		// 1..6 move to 2..7, rows 1..6 become rows 2..7, and a new row 1 covers columns 2..7.
		int ii = playerNames.size();
		// For each earlier custom row, columns ii and above move up by one, walking j downward so
		// each column is moved before it is overwritten; then the new player's column is added at
		// ii.
		for (int i = 0; i < ii; i++) {
			SparseArray<ScoreboardEntry> entries = scores.get(i);
			for (int j = allPlayerNames.size()-1; j > i; j--) {
				if (j >= ii) {
					ScoreboardEntry e = entries.get(j);
					e.team2 = j + 1;
					entries.put(j+1, e);
				}
			}
			ScoreboardEntry entry = new ScoreboardEntry(i, ii, 0, 0, 0, 0);
			entries.append(ii, entry);
		}
		// Shift rows from the end so no row is overwritten before it is moved
		for (int i = allPlayerNames.size()-1; i >= ii; i--) {
			SparseArray<ScoreboardEntry> entries = scores.get(i);
			// Each moved row also moves its columns up by one and rewrites team1 and team2 to the
			// new indices.
			for (int j = allPlayerNames.size()-1; j > i; j--) {
				ScoreboardEntry e = entries.get(j);
				e.team1 = i + 1;
				e.team2 = j + 1;
				entries.put(j+1, e);
			}
			scores.put(i+1, entries);
		}
		SparseArray<ScoreboardEntry> entries = new SparseArray<ScoreboardEntry>();
		for (int j = ii+1; j < allPlayerNames.size() + 1; j++) {
			ScoreboardEntry entry = new ScoreboardEntry(ii, j, 0, 0, 0, 0);
			entries.append(j, entry);
		}
		scores.put(ii, entries);
		playerNames.add(name);
		playerTypes.add(type);
		return true;
	}

	/**
	 * Renames or retypes a custom player in place, so scoreboard indices stay the same; fails if
	 * another custom player already has the name.
	 */
	boolean updatePlayer(int index, String name, int type) {
		name = name.replaceAll(",", "-");
		for (int i = 0; i < playerNames.size(); i++) {
			if (index != i && name.equals(playerNames.get(i))) {
				return false;
			}
		}
		playerNames.set(index, name);
		playerTypes.set(index, type);
		return true;
	}

	/**
	 * Removes custom player index and closes the gap in the scoreboard: rows and columns after
	 * index move down by one and the last row and column are dropped, the reverse of addPlayer.
	 */
	void deletePlayer(int index) {
		List<String> allPlayerNames = new ArrayList<String>();
		for (int i = 0; i < playerNames.size(); i++) {
			allPlayerNames.add(playerNames.get(i));
		}
		for (int i = 0; i < basicPlayers.length; i++) {
			allPlayerNames.add(basicPlayers[i]);
		}
		for (int i = 0; i < index; i++) {
			SparseArray<ScoreboardEntry> entries = scores.get(i);
			// Rows before index take column j from j+1 for each j at or past index, going upward
			// so each source is read before it is overwritten.
			for (int j = i+1; j < allPlayerNames.size()-1; j++) {
				if (j >= index) {
					ScoreboardEntry e = entries.get(j+1);
					e.team2 = j;
					entries.put(j, e);
				}
			}
			entries.remove(allPlayerNames.size()-1);
		}
		// Rows from index on take the next row's entries, each column shifted down with its team
		// numbers rewritten.
		for (int i = index; i < allPlayerNames.size()-1; i++) {
			SparseArray<ScoreboardEntry> entries = scores.get(i+1);
			for (int j = i+1; j < allPlayerNames.size()-1; j++) {
				ScoreboardEntry e = entries.get(j+1);
				e.team1 = i;
				e.team2 = j;
				entries.put(j, e);
			}
			scores.put(i, entries);
		}
		scores.remove(allPlayerNames.size()-1);
		playerNames.remove(index);
		playerTypes.remove(index);
	}
	
	/**
	 * Records one game result; the team arguments use the player-slot encoding, and side is
	 * compared with 0 and 1 to count rwins.
	 */
	void addGame(int team1, int team2, boolean team1Won, int side) {
		// Negative indices refer to the built-in players, listed after the custom ones
		if (team1 < 0) {
			// Example: with 2 custom players, -1 (Human) maps to 2 - 0 = 2, its position in the
			// combined list.
			team1 = playerNames.size() - (team1 + 1);
		}
		if (team2 < 0) {
			team2 = playerNames.size() - (team2 + 1);
		}
		// Entries exist only for team1 < team2, so swapping the pair also flips who won and
		// exchanges side 0 and 1.
		if (team1 > team2) {
			int temp = team1;
			team1 = team2;
			team2 = temp;
			team1Won = !team1Won;
			if (side == 0) {
				side = 1;
			} else if (side == 1) {
				side = 0;
			}
		}
		ScoreboardEntry e = scores.get(team1).get(team2);
		// wins count every win; rwins1 rises only when team1 wins with side 0, and rwins2 only
		// when team2 wins with side 1.
		if (team1Won) {
			e.wins1++;
			if (side == 0) {
				e.rwins1++;
			}
		} else {
			e.wins2++;
			if (side == 1) {
				e.rwins2++;
			}
		}
	}
	
	/**
	 * Returns the entries for pairs that played at least once, after filling in both names from
	 * the combined list; the returned entries are the stored objects themselves.
	 */
	List<ScoreboardEntry> getScores() {
		List<ScoreboardEntry> result = new ArrayList<ScoreboardEntry>();
		List<String> allPlayerNames = new ArrayList<String>();
		for (int i = 0; i < playerNames.size(); i++) {
			allPlayerNames.add(playerNames.get(i));
		}
		for (int i = 0; i < basicPlayers.length; i++) {
			allPlayerNames.add(basicPlayers[i]);
		}
		for (int i = 0; i < allPlayerNames.size(); i++) {
			for (int j = i + 1; j < allPlayerNames.size(); j++) {
				ScoreboardEntry e = scores.get(i).get(j);
				if (e.wins1 == 0 && e.wins2 == 0) {
					continue;
				}
				e.team1Str = allPlayerNames.get(i);
				e.team2Str = allPlayerNames.get(j);
				result.add(e);
			}
		}
		return result;
	}
}
