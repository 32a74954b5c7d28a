package com.renvoro.carrom3dfree;

import android.opengl.Matrix;
import android.util.Log;

import java.util.Date;

public class GameEngine {
	// contains the all methods need to manage a single game of carrom
	
	final static float COS30 = (float) (Math.sqrt(3.0) / 2);
	final static float SIN30 = (float) 0.5;
	final static String DB_PIECES_KEY = "carromPieces";
	
	GameActivity.PlaceholderFragment gameFragment;
	GameRenderer renderer;
	CarromDbAdapter dbAdapter;
	GameConfig gameConfig;
	float density; // screen density
	GameController controller;
	NetworkPlayer networkPlayer;
	SoundThread soundThread;
	
	int currentPlayer = 0; // 0 = player one, 1 = player two etc
	int playerCount = 2;
	boolean shootingProgress = false;
	boolean changeTurn = true; // whether the user should lose the turn or not
	int redPotState = 0;
	int currentTurnWhites = 0; // number of whites which were pocketed in current turn
	int currentTurnBlacks = 0; // number of blacks which were pocketed in current turn
	int dueWhites = 0; // number of whites that is dued for covered up red
	int dueBlacks = 0; // number of blacks that is due for covered up red
	int pocketedWhites = 0; // number of whites pocketed so far
	int pocketedBlacks = 0; // number of blacks pocketed so far
	boolean notPlayed = true; // whether the board is in the beginning or not
	int breakAtempts = 3;
	boolean strokeHitSomewhere = false;
	int gameFinished = 0; // 0 if still playing, 1 if player one won, 2 if player two won
	boolean automatic = false; // true if the current player is played automatically
	volatile boolean piecesMoving = false; // whether the pieces on board are in moving state or not
	boolean fixCamera = true; // whether the camera should be allowed to move or not
	int fixCameraSide = 0; // 0 if player one front, 1 if player two front
	
	static final int MOUSE_MOVE_LIMIT = 3;
	static final int NETWORK_PLAYER_TYPE = 4;
	
	public GameEngine(GameActivity.PlaceholderFragment gameFragment, GameRenderer renderer, float density, CarromDbAdapter dbAdapter,GameConfig gameConfig, SoundThread soundThread) {
		this.gameFragment = gameFragment;
		this.renderer = renderer;
		this.density = density;
		this.dbAdapter = dbAdapter;
		this.gameConfig = gameConfig;
		
		// Per-piece arrays hold 20 entries, with index 0 being the disk, as onDown and resetPieces
		// use it. Per-player arrays hold 4 entries.
		speedx = new float[20];
		speedy = new float[20];
		
		finishDisplay = new GameFinishDisplay(this);
		
		lastPlayedDiskPosx = new float[4];
		lastPlayedDiskPosy = new float[4];
		lastPlayedCameraAnglex = new float[4];
		lastPlayedCameraAngley = new float[4];
		lastPlayedCameraScale = new float[4];
		lastPlayedCameraDisp = new float[4];
		
		autoPlayers = new CarromPlayer[4];
		playerTypes = new int[4];
		
		this.soundThread = soundThread;
		
	}
	
	public void start(){
		/* start playing the game */
		
		/* stop the controller if it already exists */
		if(controller != null){
			controller.done();
    		try {
				controller.join();
			} catch (Exception e) {
				// won't do anything
			}
		}
		
		scaling = false;
		moving = false;
		
		/* initialize values */
		initBeforeLoad(true);
		
		/* load the existing pieces */
		loadPieces();
		
		/* create the controller */
		controller = new GameController(this);
		
		/* initialize values after load */
		initAfterLoad(true);
		
		/* update the camera */
		renderer.updateEye(0f, 0f, 0f, 0f);
		
		/* start the thread */
		controller.start();
	}
	
	void initBeforeLoad(boolean viewInitialization){
		/* initialize values before actually loading the pieces */
		if(viewInitialization)
			renderer.initView();
		initValues();
		currentPlayer = 0;
		shootingProgress = false;
		renderer.shootingMode = false;
		notPlayed = true;
		renderer.showArcs = false;
		changeTurn = true;
		redPotState = 0;
		currentTurnBlacks = 0;  
		currentTurnWhites = 0;
		dueBlacks = 0;
		dueWhites = 0;
		placingDisk = false;
		strokeHitSomewhere = false;
		breakAtempts = 3;
		gameFinished = 0;
		renderer.shootingX = 0;
        renderer.shootingY = 0;
        fixCamera = true;
        piecesMoving = false;
        
        /* initialize object*/
        for(int i = 0;i < 20;i++){
    		speedx[i] = 0;
    		speedy[i] = 0;
    		renderer.presents[i] = 4;
    	}
        
        if(playerCount == 4){
        	lastPlayedDiskPosx[0] = 0f;
        	lastPlayedDiskPosy[0] = -0.619f;
        	lastPlayedDiskPosx[1] = 0.619f;
        	lastPlayedDiskPosy[1] = 0f;
        	lastPlayedDiskPosx[2] = 0f;
        	lastPlayedDiskPosy[2] = 0.619f;
        	lastPlayedDiskPosx[3] = -0.619f;
        	lastPlayedDiskPosy[3] = 0f;
        }else{
        	lastPlayedDiskPosx[0] = 0f;
        	lastPlayedDiskPosy[0] = -0.619f;
        	lastPlayedDiskPosx[1] = 0f;
        	lastPlayedDiskPosy[1] = 0.619f;
        	
        	lastPlayedCameraAnglex[0] = -30;
			lastPlayedCameraAngley[0] = 0f;
			lastPlayedCameraScale[0] = 1f;
			lastPlayedCameraDisp[0] = 0f;
			
			lastPlayedCameraAnglex[1] = 30;
			lastPlayedCameraAngley[1] = 0f;
			lastPlayedCameraScale[1] = 1f;
			lastPlayedCameraDisp[1] = 0f;
        }		
	}
	
	void initAfterLoad(boolean initialize){
		/* initialize values after actually loading the pieces */
		renderer.arrowWidth = gameConfig.guidingWidth / 1000f;
		pocketedWhites = 0;
		// Indices 2–10 are counted as whites and 11–19 as blacks. A presents value of 0 counts as
		// pocketed.
		for(int i = 2;i < 11;i++)
			if(renderer.presents[i] == 0)
				pocketedWhites++;
		pocketedBlacks = 0;
		for(int i = 11;i < 20;i++)
			if(renderer.presents[i] == 0)
				pocketedBlacks++;
		// Only pieces with presents 4 are checked. A squared speed above 0.001 marks the board as
		// still moving, so a restored game resumes its motion.
		for(int i = 0;i < 20;i++){
			if(renderer.presents[i] == 4)
				if(speedx[i]*speedx[i] + speedy[i]*speedy[i] > 0.001){
					piecesMoving = true;
					break;
				}
		}
		gameFragment.updateScorePanelIndirect();
		
		// Without initialize, only the derived counts are refreshed; player objects and camera
		// settings are kept.
		if(!initialize)
			return;
		
		// Type 4 becomes the network player, 1–3 an AutoPlayer, and anything else a manual (null)
		// slot. networkPlayer refers to the last network slot found.
		for(int i = 0;i < playerCount;i++){
			playerTypes[i] = gameConfig.getPlayerType(i);
			if(playerTypes[i] == NETWORK_PLAYER_TYPE){
				networkPlayer = new NetworkPlayer(this, i, playerTypes[i]);
				autoPlayers[i] = networkPlayer;
			}else if(playerTypes[i] > 0 && playerTypes[i] < NETWORK_PLAYER_TYPE)
				autoPlayers[i] = new AutoPlayer(this, i, playerTypes[i]);
			else
				autoPlayers[i] = null;
		}
		gameConfig.gameInProgress = true;
		if(gameFinished != 0)
			showGameFinished(false);
		// Reads playerTypes[currentPlayer], so it must follow the loop above, and currentPlayer
		// must be below playerCount.
		updateAutoPlayerChange();
		fixCamera = gameConfig.cameraFixability;
		// Each later block overrides this one. Table-top mode forces a fixed camera facing
		// frontPlayer, and a network game faces the side of the non-network player.
		if(playerTypes[0] == 0 && playerTypes[1] == 0)
			fixCamera = false;
		else if(playerTypes[1] == 0)
			fixCameraSide = 1;
		else
			fixCameraSide = 0;
		
		if(gameConfig.tableTop){
			fixCamera = true;
			fixCameraSide = gameConfig.frontPlayer;
			lastPlayedCameraAnglex[0] = 0;
			lastPlayedCameraAnglex[1] = 0;
		}
		
		if(gameConfig.isPlayingNetwok){
			if(playerTypes[0] == NETWORK_PLAYER_TYPE)
				fixCameraSide = 1;
			else if(playerTypes[1] == NETWORK_PLAYER_TYPE)
				fixCameraSide = 0;
		}
		
		renderer.showArrows = !gameConfig.hideArrow;
	}
	
	void updateAutoPlayerChange(){
		/* automatic change for automatic player */
		if(playerTypes[currentPlayer] > 0)
			automatic = true;
		else
			automatic = false;
	}
	
	public void stop(){
		/* stop the thread */
		if(controller != null){
			controller.done();
    		try {
				controller.join();
			} catch (Exception e) {
				// won't do anything
			}
		}
		// Saved only after the controller has stopped, so pieces do not move while being written.
		savePieces();
		finishDisplay.hide();
		controller = null;
	}
	
	public void unsaveStop(){
		/* stop the thread */
		if(controller != null){
			controller.done();
    		try {
				controller.join();
			} catch (Exception e) {
				// won't do anything
			}
		}
		// Writes "0", which loadPieces treats as no saved game and answers with a fresh board.
		unsavePieces();
		finishDisplay.hide();
		controller = null;
	}
	
	/* ----------------------------------- INPUT PROCESSING ---------------------------------------- */
	
	public void onDown(float x, float y){
		/* whether this is a shooting start or list rotate or all rotate */
		getWorldCoords(x, y);
		// The disk counts as touched when the squared distance from it is within the limit, so no
		// square root is needed. It can be grabbed only while not ready to shoot, or on an
		// automatic turn.
		if((!renderer.readyToShoot || automatic) && (((rayX - renderer.xposPieces[0])*(rayX - renderer.xposPieces[0]) + (rayY - renderer.yposPieces[0])*(rayY - renderer.yposPieces[0])) <= 0.031751998f)){
			/* the disk is touched */
			diskStartX = rayX;
			diskStartY = rayY;
			diskAbsX = x;
			diskAbsY = y;
			if(!automatic)
				diskTouched = true;
			// Double tap runs 0 → 1 on the first press, 1 → 2 when released within 500 ms, and 2 →
			// 3 on a second press within 500 ms of the first press's timestamp. Any late step
			// drops back to 0.
			if(doubleTapState == 2){
				/* check double tap */
				if(System.currentTimeMillis() - timeStamp < 500){
					/* double tap occured */
					doubleTapState = 3;
				}else
					doubleTapState = 0;
			}
			// Also reached after a late second press reset the state to 0, which makes that press
			// the new first tap.
			if(doubleTapState == 0){
				timeStamp = System.currentTimeMillis();
				doubleTapState = 1;
			}
		}else{
			/* check double tap */
			if(boardDoubleTapState == 2){
				// A board double tap also needs the second press within a squared distance of 0.1
				// of the first.
				if(System.currentTimeMillis() - boardTimestap < 500 && ((rayX - boardTapx)*(rayX - boardTapx) + (rayY - boardTapy)*(rayY - boardTapy)) < 0.1){
					/* double tap occured */
					boardDoubleTapState = 3;
				}else
					boardDoubleTapState = 0;
			}
			if(boardDoubleTapState == 0){
				boardTapx = rayX;
				boardTapy = rayY;
				boardTimestap = System.currentTimeMillis();
				boardDoubleTapState = 1;
			}
			// A board double tap starts no rotation or drag.
			if(boardDoubleTapState == 3){
				/* we don't need other stuff to take care */
				return;
			}
			
			// Squared distance from the board centre. The inner circle rotates everything; the
			// ring around it rotates the current list only before the first shot.
			float distance = rayX * rayX + rayY * rayY;
			if(distance <= 0.041006256f){
				/* this is middle, only all rotate possible */
				middleTouched = true;
			}else if(notPlayed && (distance <= 0.14630626f)){
				/* this is on boundary can rotate current list */
				if(rayX > 0f)
					rightFromMiddle = true;
				else
					rightFromMiddle = false; // this is left side
				rotateTouched = true;
			}
			startX = x;
			startY = y;
			startMoving = true;
		}
	}
	
	float[] modelMatrix = new float[16];
	float[] invertedMatrix = new float[16];
	float[] transformMatrix = new float[16];
	float[] normalizedInPoint = new float[4];
	float[] outPoint = new float[4];
	float rayX = 0f;
	float rayY = 0f;
	float rayZ = 0f;
	
	void getWorldCoords(float input_x, float input_y){
		/* get the correct world coordinates of user touch */
		
		rayX = input_x;
		rayY = input_y;
		rayZ = 0f;
		unproject();
		float x0 = rayX;
		float y0 = rayY;
		float z0 = rayZ;
		
		rayX = input_x;
		rayY = input_y;
		rayZ = 1f;
		unproject();
		float x1 = rayX;
		float y1 = rayY;
		float z1 = rayZ;

		/* intersect the ray with the board plane */
		rayY = 0.11f;

		// Intersect the near-to-far ray with the plane world y = 0.11 by linear interpolation. If
		// both points have the same y, the division is by zero.
		rayX = x0 + ((rayY - y0)/(y1 - y0)*(x1 - x0));
		rayZ = z0 + ((rayY - y0)/(y1 - y0)*(z1 - z0));

		// Board y is the negated world z, so touches come out in the same x/y space as xposPieces
		// and yposPieces.
		rayY =-rayZ;
	}
	
	public void unproject(){
        float winX = rayX;
        float winY = rayY;
        float winZ = rayZ;

        // Screen y grows downward while GL normalized y grows upward.
        winY = renderer.screenHeight - winY;

        /* Normalize the 2d position to a range of (-1, 1) */
        normalizedInPoint[0] = 2 * (winX)/renderer.screenWidth - 1;
        normalizedInPoint[1] = 2 * (winY)/renderer.screenHeight - 1;
        normalizedInPoint[2] = 2 * winZ - 1;
 
        normalizedInPoint[3] = 1;

        /* Calculate the world/object coordinates by
         * multiplying the inverted Modelview-Projection-Matrix
         * with the source 2d position */
        
        /*
         * Multiply matrix a by matrix b, storing the result in the matrix m
         *  
         */
        Matrix.multiplyMM(transformMatrix, 0, renderer.mViewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(transformMatrix, 0, renderer.mProjectionMatrix, 0, renderer.mViewMatrix, 0);

        // The inverse is of projection × view, the product left in transformMatrix by the line
        // above.
        Matrix.invertM(invertedMatrix, 0, transformMatrix, 0);

        /*
         * Example:
         * Matrix.multiplyMV(ans, 0, m, 0, v, 0)
         * is equivalent to
         * ans = m v
         *
         */
        Matrix.multiplyMV(outPoint, 0, invertedMatrix, 0, normalizedInPoint, 0);

        if (outPoint[3] == 0.0){
             Log.e("World coords", "ERROR!");
        }
        
        // Perspective divide by w.
        rayX = outPoint[0]/outPoint[3];
        rayY = outPoint[1]/outPoint[3];
        rayZ = outPoint[2]/outPoint[3];
        
    }
	
	public void onMove(float x, float y, int pointerCount){
		/* check if the user should actually rotate the board */
		
		/* if user is playing with second finger don't move the eye */
		if((pointerCount == 0 && !renderer.readyToShoot) || (pointerCount == 1 && renderer.readyToShoot) || automatic){
			if(startMoving){
				/* make sure we participate */
				if(Math.abs(x - startX) > density*MOUSE_MOVE_LIMIT || Math.abs(y - startY) > density*MOUSE_MOVE_LIMIT){
					/* we moved at least the minimum moving distance by now */
					diffX = x - startX;
					diffY = y - startY;
					currentX = x;
					currentY = y;
					if(!moving)
						moving = true;
				
					/* update camera for the border case */
					if(rotateTouched){
						getWorldCoords(x, y);
						if(rayX > 0f)
							rightFromMiddle = true;
						else
							rightFromMiddle = false; // this is left side	
					}
				}
			}
		}
		/* this is the case when the disk placement side handles the disk */
		if(pointerCount == 0 && diskTouched){
			getWorldCoords(x, y);
			diskCurrentX = rayX;
			diskCurrentY = rayY;
			if(!automatic)
				diskMoving = true;
		}
	}
	
	public void onUp(float x, float y, int pointerCount, boolean fingerLifted){
		/* if we are in moving mode stop moving */
		if(startMoving){
			// fingerLifted is true when a finger is lifted, and false when the call comes from a
			// multi-finger scale path. A release with no drag, outside shooting mode and away
			// from the disk, requests a disk placement at the touched board point.
			if(pointerCount == 0 && !moving && !diskTouched && !renderer.shootingMode && fingerLifted){
				getWorldCoords(x, y);
				placingDiskx = rayX;
				placingDisky = rayY;
				placingDisk = true;
			}
			startMoving = false;
			moving = false;
			middleTouched = false;
			rotateTouched = false;
		}
		
		if(pointerCount == 0 && diskTouched){
			/* stop disk handle manipulations */
			diskTouched = false;
			diskMoving = false;
			if(doubleTapState == 1){
				if(System.currentTimeMillis() - timeStamp < 500){
					/* first tap released */
					doubleTapState = 2;
				}else
					doubleTapState = 0;
			}
		}
		if(boardDoubleTapState == 1){
			if(System.currentTimeMillis() - boardTimestap < 500){
				/* first tap released */
				boardDoubleTapState = 2;
			}else
				boardDoubleTapState = 0;
		}
		
		
	}
	
	/* ------------------------------------- scaling -------------------------------------- */
	
	float scaleFactor = 0f; 
	boolean scaling = false; // whether we are scaling or not
	float lastScaleFactor = 1f; // last scale factor
	
	public void startScale(){
		scaleFactor = 1f;
		lastScaleFactor = 1f;
		scaling = true;
	}
	
	public void onScale(float factor){
		if((lastScaleFactor < 1f && factor > 1f) || (lastScaleFactor > 1f && factor < 1f)){
			lastScaleFactor = 1f;
		}
		scaleFactor = factor;
		lastScaleFactor = factor;
	}
	
	public void stopScale(){
		scaling = false;
	}
	
	/* -------------------------------- touch state ---------------------------------------------------------- */
	
	boolean startMoving = false; // whether we are trying to rotate the board or not
	boolean moving = false; // whether the touch has moved or not
	int doubleTapState = 0; // 0 no tap, 1 tap once, 2 tapped once and released, 3 double tap
	long timeStamp = 0; // time of the first tap
	float diskStartX;
	float diskStartY;
	float diskAbsX;
	float diskAbsY;
	float diskCurrentX;
	float diskCurrentY;
	float startX;
	float startY;
	float currentX;
	float currentY;
	float diffX;
	float diffY;
	boolean middleTouched = false; // whether middle is touched
	boolean rotateTouched = false; // whether on boundary and rotation of current list is required
	boolean rightFromMiddle = false; // whether the user is to the right of the current list
	boolean diskTouched = false; // whether shooting disk is touched
	boolean diskMoving = false; // whether we are moving the disk
	int boardDoubleTapState = 0; // for double tap detection
	long boardTimestap = 0; // timestap for double tap
	float boardTapx = 0f;
	float boardTapy = 0f;
	boolean placingDisk = false;
	float placingDiskx;
	float placingDisky;
	
	/* -------------------------------- AUTOPLAYER ------------------------------------------ */
	
	CarromPlayer[] autoPlayers; // null if manual player
	int[] playerTypes; // 0: manual, 1-3: automatic, 4: network
	
	/* -------------------------------- utility method ----------------------------------- */
	
	float[] speedx;
	float[] speedy;
	
	GameFinishDisplay finishDisplay;
	
	void initValues(){
		/* initialize the values to default when a game is started */
		diskTouched = false;
		diskMoving = false;
		doubleTapState = 0;
		timeStamp = 0;
		middleTouched = false;
		rotateTouched = false;
		rightFromMiddle = false;
		boardDoubleTapState = 0;
		boardTimestap = 0;
		boardTapx = 0f;
		boardTapy = 0f;
		placingDisk = false;
		scaleFactor = 0f; 
		scaling = false;
		lastScaleFactor = 1f;
		breakAtempts = 3;
		strokeHitSomewhere = false;
		gameFinished = 0;
		automatic = false;
		piecesMoving = false;
		currentPlayer = 0;
		playerCount = 2;
		
		renderer.readyToShoot = false;
		renderer.showArrows = true;
	}
	
	/* --------------------------------------- database operations ----------------------------- */
	
	void loadPieces(){
		/* load the existing game state from table */
		String values;
		try {
			values = dbAdapter.getValue(DB_PIECES_KEY);
		} catch (Exception e) {
			// the table may not exists or anything else
			values = "";
		}
		// A missing, empty or "0" value means no saved game.
		if(values == null || "".equals(values) || "0".equals(values)){
			// reset the codition to beginning
			resetPieces();
			return;
		}
		String[] parsed = values.split(",");
		
		// The saved record has exactly 139 fields: the leading "1" marker, 40 positions, 40
		// speeds, 4 flags and counts, 16 camera values, notPlayed, 8 disk positions, 20 presence
		// values and 9 turn fields. Any other count falls back to a fresh board.
		if(parsed.length != 139){
			// unexpected format
			resetPieces();
			return;
		}
		// Start at 1 to skip the "1" marker. Fields must be read in exactly the order savePieces
		// writes them.
		int k = 1;
		for(int i = 0;i < 20;i++){
			renderer.xposPieces[i] = Float.parseFloat(parsed[k]);
			k++;
			renderer.yposPieces[i] = Float.parseFloat(parsed[k]);
			k++;
		}
		for(int i = 0;i < 20;i++){
			speedx[i] = Float.parseFloat(parsed[k]);
			k++;
			speedy[i] = Float.parseFloat(parsed[k]);
			k++;
		}
		shootingProgress = "1".equals(parsed[k]);
		k++;
		
		/* get the current player */
		currentPlayer = Integer.parseInt(parsed[k]);
		k++;
		
		/* get player count */
		playerCount = Integer.parseInt(parsed[k]);
		k++;
		
		/* get the shooting mode */
		renderer.shootingMode = "1".equals(parsed[k]);
		k++;
		for(int i = 0;i < 4;i++){
			lastPlayedCameraAnglex[i] = Float.parseFloat(parsed[k]);
			k++;
			lastPlayedCameraAngley[i] = Float.parseFloat(parsed[k]);
			k++;
			lastPlayedCameraScale[i] = Float.parseFloat(parsed[k]);
			k++;
			lastPlayedCameraDisp[i] = Float.parseFloat(parsed[k]);
			k++;
		}
		notPlayed = "1".equals(parsed[k]);
		k++;
		for(int i = 0;i < 4;i++){
			lastPlayedDiskPosx[i] = Float.parseFloat(parsed[k]);
			k++;
			lastPlayedDiskPosy[i] = Float.parseFloat(parsed[k]);
			k++;
		}
		for(int i = 0;i < 20;i++){
			renderer.presents[i] = Integer.parseInt(parsed[k]);
			k++;
		}
		changeTurn = "1".equals(parsed[k]);
		k++;
		redPotState = Integer.parseInt(parsed[k]);
		k++;
		currentTurnWhites = Integer.parseInt(parsed[k]);
		k++;
		currentTurnBlacks = Integer.parseInt(parsed[k]);
		k++;
		dueWhites = Integer.parseInt(parsed[k]);
		k++;
		dueBlacks = Integer.parseInt(parsed[k]);
		k++;
		breakAtempts = Integer.parseInt(parsed[k]);
		k++;
		strokeHitSomewhere = "1".equals(parsed[k]);
		k++;
		gameFinished = Integer.parseInt(parsed[k]);
	}
	
	void resetPieces(){
		/* reset the pieces to the initial state */
		renderer.xposPieces[0] = 0f;
		renderer.yposPieces[0] = -0.619f;
		renderer.yposPieces[1] = 0f;
		renderer.xposPieces[1] = 0f;
		// The inner ring sits at distance 0.09 and the outer at 0.18; e.g. piece 4 is (-0.09 ×
		// SIN30, 0.09 × COS30) = (-0.045, 0.07794229). Only positions are reset; speeds and
		// presents come from initBeforeLoad.
		renderer.xposPieces[2] = 0.09f;
		renderer.yposPieces[2] = 0f;
		renderer.xposPieces[3] = 0.18f;
		renderer.yposPieces[3] = 0f;
		renderer.xposPieces[4] = -0.045f;
		renderer.yposPieces[4] = 0.07794229f;
		renderer.xposPieces[5] = -0.09f;
		renderer.yposPieces[5] = 0.15588458f;
		renderer.xposPieces[6] = -0.045f;
		renderer.yposPieces[6] = -0.07794229f;
		renderer.xposPieces[7] = -0.09f;
		renderer.yposPieces[7] = -0.15588458f;
		renderer.xposPieces[8] = -0.18f;
		renderer.yposPieces[8] = 0f;
		renderer.xposPieces[9] = 0.09f;
		renderer.yposPieces[9] = -0.15588458f;
		renderer.xposPieces[10] = 0.09f;
		renderer.yposPieces[10] = 0.15588458f;
		renderer.xposPieces[11] = 0f;
		renderer.yposPieces[11] = 0.15588458f;
		renderer.xposPieces[12] = 0.045f;
		renderer.yposPieces[12] = 0.07794229f;
		renderer.xposPieces[13] = 0.135f;
		renderer.yposPieces[13] = 0.07794229f;
		renderer.xposPieces[14] = 0f;
		renderer.yposPieces[14] = -0.15588458f;
		renderer.xposPieces[15] = 0.045f;
		renderer.yposPieces[15] = -0.07794229f;
		renderer.xposPieces[16] = 0.135f;
		renderer.yposPieces[16] = -0.07794229f;
		renderer.xposPieces[17] = -0.135f;
		renderer.yposPieces[17] = 0.07794229f;
		renderer.xposPieces[18] = -0.09f;
		renderer.yposPieces[18] = 0f;
		renderer.xposPieces[19] = -0.135f;
		renderer.yposPieces[19] = -0.07794229f;
	}
	
	void savePieces(){
		/* save the pieces to database */
		savePreprocessing();
		String st = "1";
		
		for(int i = 0;i < 20;i++){
			// Float's string form reads back to the same value with Float.parseFloat in
			// loadPieces.
			st = st + "," + renderer.xposPieces[i] + "," + renderer.yposPieces[i];
		}
		for(int i = 0;i < 20;i++){
			st = st + "," + speedx[i] + "," + speedy[i];
		}
		st = st + "," + ((shootingProgress) ? "1" : "0"); 
		st = st + "," + currentPlayer + "," + playerCount;
		st = st + ","  + ((renderer.shootingMode) ? "1" : "0");
		
		for(int i = 0;i < 4;i++){
			st = st + "," + lastPlayedCameraAnglex[i];
			st = st + "," + lastPlayedCameraAngley[i];
			st = st + "," + lastPlayedCameraScale[i];
			st = st + "," + lastPlayedCameraDisp[i];
		}
		st = st + "," + ((notPlayed)?"1":"0");
		for(int i = 0;i < 4;i++){
			st = st + "," + lastPlayedDiskPosx[i];
			st = st + "," + lastPlayedDiskPosy[i];
		}
		for(int i = 0;i < 20;i++){
			st = st + "," + renderer.presents[i];
		}
		st = st + "," + ((changeTurn)?"1":"0");
		st = st + "," + redPotState;
		st = st + "," + currentTurnWhites;
		st = st + "," + currentTurnBlacks;
		st = st + "," + dueWhites;
		st = st + "," + dueBlacks;
		st = st + "," + breakAtempts;
		st = st + "," + ((strokeHitSomewhere)?"1":"0");
		st = st + "," + gameFinished;
		
		dbAdapter.addValue(DB_PIECES_KEY, st);
	}
	
	float[] lastPlayedDiskPosx; // last disk position x for each player
	float[] lastPlayedDiskPosy; // last disk position y for each player
	float[] lastPlayedCameraAnglex; // last camera x angle for each player
	float[] lastPlayedCameraAngley; // last camera y angle for each player
	float[] lastPlayedCameraScale; // last camera scale for each player
	float[] lastPlayedCameraDisp; // last camera displacement for each player
	
	void savePreprocessing(){
		/* do a series of things before saving the values to table */
		lastPlayedCameraAnglex[currentPlayer] = renderer.xangle;
		lastPlayedCameraAngley[currentPlayer] = renderer.yangle;
		lastPlayedCameraScale[currentPlayer] = renderer.scale;
		lastPlayedCameraDisp[currentPlayer] = renderer.eyedisp;
		// While the disk is being dragged before shooting, store its last landed position instead
		// of the in-drag one.
		if(!renderer.shootingMode && diskMoving){
			renderer.xposPieces[0] = lastLandedDiskX;
			renderer.yposPieces[0] = lastLandedDiskY;
		}
	}
	
	void unsavePieces(){
		/* remove the data from the database */
		dbAdapter.addValue(DB_PIECES_KEY, "0");
		gameConfig.gameInProgress = false;
	}
	
	ScoreUpadater updator = new ScoreUpadater(this);
	ToastDisplay toastDisplay = new ToastDisplay(this);
	
	void updateScorePanel(){
		/* update the score to current */
		if(gameFragment != null){
			gameFragment.getActivity().runOnUiThread(updator);
		}
	}
	
	float lastLandedDiskX;
	float lastLandedDiskY;
	
	/* -------------------- game finish state handling -------------------------------- */
	
	void showToast(String message){
		/* display a toast containing the message */
		toastDisplay.setText(message);
		if(gameFragment != null){
			gameFragment.getActivity().runOnUiThread(toastDisplay);
		}
	}
	
	void showGameFinished(boolean runImmediately){
		/* display a message saying that the game is finished */
		String player;
		int type;
		// 1 names player one as winner; any other value names player two.
		if(gameFinished == 1){
			player = gameConfig.getPlayerName(0);
			type = playerTypes[0];
		}else{
			player = gameConfig.getPlayerName(1);
			type = playerTypes[1];
		}
		
		finishDisplay.setWinner(player, type);
		
		// runImmediately runs the display on the calling thread; otherwise it is posted to the UI
		// thread.
		if(runImmediately)
			finishDisplay.run();
		else
			gameFragment.getActivity().runOnUiThread(finishDisplay);
		gameConfig.gameInProgress = false;
	}
	
	void swapPlayers(){
		/* swap the players in the game */
		int temp = gameConfig.player[0];
		gameConfig.player[0] = gameConfig.player[1];
		gameConfig.player[1] = temp;
		
		temp = gameConfig.score1;
		gameConfig.score1 = gameConfig.score2;
		gameConfig.score2 = temp;
		
		if(gameConfig.frontPlayer == 0){
			gameConfig.frontPlayer = 1;
		}else{
			gameConfig.frontPlayer = 0;
		}
	}
	
	void recordGameFinished(){
		
		// gameId -1 marks a game with no score record yet, so the tally starts from zero.
		if(gameConfig.gameId == -1){
			/* do a fresh reset to scores and all */
			gameConfig.score1 = 0;
			gameConfig.score2 = 0;
		}
		
		if(gameFinished == 1){
			/* player won */
			gameConfig.score1++;
		}else{
			/* other won */
			gameConfig.score2++;
		}
		
		String dbplayer1Name = gameConfig.getPlayerName(0);
		String dbplayer2Name = gameConfig.getPlayerName(1);
		int dbplayer1Score = gameConfig.score1;
		int dbplayer2Score = gameConfig.score2;
		
		// The record stores the higher score first, with the names swapped to match.
		if(dbplayer2Score > dbplayer1Score){
			dbplayer1Score = gameConfig.score2;
			dbplayer2Score = gameConfig.score1;
			dbplayer1Name = gameConfig.getPlayerName(1);
			dbplayer2Name = gameConfig.getPlayerName(0);
		}
		
		try{
			Date when = new Date();
			
			if(gameConfig.gameId == -1){
				/* do fresh insertion */
				gameFragment.scoreDbAdapter.createEntry(when, when, dbplayer1Name, dbplayer2Name, dbplayer1Score, dbplayer2Score);
				// Takes the highest id as the id of the row just inserted. Later results update
				// that row.
				gameConfig.gameId = gameFragment.scoreDbAdapter.getMaxId();
			}else{
				/* update the present record */
				gameFragment.scoreDbAdapter.updateKey(gameConfig.gameId, when, dbplayer1Name, dbplayer2Name, dbplayer1Score, dbplayer2Score);
			}
		}catch(Exception e){
			showToast("Failed to save the game board record...");
		}
		
		// record the game for the players
		int id1 = gameConfig.player[0];
		int id2 = gameConfig.player[1];
		// Per-player history is skipped when both sides are the same player id.
		if(id1 == id2)
			return;// both sides are the same player
		
		boolean won;
		
		if(gameFinished == 1){
			won = true;
		}else
			won = false;
		
		int queenSide;
		// redPotState 3 maps to 0, 13 maps to 1, and every other value maps to 2.
		if(redPotState == 3){
			queenSide = 0;
		}else if(redPotState == 13){
			queenSide = 1;
		}else
			queenSide = 2;
		
		gameConfig.addGame(id1, id2, won, queenSide);
	}
	
	/* ---------------------------------- remote handling -------------------------------*/
	
	String remoteDump(){
		/* dump the values to the string */
		// Field order is currentPlayer, notPlayed, redPotState, dueWhites, dueBlacks, breakAtempts
		// and gameFinished, then x, y and presence for each of the 20 pieces.
		String st = "0#" + currentPlayer;
		st = st + "," + ((notPlayed)?"1":"0");
		st = st + "," + redPotState;
		st = st + "," + dueWhites;
		st = st + "," + dueBlacks;
		st = st + "," + breakAtempts;
		st = st + "," + gameFinished;
		
		for(int i = 0;i < 20;i++){
			st = st + "," + renderer.xposPieces[i];
			st = st + "," + renderer.yposPieces[i];
			st = st + "," +  renderer.presents[i];
		}
		
		return st;
	}
	
	void remoteRestoe(String str){
		if(str == null)
			return;
		String parsed[] = str.split(",");
		// Needs at least the 7 turn fields plus x, y and presence for each of the 20 pieces. Extra
		// fields are ignored.
		if(parsed.length < 7 + 20 * 3)
			return;
		
		int k = 0;
		int remotePlayer;
		boolean remoteNotPlayed;
		int remoteRedPotState;
		int remoteDueWhites;
		int remoteDueBlacks;
		int remoteBreakAtempts;
		int remoteGameFinished;
		float[] xvals = new float[20];
		float[] yvals = new float[20];
		int[] presentVals = new int[20];
		// Everything is parsed into locals first, so a malformed number returns before any game
		// state changes.
		try {
			remotePlayer = Integer.parseInt(parsed[k]);
			k++;
			
			remoteNotPlayed = "1".equals(parsed[k]);
			k++;
			
			remoteRedPotState = Integer.parseInt(parsed[k]);
			k++;
			
			remoteDueWhites = Integer.parseInt(parsed[k]);
			k++;
			remoteDueBlacks = Integer.parseInt(parsed[k]);
			k++;
			remoteBreakAtempts = Integer.parseInt(parsed[k]);
			k++;
			remoteGameFinished = Integer.parseInt(parsed[k]);
			k++;
			
			for(int i = 0;i < 20;i++){
				xvals[i] = Float.parseFloat(parsed[k]);
				k++;
				yvals[i] = Float.parseFloat(parsed[k]);
				k++;
				presentVals[i] = Integer.parseInt(parsed[k]);
				k++;
			}
		} catch (NumberFormatException e) {
			return;
		}
		
		// Keeps currentPlayer usable as an index into playerTypes and the per-player arrays.
		if(remotePlayer < 0 || remotePlayer >= playerCount || remotePlayer >= playerTypes.length)
			return;
		
		currentPlayer = remotePlayer;
		notPlayed = remoteNotPlayed;
		redPotState = remoteRedPotState;
		dueWhites = remoteDueWhites;
		dueBlacks = remoteDueBlacks;
		breakAtempts = remoteBreakAtempts;
		gameFinished = remoteGameFinished;
		
		for(int i = 0;i < 20;i++){
			renderer.xposPieces[i] = xvals[i];
			renderer.yposPieces[i] = yvals[i];
			renderer.presents[i] = presentVals[i];
		}
	}
	
}
