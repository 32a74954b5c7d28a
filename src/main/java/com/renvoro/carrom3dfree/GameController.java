/*
 * Runs the game loop on its own thread, ticking about every SLEEP_TIME ms until done is set or the
 * engine reports a finished game. Each tick reads input state left in the engine (drags, pinches,
 * taps, double taps) and turns it into camera moves, piece rotation, striker placement or aiming.
 * Once a shot is released it simulates the pieces: pocket detection, one step of motion, collision
 * resolution, then wall reflection and friction. After everything stops it scores the shot,
 * applies penalties and queen rules, and hands the turn on. Positions live in the renderer's
 * arrays and velocities in the engine's arrays, which this class aliases, so all three objects see
 * the same state.
 */
package com.renvoro.carrom3dfree;

import java.util.Locale;

/**
 * The work happens in run() once the thread is started; done() only raises a flag that the loop
 * and every animation step check, so stopping takes effect at the next tick or step, not at once.
 */
public class GameController extends Thread{
	
	/**
	 * Turns the aim pull, after the 0.045 dead zone is taken off, into striker velocity per tick:
	 * a full pull of 0.375 gives (0.375-0.045)*0.33 = 0.1089 per tick.
	 */
	static final float SHOOT_DIST_SPEED_FACTOR = 0.33f; 
	/**
	 * Striker mass in collisionHandling, where every other piece has mass 1.
	 */
	static final float WEIGHT_FACTOR = 0.4f; 
	/**
	 * Length of one loop tick and of one animation step, so a 20-step animation takes about 400
	 * ms.
	 */
	static final int SLEEP_TIME = 20;
	
	/**
	 * The engine's own arrays, not copies: index 0 is the striker and 1..19 the other pieces, and
	 * a value is a displacement per tick.
	 */
	float[] speedx;
	float[] speedy;
	/**
	 * Scratch velocities for the current tick; collisions and wall handling change these, and
	 * finishspeedup copies them back into speedx/speedy.
	 */
	float[] newspeedx;
	float[] newspeedy;
	
	/**
	 * Tentative positions for the current tick, kept in double so collision rewinds lose less
	 * precision before the result is stored as float.
	 */
	double[] newposx;
	double[] newposy;
	
	/**
	 * Piece indexes ordered by distance from the striker; slot 0 stays 0 because the sort only
	 * writes slots 1 to 19.
	 */
	int[] sortedItems;
	float[] sortedDists;

	/**
	 * Aliases of engine arrays holding, per player or camera side, the last striker spot and the
	 * saved camera pose that adjustPlayerChange restores.
	 */
	float[] lastPlayedDiskPosx;
	float[] lastPlayedDiskPosy;
	float[] lastPlayedCameraAnglex;
	float[] lastPlayedCameraAngley;
	float[] lastPlayedCameraScale;
	float[] lastPlayedCameraDisp;
	/**
	 * Local to this controller, with four slots; run() fills only sides 0 and 1, and only when the
	 * game is not a four-player game.
	 */
	boolean[] lastPlayedCameraRatateXFirst;
	float[] lastPlayedCameraUpZ;
	float[] lastPlayedCameraUpY;

	GameRenderer renderer;
	GameEngine engine;
	/**
	 * Volatile because done() is called from another thread and the loop must see the change.
	 */
	volatile boolean done;
	/**
	 * Becomes true once the aim pull in the current aim reaches 0.045; only after that does
	 * pulling back under 0.045 arm the cancel cross.
	 */
	boolean diskEscapedThreashold = false;
	/**
	 * Longest aim vector seen in the current aim; readyCross takes its direction from it, so the
	 * cross keeps pointing the right way after the pull shrinks.
	 */
	float lastHighShootingX = 0f;
	float lastHighShootingY = 0f;
	/**
	 * Amounts taken off the speed magnitude each tick, less for the striker than for the other
	 * pieces; see applyFriction.
	 */
	final float DISK_FRICTION = 0.001f;
	final float PIECES_FRICTION = 0.0018f;
	/**
	 * Energy removed on every collision, used both in the impulse equation and in the final speed
	 * rescale.
	 */
	final float HIT_ENERGY_LOSS = 0.00001f;
	/**
	 * Taken off the reflected velocity component at each wall bounce: with 0.03 inbound the piece
	 * leaves at 0.02.
	 */
	final float BORDER_ENERGY_LOSS_SQR = 0.01f;
	/**
	 * Two degrees in radians, the step of one tick of piece rotation.
	 */
	final float PIECES_ROTATE_ANGLE = 2f*(float)(Math.PI/180);
	final float MIN_SPEED_AT_HOLE = 0.0036f;
	/**
	 * sendToNetwork sends a pending update on every 51st call: the counter climbs from 0 to 50 and
	 * the next call sends and resets it.
	 */
	final int NETWORK_SEND_LIMIT = 50;
	/**
	 * Starting ping interval; each ping doubles network_ping_send_limit until it reaches 400 (50,
	 * 100, 200, 400).
	 */
	final int NETWORK_PING_SEND_LIMIT = 50;
	int networkCounter = 0;
	int networkPingCounter = 0;
	/**
	 * Dirty flags set by the loop and cleared by sendToNetwork, which sends only one of them per
	 * send, in the order rotation, striker, aim.
	 */
	boolean nt_rotatedPieces = false;
	boolean nt_diskMoved = false;
	boolean nt_shootingMoved = false;
	/**
	 * The engine.fixCamera value last acted on; a difference from the engine's value makes the
	 * loop save and reload the camera.
	 */
	boolean trackFixedCamera;
	/**
	 * The table top setting last acted on, compared each tick so entering and leaving table top
	 * mode each run once.
	 */
	boolean trackTableTop = false;
	int network_ping_send_limit = NETWORK_PING_SEND_LIMIT;
	/**
	 * Working striker spot used by findPlaceToDisk and placeDisk; its y is kept as given while
	 * only x is searched.
	 */
	float currentDiskxpos = 0f;
	float currentDiskypos = 0f;
	/**
	 * Side whose saved camera was last loaded; -1 forces the next adjustPlayerChange to load one.
	 */
	int lastCameraChangedDir = -1;
	
	/**
	 * Shares arrays with the engine and renderer instead of copying them, and sizes the scratch
	 * arrays to the 20 pieces every loop here walks over.
	 */
	GameController(GameEngine engine){
		this.engine = engine;
		renderer= engine.renderer;
		speedx= engine.speedx;
		speedy= engine.speedy;
		newspeedx = new float[20];
		newspeedy = new float[20];
		
		newposx = new double[20];
		newposy = new double[20];
		
		lastPlayedDiskPosx= engine.lastPlayedDiskPosx;
		lastPlayedDiskPosy= engine.lastPlayedDiskPosy;
		lastPlayedCameraAnglex= engine.lastPlayedCameraAnglex;
		lastPlayedCameraAngley= engine.lastPlayedCameraAngley;
		lastPlayedCameraScale= engine.lastPlayedCameraScale;
		lastPlayedCameraDisp= engine.lastPlayedCameraDisp;
		
		lastPlayedCameraRatateXFirst = new boolean[4];
		lastPlayedCameraUpZ = new float[4];
		lastPlayedCameraUpY = new float[4];
		
		sortedItems= new int[20];
		sortedItems[0]= 0;
		sortedDists = new float[20];
		sortedDists[0]= 0f;
		
		done= false;
	}

	float dist(float x1,float y1,float x2,float y2){
		return (float) Math.sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));
	}

	/* Finds square of Dist */
	double distdsq(double x1,double y1,double x2,double y2){
		return (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2);
	}

	/* Finds square of Dist */
	float distsq(float x1,float y1,float x2,float y2){
		return (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2);
	}


	/**
	 * Skips the sleep once done is set so animations finish fast; an interrupt only cuts one sleep
	 * short, since the loops end on done and not on interruption.
	 */
	void sleepMe(long millis){
		if(!done){
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Searches the baseline outward from the current x in 0.01 steps, right then left at each
	 * step, starting with the current spot. A spot is accepted when the disk clears every on-board
	 * piece by 0.108 between centres (0.011664 = 0.108², the disk plus piece radii) and lies
	 * outside the 0.444–0.523 bands on either side. When both directions pass ±0.543, or the game
	 * has other than two players, x is left as it was.
	 */
	void findPlaceToDisk(){
		float x;
		float[] xos = renderer.xposPieces;
		float[] yos = renderer.yposPieces;
		// Clamping first makes the offset-0 spot lie inside the ±0.543 range that both direction
		// tests need.
		if(currentDiskxpos >0.543f)
			currentDiskxpos= 0.543f;
		if(currentDiskxpos <-0.543f)
			currentDiskxpos= -0.543f;
		// At i = 0 both directions test the same current spot; the search stops at the first clear
		// spot, e.g. if 0.20 and 0.21 are blocked but 0.19 is clear, i = 1 fails right and accepts
		// 0.19 on the left.
		for(int i=0;true;i++){
			x= i*0.01f;
			if(engine.playerCount==2){//double player
				// Starting from 0 the search ends at i = 55, the first step where both 0.55 and
				// -0.55 lie outside ±0.543.
				if(currentDiskxpos +x >0.543f && currentDiskxpos -x <-0.543f)
						break;
				if(currentDiskxpos +x <0.543f && 
						(!((currentDiskxpos +x >-0.523f && currentDiskxpos +x <-0.444f)
						||((currentDiskxpos +x <0.523f && currentDiskxpos +x >0.444f)))) ){

					boolean good = true;
					for (int k = 1; k < 20; k++){
						// Only pieces whose presents value is 4 block a spot; values 1 to 3 are
						// pieces still dropping into a pocket and 0 is a pocketed piece.
						if(renderer.presents [k]==4){
							if(distsq(currentDiskxpos +x, currentDiskypos ,xos [k],yos [k])<0.011664002f){
								good= false;
								break;
							}
						}
					}
					if(good){
						currentDiskxpos = currentDiskxpos +x;
						break;
					}
				}
				if(currentDiskxpos -x >-0.543f && 
						(!((currentDiskxpos -x >-0.523f && currentDiskxpos -x <-0.444f)
						||((currentDiskxpos -x <0.523f && currentDiskxpos -x >0.444f)))) ){
					boolean good = true;
					for (int k = 1; k < 20; k++){
						if(renderer.presents [k]==4){
							if(distsq(currentDiskxpos -x, currentDiskypos ,xos [k],yos [k])<0.011664002f){
								good= false;
								break;
							}
						}
					}
					if(good){
						currentDiskxpos = currentDiskxpos -x;
						break;
					}
				}					
			}else
				break;
		}
	}

	/**
	 * dir is the side whose camera is used: the current player, or the fixed side while the camera
	 * is fixed. With withAnimation the striker is first moved to that player's remembered spot,
	 * made free by findPlaceToDisk, and camera and striker glide there in 20 steps. Then the saved
	 * pose for dir is loaded if it is not loaded already. keepDiskInPlace leaves the striker's
	 * drawn position alone while the landing point is still updated.
	 */
	void adjustPlayerChange(boolean withAnimation, boolean keepDiskInPlace){
		int dir = engine.currentPlayer;
		if(trackFixedCamera){
			dir= engine.fixCameraSide ;
		}
		// Keeps the sign rule the eye controls rely on: side 0 tilts between -80 and 0, side 1
		// between 0 and 80.
		if(lastPlayedCameraAnglex[0] >0)
			lastPlayedCameraAnglex[0] = -lastPlayedCameraAnglex[0];
		if(lastPlayedCameraAnglex[1] <0)
			lastPlayedCameraAnglex[1] = -lastPlayedCameraAnglex[1];

		if(withAnimation){
			// Indexed by currentPlayer rather than dir, because the striker spot belongs to the
			// player even when the camera is fixed to another side.
			currentDiskxpos = lastPlayedDiskPosx[engine.currentPlayer];
			currentDiskypos = lastPlayedDiskPosy[engine.currentPlayer];
			findPlaceToDisk();

			if(engine.playerCount == 2){//double player
				// Yaw change that turns the view about half a turn toward the saved yaw: yangle 10
				// and saved 5 give da = 175, or 8.75 per step.
				float da = (180-renderer.yangle)+lastPlayedCameraAngley[dir];
				float divs= 20;
				float daa= da/divs;
				// Targets are the negated saved tilt and eye offset, and each step covers a
				// twentieth of the distance.
				float dax= (-lastPlayedCameraAnglex[dir]-renderer.xangle)/divs;
				float dsc= (lastPlayedCameraScale[dir]-renderer.scale)/divs;
				float ddp= (-lastPlayedCameraDisp[dir]-renderer.eyedisp)/divs;
				float dxd= (currentDiskxpos -renderer.xposPieces[0])/divs;
				float dyd= (currentDiskypos -renderer.yposPieces[0])/divs;
				
				// The raised flag lets the striker glide over pieces in its path.
				if (!keepDiskInPlace)
					renderer.zRaised[0] = true;
				
				for(int i=0;i<divs && !done;i++){
					// The camera turns only on a real turn change to a side not loaded yet;
					// otherwise just the striker glides.
					if(engine.changeTurn && lastCameraChangedDir != dir) // first time
						renderer.updateEye(daa, dax, dsc, ddp);
					if (!keepDiskInPlace) {
						renderer.xposPieces[0] += dxd;
						renderer.yposPieces[0] += dyd;
					}
					sleepMe(SLEEP_TIME);
				}
			}

			// Snapping to the exact target removes the drift that builds up from adding 20 float
			// steps.
			if (!keepDiskInPlace) {
				renderer.xposPieces[0] = currentDiskxpos ;
				renderer.yposPieces[0] = currentDiskypos ;
				renderer.zRaised[0] = false;
			}
			// Recorded as the last landed spot even when the striker is kept in place.
			engine.lastLandedDiskX = currentDiskxpos ;
			engine.lastLandedDiskY = currentDiskypos ;
		}

		// Flips the current tilt to the sign rule of dir, so a view left over from the other side
		// does not tilt the wrong way.
		if(dir==0 && renderer.xangle>0){
			renderer.xangle= -renderer.xangle;
			renderer.updateEye(0f, 0f, 0f, 0f);
		}else if(dir==1 && renderer.xangle<0){
			renderer.xangle= -renderer.xangle;
			renderer.updateEye(0f, 0f, 0f, 0f);
		}
		// Loading only when dir changes means the player's own camera tweaks survive for the rest
		// of that side's turns.
		if (lastCameraChangedDir != dir) {
			renderer.xangle= lastPlayedCameraAnglex[dir];
			renderer.yangle= lastPlayedCameraAngley[dir];
			renderer.scale= lastPlayedCameraScale[dir];
			renderer.eyedisp= lastPlayedCameraDisp[dir];
			renderer.rotateXFirst = lastPlayedCameraRatateXFirst[dir];
			renderer.upZ = lastPlayedCameraUpZ[dir];
			renderer.upY = lastPlayedCameraUpY[dir];
			renderer.updateEye(0f, 0f, 0f, 0f);
			lastCameraChangedDir = dir;
		}
	}
	
	/**
	 * Tilts the view flat in 20 steps, then sets the angle to exactly 0 so float steps leave no
	 * remainder.
	 */
	void setTableTop(boolean withAnimation) {
		if (withAnimation) {
			float dax = (0f - renderer.xangle)/20;
			for (int i=0; i<20&&!done; i++) {
				renderer.updateEye(0,dax,0,0);
				sleepMe(SLEEP_TIME);
			}
		}
		
		renderer.xangle= 0f;
		renderer.updateEye(0f, 0f, 0f, 0f);
	}
	
	/**
	 * Adds finalAngle/20 per step, which ends at finalAngle when starting from the flat angle that
	 * setTableTop leaves; the final assignment fixes the end value in any case.
	 */
	void unsetTableTop(boolean withAnimation, float finalAngle) {
		if (withAnimation) {
			float dax = finalAngle/20;
			for (int i=0; i<20&&!done; i++) {
				renderer.updateEye(0,dax,0,0);
				sleepMe(SLEEP_TIME);
			}
		}
		
		renderer.xangle= finalAngle;
		renderer.updateEye(0f, 0f, 0f, 0f);
	}
	
	/**
	 * Sets up camera, striker and counters, then loops one tick at a time. Within a tick the order
	 * matters: input and aiming come first, then pocketing, motion and collisions, then settle
	 * detection, scoring and turn change. A shot counts as over only after nothing has moved for
	 * 23 ticks in a row.
	 */
	@Override
	public void run() {
		// Seeding the tentative positions means pieces that do not move this tick keep where they
		// are if collisions touch them.
		for(int i=0;i<20;i++) {
			newposx[i] = renderer.xposPieces [i];
			newposy[i] = renderer.yposPieces [i];
			renderer.zRaised[i] = false;
		}
		
		// Sides 0 and 1 get opposite upZ values; in a four-player game these slots keep their
		// array defaults.
		if (engine.playerCount != 4) {
			lastPlayedCameraRatateXFirst[0] = true;
			lastPlayedCameraUpZ[0] = -1f;
			lastPlayedCameraUpY[0] = 0f;
			
			lastPlayedCameraRatateXFirst[1] = true;
			lastPlayedCameraUpZ[1] = 1f;
			lastPlayedCameraUpY[1] = 0f;
		}

		renderer.aboutToCancel = false;
		// Starts the landing record at the current player's remembered striker spot, before any
		// drag or shot changes it.
		engine.lastLandedDiskX = lastPlayedDiskPosx[engine.currentPlayer];
		engine.lastLandedDiskY = lastPlayedDiskPosy[engine.currentPlayer];
		
		// -1 makes the adjustPlayerChange call below load a saved camera whatever side is current.
		lastCameraChangedDir = -1;
		
		trackFixedCamera= engine.fixCamera ;
		
		// No animation and the striker left as it is, so this call only puts the current side's
		// camera in place.
		adjustPlayerChange(false, true);

		diskEscapedThreashold = false;
		renderer.arrowReady = false;
		
		lastHighShootingX = 0;
		lastHighShootingY = 0;
		
		networkCounter = 0;
		networkPingCounter = 0;
		network_ping_send_limit = NETWORK_PING_SEND_LIMIT;
		
		nt_rotatedPieces = false;
		nt_diskMoved = false;
		nt_shootingMoved = false;

		// A table top mode already on at start is applied at once, with no tilt animation.
		trackTableTop = engine.gameFragment != null && engine.gameConfig != null && 
				engine.gameConfig.tableTop;
		if(trackTableTop)
			setTableTop(false);
		
		// allowDiskNotMoveTime holds the time of the last striker step in placing mode, and
		// diskAccl is a drag speed factor that goes 1, 3, 5, 7, 9. shotSettled and settleCount
		// time the pause after a shot stops, and finalizeDiskPos marks a striker drag whose end
		// still needs snapping.
		long allowDiskNotMoveTime = 0;
		int diskAccl= 1;
		boolean shotSettled = false;
		boolean finalizeDiskPos= false;
		int settleCount = 0;
		// Leaves as soon as done is set or gameFinished becomes nonzero; the scoring block also
		// returns directly when a game ends.
		while(!done && engine.gameFinished == 0){
			// Arcs are shown only before the first shot and only when player 0 has player type 0.
			if (engine.notPlayed && !renderer.showArcs && engine.playerTypes[0]== 0) {
				renderer.showArcs = true;
			}
			
			if (!engine.notPlayed && renderer.showArcs) {
				renderer.showArcs = false;
			}
			
			// Adds one extra sleep while the network side is not ready; the rest of the tick still
			// runs.
			if(engine.gameConfig != null && engine.gameConfig.isPlayingNetwok && 
					!engine.gameFragment.controllerReadyToGo) { 
				sleepMe(SLEEP_TIME);
			}
			
			boolean resetCameraLoc = false;
			// side whose camera was fixed before leaving table top mode, -1 if none
			int oldSide = -1;
			
			// Read every tick so a settings change takes effect during play; trackTableTop tells a
			// change from a steady state.
			boolean tableTop = engine.gameFragment != null && engine.gameConfig != null && 
					engine.gameConfig.tableTop;
			// Entering table top mode fixes the camera on the current player's side and lays it
			// flat; zeroing both saved tilts keeps later camera loads flat as well.
			if(tableTop && !trackTableTop) {
				engine.gameConfig.frontPlayer=engine.currentPlayer ;
				engine.fixCameraSide = engine.currentPlayer;
				engine.fixCamera = true;
				
				resetCameraLoc = true;
				
				trackTableTop = tableTop;
				setTableTop(true);
				lastPlayedCameraAnglex[0] = 0;
				lastPlayedCameraAnglex[1] = 0;
			}else if(!tableTop && trackTableTop && engine.gameFragment != null && engine.gameConfig != null){
				engine.fixCamera = engine.gameConfig.cameraFixability ;
				oldSide = engine.fixCameraSide;
				if(engine.playerTypes[0]== 0 && engine.playerTypes[1]== 0)
					engine.fixCamera = false;
				else if(engine.playerTypes[1]== 0)
					engine.fixCameraSide = 1;
				else
					engine.fixCameraSide = 0;

				trackTableTop = tableTop;
				lastPlayedCameraAnglex[0] = -30f;
				lastPlayedCameraAnglex[1] = 30f;
				
				int currPlayer = engine.currentPlayer;
				if(engine.fixCamera )
					currPlayer = engine.fixCameraSide;
				if(oldSide == currPlayer) {
					unsetTableTop(true, oldSide==0?-30f:30f);
					resetCameraLoc = false;
				}else {
					resetCameraLoc = true;
				}
			}
			
			// Saves the current pose into the side being left, where oldSide wins over the usual
			// rule, then has adjustPlayerChange animate to the new side. Setting
			// lastCameraChangedDir to the old side lets that call see a change when the side
			// differs.
			if (trackFixedCamera!= engine.fixCamera || resetCameraLoc) {
				int dir = engine.currentPlayer;
				if(trackFixedCamera){
					dir= engine.fixCameraSide ;
				}
				if (oldSide != -1)
					dir= oldSide;
				lastCameraChangedDir = dir;
				
				// On leaving table top mode this stores the flat tilt into oldSide, which the
				// block after this one puts back to ±30.
				lastPlayedCameraAnglex[dir] = renderer.xangle;
				lastPlayedCameraAngley[dir] = renderer.yangle;
				lastPlayedCameraScale[dir] = renderer.scale;
				lastPlayedCameraDisp[dir] = renderer.eyedisp;
				trackFixedCamera= engine.fixCamera;
				adjustPlayerChange(true, true);
			}
			
			// Undoes the flat tilt just saved for oldSide, so a later load of either side gets a
			// tilted view.
			if (oldSide != -1) {
				lastPlayedCameraAnglex[0] = -30f;
				lastPlayedCameraAnglex[1] = 30f;
			}

			// Input is handled only while no shot is being simulated, or for automatic play, or
			// without a fragment.
			if(!engine.shootingProgress || engine.automatic || engine.gameFragment == null){
				// A board double tap toggles the zoom; animateScale blocks this thread for its 20
				// steps.
				if(engine.boardDoubleTapState == 3)
					animateScale();

				if(engine.moving && (engine.diffX !=0 || engine.diffY !=0)){
					// Rotates pieces 2 to 19 about the board centre by ±2 degrees per tick; pieces
					// 0 and 1 stay put. A vertical drag flips direction when rightFromMiddle is
					// set, and a horizontal drag flips it on the upper half of the screen.
					if(engine.rotateTouched && !engine.automatic){
						float adda;
						if(Math.abs(engine.diffY )>=Math.abs(engine.diffX )){//vector					
							if(engine.rightFromMiddle)
								engine.diffY = -engine.diffY ;
							if(engine.diffY > 0)
								adda = PIECES_ROTATE_ANGLE;
							else if(engine.diffY < 0)
								adda = -PIECES_ROTATE_ANGLE;
							else
								adda = 0;
						}else{//scalar
							if(engine.currentY < renderer.screenHeight /2)
								engine.diffX = -engine.diffX ;
							if(engine.diffX > 0)
								adda = PIECES_ROTATE_ANGLE;
							else if(engine.diffX < 0)
								adda = -PIECES_ROTATE_ANGLE;
							else
								adda = 0;
						}
						// Uses the radius and unit direction of each piece with a rotation matrix:
						// (0.1, 0) turned by +2 degrees becomes about (0.09994, 0.00349).
						for(int i=2;i<20;i++){
							float t1 = renderer.xposPieces [i];
							float t2 = renderer.yposPieces [i];
							double tt = Math.sqrt(t1*t1+t2*t2);
							double n1 = t1/tt;
							double n2 = t2/tt;
							double cosa = Math.cos(adda);
							double sina = Math.sin(adda);
							renderer.xposPieces [i] = (float) (tt*(cosa*n1 - sina*n2));
							renderer.yposPieces [i] = (float) (tt*(sina*n1 + cosa*n2));
						}
						// arcAngle is kept in degrees (57.295776 degrees per radian), and
						// resetting the diffs and start point makes the next tick measure only new
						// finger movement.
						renderer.arcAngle += adda*57.295776f;
						engine.diffX = engine.diffY =0f;
						engine.startX = engine.currentX;
						engine.startY = engine.currentY;
						nt_rotatedPieces= true;
					}else{
					// rotate eye
					float day=0, dax=0, dd=0;
					// Side 0 controls; the side 1 branch below mirrors the signs. A vertical drag
					// tilts by 3 degrees inside the side's 0 to 80 band, and does nothing in table
					// top mode. A horizontal drag from the middle shifts the eye offset by 0.05
					// within ±0.7; any other horizontal drag turns the yaw by 2 degrees within
					// ±35, reversed on the upper half of the screen.
					if((!trackFixedCamera && engine.currentPlayer == 0) || 
							(trackFixedCamera && engine.fixCameraSide == 0)){
						if(Math.abs(engine.diffY )>=Math.abs(engine.diffX )){//vector
							if(!tableTop){
								if(engine.diffY < 0 && renderer.xangle >-80)
									dax=-3;
								else if(engine.diffY > 0 && renderer.xangle <0)
									dax=3;
							}
						}else{//scalar
							if(engine.middleTouched){
								if(engine.diffX > 0 && renderer.eyedisp <0.7)
									dd=0.05f;
								else if(engine.diffX < 0 && renderer.eyedisp > -0.7)
									dd=-0.05f;
							}else{
								if(engine.currentY < renderer.screenHeight /2)
									engine.diffX = -engine.diffX ;
								if(engine.diffX > 0 && renderer.yangle < 35)
									day=2;
								else if(engine.diffX < 0 && renderer.yangle > -35)
									day=-2;
							}
						}
					}else if((!trackFixedCamera && engine.currentPlayer == 1) || 
								(trackFixedCamera && engine.fixCameraSide == 1 && 
								 engine.playerCount == 2)){//double player
						// A camera fixed on side 1 reacts only in two-player games; an unfixed
						// camera reacts for player 1 whatever the player count.
						if(Math.abs(engine.diffY )>=Math.abs(engine.diffX )){//vector
							if(!tableTop){
								if(engine.diffY < 0 && renderer.xangle <80)
									dax=3;
								else if(engine.diffY > 0 && renderer.xangle >0)
									dax=-3;
							}
						}else{//scalar
							if(engine.middleTouched){
								if(engine.diffX < 0 && renderer.eyedisp <0.7)
									dd=0.05f;
								else if(engine.diffX > 0 && renderer.eyedisp > -0.7)
									dd=-0.05f;
							}else{
								if(engine.currentY < renderer.screenHeight /2)
									engine.diffX = -engine.diffX ;
								if(engine.diffX > 0 && renderer.yangle < 35)
									day=2;
								else if(engine.diffX < 0 && renderer.yangle > -35)
									day=-2;
							}
						}
					}
					renderer.updateEye(day, dax , 0f , dd);
						engine.diffX = engine.diffY =0f;
						engine.startX = engine.currentX;
						engine.startY = engine.currentY;
					}
				}
				
				// One 0.05 step per tick whatever the pinch size; scale grows while under 1.6 and
				// shrinks while over 0.8, and resetting scaleFactor to 1 stops repeats until the
				// pinch reports again.
				if(engine.scaling){
					float dd=0;
					if(engine.scaleFactor > 1){
						if(renderer.scale < 1.6f)
							dd=0.05f;
					}else if(engine.scaleFactor < 1){
						if(renderer.scale > 0.8)
							dd=-0.05f;
					}
					engine.scaleFactor = 1;
					renderer.updateEye(0, 0f , dd , 0f);
				}

				float diskCurrentX, diskCurrentY;
				float diskStartX, diskStartY;
				// Read once into locals so every test below in this tick uses the same drag
				// values.
				diskCurrentX = engine.diskCurrentX; diskCurrentY = engine.diskCurrentY;
				diskStartX = engine.diskStartX; diskStartY = engine.diskStartY;
				
				// Auto players get a strategize call on every tick in which no shot is in
				// progress.
				if(!engine.shootingProgress && 
						engine.autoPlayers[engine.currentPlayer] != null){
					engine.autoPlayers[engine.currentPlayer].strategize();
				}
				
				if(renderer.shootingMode){// if shooting mode
					if(engine.diskMoving){
						if(!renderer.aboutToCancel ){
							float sx,sy;
							sx = renderer.shootingX ;
							sy = renderer.shootingY ;
							boolean xst = false;
							boolean yst = false;
							// Automatic play keeps the renderer's current aim untouched; the
							// automatic test further down still runs the aim update for it.
							if(engine.automatic){
								//xst = yst = false; already done
							}else if(engine.moving || engine.scaling){
								// The aim is 0.75 of the drag offset, capped at length 0.375: a
								// drag of (0.6, 0.2) gives (0.45, 0.15), length 0.474, scaled to
								// about (0.356, 0.119).
								float dx = diskCurrentX - diskStartX;
								float dy = diskCurrentY - diskStartY;
								sx = dx*0.75f;
								sy = dy*0.75f;
								xst= yst= true;
								float ds = sx*sx+sy*sy;
								if(!(ds < 0.375f*0.375f)){
									float len =(float)Math.sqrt(ds);
									sx = sx*0.375f/len;
									sy = sy*0.375f/len;
								}
								renderer.shootingX = sx;
							}else{
								// Without a live drag each axis follows the offset only once it
								// passes 0.01 and that axis is still inside 0.375; the negative x
								// threshold shrinks as diskAccl grows.
								if(diskCurrentX - diskStartX > 0.01 && sx < 0.375f){
									sx = (diskCurrentX - diskStartX) * 0.75f;
									xst = true;
								}else if(diskCurrentX - diskStartX < -0.01/diskAccl && sx > -0.375f){
									sx = (diskCurrentX - diskStartX) * 0.75f;
									xst = true;
								}								
								if(diskCurrentY - diskStartY > 0.01 && sy < 0.375f){
									sy = (diskCurrentY - diskStartY) * 0.75f;
									yst = true;
								}else if(diskCurrentY - diskStartY < -0.01 && sy > -0.375f){
									sy = (diskCurrentY - diskStartY) * 0.75f;
									yst = true;
								}
							}							
							// Caps the aim at 0.375 again, since the per-axis path can exceed it,
							// and rebuilds the trajectory preview for the new aim.
							if(xst|| yst|| engine.automatic){
								if(diskAccl < 8)
									diskAccl += 2;
								float dd =(float)Math.sqrt(sx*sx+sy*sy);
								if(dd > 0.375f){
									sx = sx*0.375f/dd;
									sy = sy*0.375f/dd;
								}
								renderer.shootingX= sx;
								renderer.shootingY= sy;
								readyArrows();
								renderer.readyToShoot = true;
								// Under the 0.045 dead zone the cancel cross is shown only if this
								// aim had once gone past it; above it the aim counts as real and
								// the longest vector is remembered for the cross.
								if(dd < 0.045f){
									if(diskEscapedThreashold){
										renderer.aboutToCancel = readyCross();
									}else{
										renderer.aboutToCancel = false;
									}
								}else{
									renderer.aboutToCancel = false;
									diskEscapedThreashold = true;
									if(dd*dd > lastHighShootingX*lastHighShootingX
											+ lastHighShootingY*lastHighShootingY){
										lastHighShootingX = sx;
										lastHighShootingY = sy;
									}
								}
								nt_shootingMoved= true;
							}
						}
					}else if(renderer.readyToShoot){
						// disk released while aiming: shoot it, then leave shooting mode
						readyArrows();
						// A release under the 0.045 dead zone fires nothing and just leaves
						// shooting mode.
						float dist = (float)Math.sqrt(renderer.shootingX*renderer.shootingX+
								renderer.shootingY*renderer.shootingY);
						if(dist >= 0.045f){
							sendShotToNetwork();
							// Takes the dead zone off the pull, then sends the striker opposite to
							// the pull: a pull of 0.2 becomes 0.155 and a speed of about 0.0512
							// per tick.
							renderer.shootingX-= renderer.shootingX*0.045f/dist;
							renderer.shootingY-= renderer.shootingY*0.045f/dist;
							speedx[0] = -renderer.shootingX* SHOOT_DIST_SPEED_FACTOR;
							speedy[0] = -renderer.shootingY* SHOOT_DIST_SPEED_FACTOR;
							float speed = (float)Math.sqrt(speedx[0]*speedx[0]+
									speedy[0]*speedy[0]);
							if(speed != 0){
								engine.soundThread.playD(speed);
								// Moves the aim marker back toward the striker at shot speed; with
								// 0.155 to cover at 0.0512 per tick it takes three full ticks and
								// then sleeps about 0.6 ms for the remaining 0.0015.
								while(!done)
								{
									dist = (float)Math.sqrt(renderer.shootingX*renderer.shootingX+
											renderer.shootingY*renderer.shootingY);
									if(dist - speed < 0){
										sleepMe((long) (dist *SLEEP_TIME/speed));
										break;
									}else{
										sleepMe(SLEEP_TIME);
										renderer.shootingX+= speedx[0];
										renderer.shootingY+= speedy[0];
									}
								}
								// Handing over to the physics part of the loop; the striker spot
								// is stored so the player's next turn starts from it.
								engine.shootingProgress = true;
								lastPlayedDiskPosx[engine.currentPlayer] = renderer.xposPieces[0];
								lastPlayedDiskPosy[engine.currentPlayer] = renderer.yposPieces[0];
								engine.piecesMoving = true;
							}
						}else{
							renderer.shootingMode=false;							
						}
						// Aim state is cleared whether or not a shot fired, so the next aim starts
						// from zero.
						renderer.readyToShoot = false;
						renderer.arrowReady = false;
						renderer.shootingX = 0;
						renderer.shootingY = 0;
						lastHighShootingX = 0;
						lastHighShootingY = 0;
						renderer.aboutToCancel = false;
						diskEscapedThreashold = false;
						engine.strokeHitSomewhere = false;
						diskAccl= 1;

					}else if(renderer.aboutToCancel){// if shot cancelled
						// A cancel keeps shooting mode on and clears the aim and piecesMoving.
						renderer.readyToShoot = false;
						renderer.arrowReady = false;
						renderer.shootingX = 0;
						renderer.shootingY = 0;
						lastHighShootingX = 0;
						lastHighShootingY = 0;
						renderer.aboutToCancel = false;
						diskEscapedThreashold = false;
						engine.piecesMoving= false;
						diskAccl= 1;
					}
				}else{	// if disk placing mode
					float px, py;
					boolean movedX, movedY;

					// Manual striker drag, only in two-player games. Small offsets step x by 0.001
					// times diskAccl; at diskAccl 9 the striker jumps 1.8 times the offset. x is
					// clamped to ±0.543, so at diskAccl 3 a drag moves it 0.003 per tick.
					if(engine.diskMoving && !engine.automatic){	// if disk is moving
						long currTime = System.currentTimeMillis();
						px = renderer.xposPieces[0];
						py = renderer.yposPieces[0];
						movedX = false;
						
						if(engine.playerCount==2){//double player
							float dx = diskCurrentX - diskStartX;
							if(dx > 0.01/diskAccl && px< 0.543f){
								if(diskAccl >=8)
									px += dx*1.8f;
								else
									px = (float) (px + diskAccl*0.001);
								if(px > 0.543f) px = 0.543f;
								movedX = true;
							}else if(dx < -0.01/diskAccl && px> -0.543f){
								if(diskAccl >=8)
									px += dx*1.8f;
								else
									px = (float) (px - diskAccl*0.001);
								if(px < -0.543f) px = -0.543f;
								movedX = true;
							}
						}

						// Resetting diskStartX makes the next tick measure only new movement, and
						// each step raises diskAccl until it reaches 9.
						if(movedX){
							engine.diskStartX = diskCurrentX;
							if(diskAccl< 8)
								diskAccl+= 2;
							allowDiskNotMoveTime = currTime;
						} 

						movedY = false;

						if(engine.playerCount==2){//double player
							// y moves 0.001 per tick inside the side's band, -0.64 to -0.599 for
							// player 0 and 0.599 to 0.64 for player 1; vertical steps halve
							// diskAccl so fine vertical moves slow the horizontal speed-up.
							double dy = diskCurrentY - diskStartY;
							if(engine.currentPlayer == 0){
								if(dy > 0.01 && py< -0.59900004f){
									py = (float) (py + 0.001);
									movedY = true;
								}else if(dy < -0.01 && py> -0.64000005f){
									py = (float) (py - 0.001);
									movedY = true;
								}
							}else {
								if(dy < -0.01 && py> 0.59900004f){
									py = (float) (py - 0.001);
									movedY = true;
								}else if(dy > 0.01 && py< 0.64000005f){
									py = (float) (py + 0.001);
									movedY = true;
								}
							}
						}
						if(movedY){
							engine.diskStartY = diskCurrentY;
							if(diskAccl >1)
								diskAccl /= 2;
							allowDiskNotMoveTime = currTime;
						} 

						if(movedX || movedY){
							// Uses the same 0.108 clearance as findPlaceToDisk; an overlapping
							// striker is drawn raised and does not update the landing point, so
							// that stays at the last clear spot.
							boolean ahitb = false;
							for(int t=1;t<20;t++){
								if(renderer.presents[t]==4 && distsq(px,py,renderer.xposPieces [t],
										renderer.yposPieces [t])<0.011664002f) {
									ahitb = true;
									break;
								}
							}
							if(ahitb){  // if disc is mounting on any pieces
								renderer.zRaised[0] = true;
							}else{
								renderer.zRaised[0] = false;
								engine.lastLandedDiskX = px;
								engine.lastLandedDiskY = py;
							}
							renderer.xposPieces [0] = px;
							renderer.yposPieces [0] = py;
							nt_diskMoved = true;
						}
						// After 500 ms without a step the acceleration starts over at 1.
						if(currTime - allowDiskNotMoveTime > 500)
							diskAccl= 1;
						finalizeDiskPos= true;
					}else{
						diskAccl= 1;
					}
					// if disk is not moving anymore
					if(!engine.diskMoving && finalizeDiskPos){
						// When the drag ends the striker is moved to the nearest clear spot and
						// that spot becomes the landing point.
						renderer.zRaised[0] = false;
						currentDiskxpos = renderer.xposPieces[0];
						currentDiskypos = renderer.yposPieces[0];
						findPlaceToDisk();
						engine.lastLandedDiskX = currentDiskxpos;
						engine.lastLandedDiskY = currentDiskypos;
						renderer.xposPieces [0] = engine.lastLandedDiskX ;
						renderer.yposPieces [0] = engine.lastLandedDiskY ;
						nt_diskMoved = true;						
						finalizeDiskPos = false;
					}
				}
			}
			
			// A tap places the striker only in manual two-player placing mode, with the tap inside
			// the current side's band: |x| under 0.606 and |y| between 0.4415 and 0.7975. The
			// tap's x is used with the striker's current y, and placeDisk animates the move.
			if(!engine.automatic && engine.placingDisk && 
					!renderer.shootingMode &&//not in shooting mode
					engine.playerCount != 4 &&
							(
							(engine.currentPlayer == 1 && // top player
							(engine.placingDiskx > -0.606f && engine.placingDiskx <0.606f) && 
							(engine.placingDisky > 0.44150004f && 
							engine.placingDisky < 0.7975001f)
							) || 
							(
							engine.currentPlayer == 0 && // bottom player
							(engine.placingDiskx > -0.606f && engine.placingDiskx <0.606f) && 
							(engine.placingDisky < -0.44150004f && 
							 engine.placingDisky > -0.7975001f)
							)
							)) {
				currentDiskxpos = engine.placingDiskx;
				currentDiskypos = renderer.yposPieces [0];
				placeDisk();
				nt_diskMoved = true;
			}
			// Cleared every tick, so a tap outside the band is dropped rather than kept.
			engine.placingDisk = false;
			
			float xo,yo;
			boolean pieceFell = false;
			// Pieces whose presents value is 1 to 3 count down one per tick as they drop, reaching
			// 0 when gone. A piece on the board falls in when its centre is within 0.0315
			// (0.00099225 = 0.0315²) of the pocket at ±0.837 in the quadrant given by the signs of
			// its coordinates.
			for(int j=0;j<20;j++){  // gather disk data
				if(renderer.presents [j]!=0){
					if(renderer.presents [j]<4){
						renderer.presents[j]--;
					}else{
						xo = renderer.xposPieces [j];
						yo = renderer.yposPieces [j];
						// centre of the nearest pocket
						float hx, hy;
						if(xo >= 0)
							hx = 0.83699995f;
						else
							hx = -0.83699995f;
						if(yo >= 0)
							hy = 0.83699995f;
						else
							hy = -0.83699995f;
						if(hx == 0 || hy == 0 || !(distsq(hx, hy, xo, yo)< 0.00099225f))
							continue;
						// The sound level comes from the speed at the moment of pocketing; the
						// piece is then snapped to the pocket centre and stopped.
						float x = engine.speedx[j];
						float y = engine.speedy[j];
						x = (float) Math.sqrt(x*x+y*y);
						if(j == 0)
							engine.soundThread.playDhole(x);
						else
							engine.soundThread.playPhole(x);
						renderer.presents[j]--;
						renderer.xposPieces [j] = hx;
						renderer.yposPieces [j] = hy;
						engine.speedx[j] = 0;
						engine.speedy[j] = 0;
						// In two-player games pocketing piece 1 first sets redPotState to 1 and
						// keeps the turn, as do own pieces, which are 2 to 10 for player 0 and 11
						// to 19 for player 1. Every pocketed piece still counts in both the
						// per-turn and total tallies.
						if(engine.playerCount != 4){
							if(j == 1 && engine.redPotState == 0){
								engine.changeTurn = false;
								engine.redPotState = 1;
							}else if(j >= 2 && j <= 10){
								if(engine.currentPlayer == 0)
									engine.changeTurn = false;
								engine.currentTurnWhites++;
								engine.pocketedWhites++;
								engine.updateScorePanel();
							}else if(j >= 11 && j < 20){
								if(engine.currentPlayer == 1)
									engine.changeTurn = false;
								engine.currentTurnBlacks++;
								engine.pocketedBlacks++;
								engine.updateScorePanel();
							}
						}
					}
					// Reached only for pieces dropping or just pocketed, since pieces far from a
					// pocket skip ahead with continue.
					pieceFell = true;
				}
			}
			boolean moved = false;
			// Pieces off the board or at rest keep their position; moving ones advance one tick.
			// Any moving piece above index 1 marks that the stroke reached something.
			for(int j=0;j<20;j++){
			if(renderer.presents [j]!=4){
				newposx[j] = renderer.xposPieces[j];
				newposy[j] = renderer.yposPieces[j];
				newspeedx[j] = speedx[j];
				newspeedy[j] = speedy[j];
			}else if(speedx[j]== 0 && speedy[j]== 0){
				newposx[j] = renderer.xposPieces[j];
				newposy[j] = renderer.yposPieces[j];
				newspeedx[j] = speedx[j];
				newspeedy[j] = speedy[j];
			}else{
				newposx[j] = renderer.xposPieces[j]+speedx[j];
				newposy[j] = renderer.yposPieces[j]+speedy[j];
				newspeedx[j] = speedx[j];
				newspeedy[j] = speedy[j];
				if(j >1)
					engine.strokeHitSomewhere = true;
				moved = true;
			}
			}
			// Collisions are resolved first; then every piece with velocity left, including pieces
			// set moving by a hit, gets wall handling and friction and is written back.
			if(moved){
				collisionHandling();
				for(int i=0;i<20;i++){
					if(newspeedx[i]!= 0 || newspeedy[i]!= 0){
						finishspeedup(i);
					}
				}
			}
			// Stays false when nothing moved and nothing dropped this tick, which is what lets a
			// finished shot reach the settle count.
			boolean inMotion = false;
			if(pieceFell || moved){
				for(int i=0;i<20;i++){
					if(((float)Math.sqrt(newspeedx[i]*newspeedx[i]+newspeedy[i]*newspeedy[i])> 1e-3)||
							(renderer.presents [i]!=0 && renderer.presents [i]!=4)){
						inMotion = true;
						break;
					}
				}
			}
			if(!inMotion){
				// All speeds are cleared once when the shot stops, and settleCount starts from 0.
				if(engine.shootingProgress && !shotSettled){		// shot played and nothing is moving anymore
					for(int i=0;i<20;i++)
						speedx[i] = newspeedx[i] = speedy[i] = newspeedy[i] = 0;
					shotSettled = true;
					settleCount = 0;
				}
				// While the player is still placing, the striker is held inside its side's band
				// and ±0.543 in x.
				if(!engine.shootingProgress && !shotSettled &&
						!engine.automatic && engine.playerCount != 4){
					if(engine.currentPlayer == 0){
						if(renderer.yposPieces [0] < -0.64000005f)
							renderer.yposPieces [0] = -0.64000005f;
						else if(renderer.yposPieces [0] > -0.59900004f)
							renderer.yposPieces [0] = -0.59900004f;
					}else {
						if(renderer.yposPieces [0] > 0.64000005f)
							renderer.yposPieces [0] = 0.64000005f;
						else if(renderer.yposPieces [0] < 0.59900004f)
							renderer.yposPieces [0] = 0.59900004f;
					}
					if(renderer.xposPieces [0] > 0.543f){
						renderer.xposPieces [0] = 0.543f;
					}else if(renderer.xposPieces [0] < -0.543f){
						renderer.xposPieces [0] = -0.543f;
					}						
				}
			}
			// settleCount goes up on the settling tick too, so scoring runs on the 23rd quiet
			// tick.
			if(shotSettled && ++settleCount > 22){
				engine.shootingProgress = false;
				renderer.showArcs = false;
				int player = engine.currentPlayer;
				int dir = player;
				if(trackFixedCamera){
					dir= engine.fixCameraSide ;
				}
				// Saves the shooter's camera pose so it comes back on that side's next turn.
				lastPlayedCameraAnglex[dir] = renderer.xangle;
				lastPlayedCameraAngley[dir] = renderer.yangle;
				lastPlayedCameraScale[dir] = renderer.scale;
				lastPlayedCameraDisp[dir] = renderer.eyedisp;
				
				// A pocketed striker adds a penalty, and piece 1 pocketed in the same shot goes
				// back to the board with its state reset.
				if((renderer.presents [0]<4) ){
					engine.showToast("Penalizing for pocketing the striker.");
					checkPenalties(player);
					if(engine.redPotState == 1){
						replacePiece(1);
						engine.redPotState = 0;
					}
				}
				// Covering the queen: an own piece pocketed in the same turn moves redPotState to
				// 3 for player 0 or 13 for player 1, both of which finishGame counts as covered.
				if(engine.redPotState == 1 || engine.redPotState == 2){
					if (engine.playerCount != 4) {
						if (player == 0 && engine.currentTurnWhites >0){
							engine.redPotState = 3;
							engine.showToast("Queen is covered.");
						}else if (player == 1 && engine.currentTurnBlacks >0){
							engine.redPotState = 13;
							engine.showToast("Queen is covered.");
						}
					}
				}
				
				// Messages only when the shooter pocketed opponent pieces and none of their own.
				if(player == 0 && engine.currentTurnBlacks > 0 && engine.currentTurnWhites == 0){
					engine.showToast("Pockected opposite piece" + ((engine.currentTurnBlacks > 1)?"s":"") + ".");
				}else if(player == 1 && engine.currentTurnBlacks == 0 && engine.currentTurnWhites > 0){
					engine.showToast("Pockected opposite piece" + ((engine.currentTurnWhites > 1)?"s":"") + ".");
				}
				
				// Scoring, penalties, break retries and turn change need the fragment; without it
				// only the reset below runs.
				if(engine.gameFragment != null){
					engine.updateScorePanel();
					finishGame();
					if(engine.gameFinished!= 0){
						engine.recordGameFinished();
						engine.showGameFinished(false);
						done=true;
						return;
					}
					// State 2 here means the previous shot pocketed piece 1 and this one did not
					// cover it, so it goes back; state 1 gives the player one more shot to cover
					// it.
					if(engine.redPotState == 2){
						replacePiece(1);
						engine.redPotState = 0;
					}else if(engine.redPotState == 1){
						engine.redPotState= 2;
						String cls = "white";
						if(player == 1)
							cls = "black";
						engine.showToast("Pocket a "+cls+" piece to cover the Queen in this shot.");
					}
					performPenalties();
					engine.updateScorePanel();
					// Before the first stroke reaches a piece, each miss uses up one break attempt
					// and the player keeps the turn while attempts remain.
					if(engine.notPlayed && !engine.strokeHitSomewhere ){
						engine.breakAtempts--;
						if(engine.breakAtempts>0){
							engine.changeTurn = false;
							engine.showToast("Retry the break. "+engine.breakAtempts+" attempt"+((engine.breakAtempts>1)?"s":"")+" left.");
						}else {
							engine.notPlayed = false;
						}
					}

					if(engine.strokeHitSomewhere )
						engine.notPlayed = false;

					// changeTurn was set to false earlier in the shot by any rule that keeps the
					// turn; otherwise play passes to the next player in index order.
					if(engine.changeTurn)
						engine.currentPlayer = (player+1) % engine.playerCount;
				}
				// Puts the striker back on the board, leaves shooting mode, glides to the next
				// player's side and clears the per-turn tallies before the next shot.
				renderer.presents[0]= 4;
				engine.doubleTapState = 0;
				renderer.shootingMode = false;
				adjustPlayerChange(true, false);
				engine.changeTurn = true;
				engine.currentTurnWhites= 0;
				engine.currentTurnBlacks= 0;
				if(engine.gameFragment != null)
					engine.updateAutoPlayerChange();
				for(int j=0;j <engine.playerCount;j ++)
					if(engine.autoPlayers[j] != null)
						engine.autoPlayers[j].reset();
				engine.piecesMoving = false;
				shotSettled = false;
			}
			// A double tap switches between placing and aiming and clears any partial aim.
			if(engine.doubleTapState == 3){
				renderer.shootingMode = !renderer.shootingMode;
				engine.doubleTapState = 0;
				renderer.shootingX = 0;
				renderer.shootingY = 0;
				diskAccl= 1;
			}
			
			// Called every tick; sendToNetwork itself limits how often anything is actually sent.
			if(engine.gameConfig != null && engine.gameConfig.isPlayingNetwok)
				sendToNetwork();

			
			sleepMe(SLEEP_TIME);
		}
	}
	
	/**
	 * The wall for a centre lies at 0.9 minus the radius, 0.837 for the striker and 0.855 for a
	 * piece. An overshoot is mirrored back, so a piece at 0.86 ends at 0.85, and the velocity
	 * component flips and loses BORDER_ENERGY_LOSS_SQR. Friction follows, then the tick's result
	 * is written back to the shared arrays.
	 */
	void finishspeedup(int i){
		float wallX;
		wallX = 0.9f - ((i==0)?(0.063f):(0.045f));
		boolean wallHit = false;
		float scHit = 0;
		if(newposx[i]> wallX){
			newposx[i]= wallX - (newposx[i]-wallX);
			newspeedx[i]= -newspeedx[i] + BORDER_ENERGY_LOSS_SQR;
			scHit = -newspeedx[i];
			wallHit = true;
		}else if(newposx[i]< -wallX){
			newposx[i]= -wallX + (-wallX-newposx[i]);
			newspeedx[i]= -newspeedx[i] - BORDER_ENERGY_LOSS_SQR;
			scHit = newspeedx[i];
			wallHit = true;
		}
		if(newposy[i]> wallX){
			newposy[i]= wallX - (newposy[i]-wallX);
			newspeedy[i]= -newspeedy[i] + BORDER_ENERGY_LOSS_SQR;
			scHit = -newspeedy[i];
			wallHit = true;
		}else if(newposy[i]< -wallX){
			newposy[i]= -wallX + (-wallX-newposy[i]);
			newspeedy[i]= -newspeedy[i] - BORDER_ENERGY_LOSS_SQR;
			scHit = newspeedy[i];
			wallHit = true;
		}
		// Off-board pieces bounce silently; scHit is the outgoing speed on the last wall axis that
		// was hit.
		if(wallHit && renderer.presents [i]==4){
		if(i == 0)
			engine.soundThread.playDwall(scHit);
		else
			engine.soundThread.playPwall(scHit);
		}
		applyFriction(i);
		speedx[i] = newspeedx[i];
		speedy[i] = newspeedy[i];
		renderer.xposPieces[i] = (float) newposx[i];
		renderer.yposPieces[i] = (float) newposy[i];
	}
	
	/**
	 * Takes the friction amount off the speed magnitude and keeps the direction: a piece at 0.05
	 * drops to 0.0482 and the striker at 0.05 to 0.049.
	 */
	void applyFriction(int i) {
		float f = (i == 0)?(DISK_FRICTION):(PIECES_FRICTION);
		float speed = (float)Math.sqrt(newspeedx[i]*newspeedx[i]+newspeedy[i]*newspeedy[i]);
		float d = speed - f;
		if (d > 0) {
			d = d/speed;
		}else {
			d = 0;
		}
		newspeedx[i] *= d;
		newspeedy[i] *= d;
		d = (float) Math.sqrt(newspeedx[i]*newspeedx[i]+newspeedy[i]*newspeedy[i]);
		// Stops anything slower than 0.001 so pieces come to rest instead of creeping.
		if (d < 0.001) {
			newspeedx[i] = 0;
			newspeedy[i] = 0;
		}
	}
	
	/**
	 * Resolves overlaps found in the tentative positions. Pieces are sorted by distance from the
	 * striker so hits near it are handled first, and passes repeat, up to 20, while any pair still
	 * overlaps. Each hit rewinds both bodies to the touching point, exchanges an impulse along the
	 * line of centres, and moves them forward again with the new velocities.
	 */
	void collisionHandling(){
		boolean loopAgain;
		int idx, idx1, tk;
		float keyDist;
		int collisionCount = 0;
		float collisionSpeed = 0f;
		// Pieces off the board get distance 10, above any on-board value, so they sort to the end.
		for(int i = 1;i<20;i++){
			sortedDists [i] = (renderer.presents [i]==4)? (float) distdsq( newposx[i], newposy[i], newposx[0], newposy[0]):10;
			sortedItems [i] = i;
		}

		//Insert sort items wrt distances from disk
		for(int i=2;i<20;i++){
			// Insertion sort over slots 1 to 19 only; tk > 0 keeps slot 0, the striker, in place.
			idx = sortedItems [i];
			keyDist = sortedDists [i];
			tk = i - 1;
			while(tk > 0){
				if(sortedDists [tk] <= keyDist)
					break;
				else{
					sortedDists [tk+1] = sortedDists [tk]; 
					sortedItems [tk+1] = sortedItems [tk]; 
					tk--;
				}
			}
			tk ++;
			if(tk != i){
				sortedDists [tk] = keyDist; 
				sortedItems [tk] = idx; 
			}
		}
		
		loopAgain = true;
		for(int pass = 0;pass<20 && loopAgain;pass++){
			loopAgain = false;
			for(int index=0;index<20;index++){
				idx = sortedItems [index];
				if(renderer.presents [idx] == 4){	
					// Only the first body of a pair can be the striker, because slot 0 is the only
					// one holding index 0, so Mass and radius here describe that first body.
					float Mass,DISC_RADIUS;
					if(idx == 0){
						Mass= WEIGHT_FACTOR;
						DISC_RADIUS = 0.063f;
					}else{
						Mass= 1f;
						DISC_RADIUS = 0.045f;
					}
					for(int j=index+1;j<20;j++){
						idx1 = sortedItems [j];
						if(renderer.presents [idx1] == 4){	
							double minDist = DISC_RADIUS+0.045f;
							double minDistSq = minDist*minDist;

							// check if collision occurs
							if(distdsq(newposx[idx],newposy[idx],newposx[idx1],newposy[idx1])<=minDistSq)
							{
								// Puts the moving body first when the first is a resting piece;
								// both are pieces then, so Mass 1 and radius 0.045 still fit.
								if (idx != 0 && (newspeedx[idx] == 0 && newspeedy[idx] == 0)) {
									int k = idx;
									idx = idx1;
									idx1 = k;
								}
								
								// Works in the second body's frame, where only the relative
								// velocity matters.
								double dvx = newspeedx[idx] - newspeedx[idx1];
								double dvy = newspeedy[idx] - newspeedy[idx1];
								if(Math.abs(dvx) < 1e-9 && Math.abs(dvy) < 1e-9)
									continue;
								
								double U0= Math.sqrt(dvx*dvx + dvy*dvy);
								double dx = newposx[idx1]-newposx[idx];
								double dy = newposy[idx1]-newposy[idx];
								double dist = Math.sqrt(dx*dx+dy*dy);
								double cosa, sina;
								if (dist > 0) {
									// Angle between the line of centres and the reversed relative
									// velocity; coincident centres fall back to a head-on hit.
									finddangles(dx, dy, -dvx, -dvy);
									cosa = cosdtheta;
									sina = sindtheta;
								}else {
									sina = 0;
									cosa = 1.0;
								}

								// rootTerm is the squared touching distance minus the squared side
								// offset, and B is how far back along the relative path the bodies
								// first touched.
								double rootTerm = minDistSq - dist*dist*sina*sina;
								// distance travelled back along the relative velocity to the touching point
								double B = cosa*dist + Math.sqrt(rootTerm);
								// Share of the relative speed that lies along the line of centres
								// at contact: 1 for head-on, toward 0 for a grazing hit.
								double ratio = Math.sqrt(rootTerm)/minDist;
								double contactX = newposx[idx]- B*dvx/U0;
								double contactY = newposy[idx]- B*dvy/U0;
								// Impulse size from a*t² + b*t + loss = 0, taking the larger root.
								// Head-on piece to piece with U0 = 0.1 gives a = 2 and b = -0.2,
								// so t is about 0.09995: the struck piece takes nearly all the
								// speed.
								double a = Mass*Mass+Mass ;
								double b = -2f*Mass*U0*ratio;
								double discriminant = b*b - 4.0*a*HIT_ENERGY_LOSS ;
								double tit = (-b + (discriminant > 0 ? Math.sqrt(discriminant) : 0.0))/(a*2.0);
								// Impulse direction: from the first body's rewound centre to the
								// second body's centre.
								double nx = newposx[idx1] - contactX;
								double ny = newposy[idx1] - contactY;
								double nlen = Math.sqrt(nx*nx + ny*ny);
								double titx = nx*tit/nlen;
								double tity = tit*ny/nlen;
								// In the second body's frame the first keeps dv minus Mass times
								// the impulse and the second gets the impulse; adding the second's
								// old velocity goes back to board coordinates.
								double v1fx = -Mass*titx + dvx;
								double v1fy = -Mass*tity + dvy;
								
								// Share of this tick to rewind, capped at one full tick.
								double scX = B/U0;
								if (scX > 1)
									scX = 1;
								
								// Only hits with relative speed over 0.01 and a body faster than
								// 0.01 count for the sound, which uses the loudest along the line
								// of centres.
								if (U0 > 0.01) {
									float s1 = (float) Math.sqrt(newspeedx[idx]*newspeedx[idx] + newspeedy[idx]*newspeedy[idx]);
									float s2 = (float) Math.sqrt(newspeedx[idx1]*newspeedx[idx1] + newspeedy[idx1]*newspeedy[idx1]);
									if (s1 > 0.01 || s2 > 0.01) {
										collisionCount++;
										float hitSpeed = (float) (U0*ratio);
										if (collisionSpeed < hitSpeed)
											collisionSpeed = hitSpeed;
									}
								}
	
								// Both bodies go back by scX of their old velocity and forward by
								// scX of the new one, so the pair ends apart.
								double ax = newposx[idx] - newspeedx[idx]*scX;
								double ay = newposy[idx] - newspeedy[idx]*scX;
								double sx = newposx[idx1] - newspeedx[idx1]*scX;
								double sy = newposy[idx1] - newspeedy[idx1]*scX;
								
								float ux1 = newspeedx[idx1];
								float uy1 = newspeedy[idx1];
								float ux = newspeedx[idx];
								float uy = newspeedy[idx];
								
								double v1x = v1fx + ux1;
								double v1y = v1fy + uy1;
								double v2x = titx + ux1;
								double v2y = tity + uy1;
								
								// Rescales the new velocities so that the squared speeds, with the
								// second body's term weighted by Mass, equal the old sum minus
								// HIT_ENERGY_LOSS; with nothing left both bodies stop.
								double rownumerator = ux*ux + uy*uy + Mass*(ux1*ux1+uy1*uy1) - HIT_ENERGY_LOSS;
								double rowdenominator = v1x*v1x + v1y*v1y + Mass*(v2x*v2x + v2y*v2y);
								
								if  (rownumerator <= 0) {
									newspeedy[idx1] = 0;
									newspeedx[idx1] = 0;
									newspeedy[idx] = 0;
									newspeedx[idx] = 0;
								}else if (rowdenominator != 0){
									rownumerator = Math.sqrt(rownumerator/rowdenominator);
									newspeedx[idx] = (float) (v1x*rownumerator);
									newspeedy[idx] = (float) (v1y*rownumerator);
									newspeedx[idx1] = (float) (v2x*rownumerator);
									newspeedy[idx1] = (float) (v2y*rownumerator);
								}
								
								newposx[idx] = (float) (ax + newspeedx[idx]*scX);
								newposy[idx] = (float) (ay + newspeedy[idx]*scX);
								newposx[idx1] = (float) (sx + newspeedx[idx1]*scX);
								newposy[idx1] = (float) (sy + newspeedy[idx1]*scX);
								// Moved bodies can now overlap others, so another pass follows.
								loopAgain = true;
							}
						}
					}
				}
			}
		}
		
		if (collisionCount > 0) {
			// integer steps: 1 for up to three hits, 2 from four hits on
			float v = ((collisionCount <= 4 ? collisionCount : 4) - 1)/3 + 1;
			engine.soundThread.playDpiece(collisionSpeed, v);
		}
	}

	float costheta = 1,sintheta = 0;
	void findangles(float ax,float ay,float bx,float by){
		double dd = Math.sqrt(ax*ax+ay*ay);
		dd *= Math.sqrt(bx*bx+by*by);
		costheta= (float) ((ax*bx+ay*by)/dd);
		sintheta= (float) ((ax*by-bx*ay)/dd);
	}

	/**
	 * Cosine and sine of the signed angle from a to b, from dot and cross products over the
	 * product of lengths. Results go to the fields below, so the caller reads them right after the
	 * call on the same thread.
	 */
	void finddangles(double ax,double ay,double bx,double by){
		double dd = Math.sqrt(ax*ax+ay*ay);
		dd *= Math.sqrt(bx*bx+by*by);
		cosdtheta= (float) ((ax*bx+ay*by)/dd);
		sindtheta= (float) ((ax*by-bx*ay)/dd);
	}
	
	double cosdtheta,sindtheta;
	/**
	 * Double buffer with the renderer's arrow arrays: readyArrows fills these, then swaps them
	 * with the renderer's, so the renderer gets a complete set. Up to 16 segments.
	 */
	float[] arrowX=new float[16];
	float[] arrowY=new float[16];
	float[] arrowAngle=new float[16];
	float[] arrowLen=new float[16];
	/**
	 * Previews the shot by stepping the striker as the physics does, with friction and reflection
	 * at ±0.837 but no pieces. Each wall hit ends a segment, and one more runs to the stopping
	 * point. A segment is stored as length, angle in degrees, and its start point in a frame
	 * rotated by minus that angle.
	 */
	void readyArrows(){
		float x,y, x2,y2;
		float dist= (float) Math.sqrt(renderer.shootingX*renderer.shootingX+
				renderer.shootingY*renderer.shootingY);
		// Inside the dead zone there is no shot to preview.
		if(dist < 0.045f){
			renderer.arrowReady = false;
			return;
		}
		x = renderer.xposPieces [0];
		y = renderer.yposPieces [0];
		// Same dead zone and speed factor as the real release, so the preview matches the shot.
		x2 = renderer.shootingX - renderer.shootingX*0.045f/dist;
		y2 = renderer.shootingY - renderer.shootingY*0.045f/dist;
		float speedx = -x2* SHOOT_DIST_SPEED_FACTOR;
		float speedy = -y2* SHOOT_DIST_SPEED_FACTOR;
		float startX = x, startY = y;
		float endX = 0, endY = 0;
		int count= 0;
		// Ends when friction brings the speed to zero, or after 16 wall segments.
		while(true){
			if(speedx==0 && speedy==0){
				endX = startX;
				break;
			}
			x+= speedx;
			y+= speedy;
			boolean wallHit = false;
			boolean degenerate = false;
	        // The wall crossing is found by linear interpolation between the segment start and the
	        // overshooting point; a step with no movement along that axis is marked degenerate and
	        // records no segment.
	        if(x >0.83699995f){ 
	        	if(x == startX){ 
	        		endY = startY; 
	        		degenerate = true;
	        	}else{ 
	        		endY = (y-startY)*(0.83699995f-startX)/(x-startX)+startY; 
	        	} 
	        	x = 0.83699995f-(x -0.83699995f); 
	            speedx= -speedx +BORDER_ENERGY_LOSS_SQR; 
	            endX = 0.83699995f; 
	            wallHit = true; 
	        }else if(x <-0.83699995f){ 
	        	if(x == startX){ 
	        		endY = startY; 
	        		degenerate = true; 
	        	}else{ 
		            endY = (y-startY)*(-0.83699995f-startX)/(x-startX)+startY; 
	        	} 
	            x = -0.83699995f+(-0.83699995f-x); 
	            speedx= -speedx -BORDER_ENERGY_LOSS_SQR; 
	            endX = -0.83699995f; 
	            wallHit = true; 
	        } 
	        if(y >0.83699995f){ 
	        	if(y == startY){ 
	        		endX = startX; 
	        		degenerate = true; 
	        	}else{ 
		            endX = (x-startX)*(0.83699995f-startY)/(y-startY)+startX; 
	        	} 
	            speedy= -speedy +BORDER_ENERGY_LOSS_SQR; 
	            y = 0.83699995f-(y -0.83699995f); 
	            endY = 0.83699995f;
	            wallHit = true;
	        }else if(y <-0.83699995f){ 
	        	if(y == startY){ 
	        		endX = startX; 
	        		degenerate = true; 
	        	}else{ 
		            endX = (x-startX)*(-0.83699995f-startY)/(y-startY)+startX; 
	        	} 
	            speedy= -speedy -BORDER_ENERGY_LOSS_SQR; 
	            y = -0.83699995f+(-0.83699995f-y); 
	            endY = -0.83699995f;
	            wallHit = true;
	        }
	        // Same friction rule as applyFriction for the striker, with a 1e-4 cutoff per axis
	        // instead of 0.001 on the magnitude.
	        float dd = (float) Math.sqrt(speedx*speedx+speedy*speedy);
	        float rest = dd - DISK_FRICTION;
	        float factor;
	        if(rest <= 0)
	        	factor = 0;
	        else
	        	factor = rest/dd;
	        speedx*=factor;
	        speedy*=factor;
	        if(Math.abs(speedx) < 1e-4 && Math.abs(speedy) < 1e-4)
	        	speedx = speedy = 0;
	        if(wallHit && !degenerate){
	        	float len = (float) Math.sqrt(distsq(startX, startY, endX, endY));
	        	if(len != 0){
	        		arrowLen[count]= len;
		        	// The first segment starts at the striker's centre, so it loses the striker
		        	// radius 0.063 and its start moves 0.0567 (0.9 of the radius) ahead.
		        	if(count==0)
		        		arrowLen[count]-=0.063f;
	        		float x1 = (endX - startX)/len;
		        	float y1 = (endY - startY)/len;
		        	arrowAngle[count]= (float) (Math.acos(x1) * 180 / Math.PI);
		        	if(y1 < 0) arrowAngle[count]=-arrowAngle[count];
		        	if(count==0){
			        	startX +=0.063f*x1*0.9f;
			        	startY +=0.063f*y1*0.9f;
		        	}
		        	// r times the unit vector is the start point itself, so these are its dot and
		        	// cross products with the segment direction.
		        	double r = Math.sqrt(startX*startX+startY*startY);
		        	double nx = startX/r;
		        	double ny = startY/r;
		        	arrowX[count]=(float) (r*(nx*x1 + ny*y1));
		        	arrowY[count]=(float) (r*(ny*x1 - nx*y1));
		        	count++;
		        	// The 16th wall segment fills the arrays; no final segment is added after it.
		        	if(count > 15){
		        		startY = endY;
		        		break;
		        	}
		        	startX = endX; startY = endY;
	        	}
	        }
		}
		//calculate arrow (endX,startY) to (x,y)
		float len = (float) Math.sqrt(distsq(endX,startY,x,y));
		// After the loop, endX and startY hold the last bounce point, or the striker when there
		// was none; this last segment stops short by the arrow head width.
		if(len != 0 && count < 15){
    		arrowLen[count]= len - renderer.arrowHeadWidth;
        	if(count==0)
        		arrowLen[count]-=0.063f;
			float x1 = (x - endX)/len;
        	float y1 = (y - startY)/len;
        	arrowAngle[count]= (float) (Math.acos(x1) * 180 / Math.PI);
        	if(y1 < 0) arrowAngle[count]=-arrowAngle[count];
        	if(count==0){
	        	endX +=0.063f*x1*0.9f;
	        	startY +=0.063f*y1*0.9f;
        	}
        	double r = Math.sqrt(endX*endX+startY*startY);
        	double nx = endX/r;
        	double ny = startY/r;
        	arrowX[count]=(float) ((nx*x1 + ny*y1)*r);
        	arrowY[count]=(float) (r*(ny*x1 - nx*y1));
        	count++;
		}
		{
			// hand the freshly computed arrays to the renderer and reuse its old ones next time
			float[] oldX = renderer.arrowX;
			float[] oldY = renderer.arrowY;
			float[] oldAngle = renderer.arrowAngle;
			float[] oldLen = renderer.arrowLen;
			renderer.arrowX = arrowX;
			renderer.arrowY = arrowY;
			renderer.arrowAngle = arrowAngle;
			renderer.arrowLen = arrowLen;
			renderer.arrowCount =count;
			arrowX = oldX;
			arrowY = oldY;
			arrowAngle = oldAngle;
			arrowLen = oldLen;
		}
		renderer.arrowReady = true;
	}

	/**
	 * Draws the cancel cross a little ahead of the striker in the direction of the longest pull of
	 * this aim, and returns whether it was drawn, which becomes renderer.aboutToCancel.
	 */
	boolean readyCross(){
		float len = (float) Math.sqrt(lastHighShootingX*lastHighShootingX +
				lastHighShootingY*lastHighShootingY);
		// With no remembered pull there is no direction for the cross.
		if(len < 1e-3){
			return false;
		}
		float x = -lastHighShootingX / len;
		float y = -lastHighShootingY / len;
		float px = renderer.xposPieces [0];
		float py = renderer.yposPieces [0];
		float angle = (float) (Math.acos(x)*180/Math.PI);
		if(y < 0)
			angle= -angle;
		// cross centre a little ahead of the disk along the shot direction
		float orgx = px + x * 0.2f;
		float orgy = py + 0.2f * y;
		// Same rotated-frame form as the arrows: dd and the unit vector n place the cross centre.
		float dd = (float)Math.sqrt(orgx*orgx+orgy*orgy);
		float nx = orgx / dd;
		float ny = orgy / dd;
		// shot direction turned by 45 degrees
		float ax = (x - y) * 0.707f;
		float ay = (y + x) * 0.707f;
		float bx = -ax;
		float t1 = ny * ay;
		float t2 = ay * nx;
		// The two arms are the 45-degree turned direction and its negation, each given in the
		// rotated frame.
		renderer.crossX1 = (nx*ax + t1) * dd;
		renderer.crossY1 = (ax*ny - t2) * dd;
		renderer.crossX2 = (t2 + ny*bx) * dd;
		renderer.crossY2 = dd * (t1 - nx*bx);
    	renderer.crossAngle = angle;

   		return true;
	}
	
	/**
	 * Searches a clear spot, then slides the raised striker there in 10 steps and snaps it to the
	 * exact spot.
	 */
	void placeDisk(){
		findPlaceToDisk();
		float dax = (currentDiskxpos - renderer.xposPieces[0])/10;
		float day = (currentDiskypos - renderer.yposPieces[0])/10;
		renderer.zRaised[0] = true;
		for(int i=0;i<10 && !done;i++){
			renderer.xposPieces[0] += dax;
			renderer.yposPieces[0] += day;
			sleepMe(SLEEP_TIME);
		}
		renderer.zRaised[0] = false;
		engine.lastLandedDiskX = currentDiskxpos ;
		engine.lastLandedDiskY = currentDiskypos ;
		renderer.xposPieces[0] = engine.lastLandedDiskX ;
		renderer.yposPieces[0] = engine.lastLandedDiskY ;
	}
	
	/**
	 * Puts piece pIndex back on the board: the centre if no other on-board piece, the striker
	 * included, lies within 0.09 (0.0081 = 0.09²), else the first clear point on rings from
	 * 0.01125 to 0.9 in 0.01125 steps, 20 points 18 degrees apart per ring. With no clear point it
	 * falls back to the centre.
	 */
	void replacePiece(int pIndex){
		float oxp, oyp;// spot the piece is put back at
		oxp = 0;oyp= 0;
		boolean placeFound= false;
		float[] xos = renderer.xposPieces;
		float[] yos = renderer.yposPieces;
		boolean ahitx = false;
		for(int t=0;t<20;t++){
			if( t!=pIndex &&renderer.presents[t]==4 && 
					(distsq(0f,0f,xos[t],yos[t])<0.0081f)){
				ahitx = true;
				break;
			}
		}
		if(!ahitx)
			placeFound= true;
		for(float radius=0.01125f;!placeFound && radius<0.90000004f;radius +=0.01125f){
			float angle = 0;
			for(int k=0;k<20;k++){
				oxp = (float)Math.cos(angle) * radius;
				oyp = (float)Math.sin(angle) * radius;
				boolean ahit = false;
				for(int t=0;t<20;t++){
					if( t!=pIndex && renderer.presents[t]==4 &&
							distsq(oxp,oyp,xos[t],yos[t])<0.0081f){
						ahit = true;
						break;
					}
				}
				if(!ahit){
					placeFound= true;
					break;
				}
				angle = (float) (angle + Math.PI/10);
			}
		}
		if(!placeFound){
			oxp = 0;
			oyp = 0;
		}
		if(!done){
			// Counts presents back up to 4, one per tick, then slides the raised piece over 20
			// steps; this animation is skipped once done is set.
			while(renderer.presents [pIndex]<4){
				renderer.presents[pIndex]++;
				sleepMe(SLEEP_TIME);
			}
			renderer.zRaised[pIndex] = true;
			sleepMe(SLEEP_TIME);
			int divs = 20;
			float dax = (oxp- xos [pIndex])/divs;
			float day = (oyp- yos [pIndex])/divs;
			for(int i=0;i<divs;i++){
				xos [pIndex] += dax;
				yos [pIndex] += day;
				sleepMe(SLEEP_TIME);
			}
		}
		// Updating the tentative positions too means the next physics tick starts from the new
		// spot.
		renderer.presents[pIndex]=4;
		xos[pIndex] = oxp;
		yos[pIndex] = oyp;
		newposx[pIndex] = oxp;
		newposy[pIndex] = oyp;
		renderer.zRaised[pIndex] = false;
	}
  
	/**
	 * Two-player games only: a foul owes one piece plus every own piece pocketed this turn, whites
	 * for player 0 and blacks for player 1.
	 */
	void checkPenalties(int turn){
		if(engine.playerCount != 4){
			if(turn == 0)
				engine.dueWhites += engine.currentTurnWhites + 1;
			else
				engine.dueBlacks += engine.currentTurnBlacks + 1;
		}
	}

	/**
	 * Returns owed pieces from those pocketed, in index order, stopping when the debt is paid or
	 * none are left; a debt larger than the pocketed pieces stays owed.
	 */
	void performPenalties(){
		for(int i=2;i<11;i++){
			if(engine.dueWhites <= 0)
				break;
			if(renderer.presents[i] == 0){
				replacePiece(i);
				engine.dueWhites -= 1;
				if(engine.pocketedWhites>0)
					engine.pocketedWhites--;
				engine.updateScorePanel();
			}
		}
		for(int i=11;i<20;i++){
			if(engine.dueBlacks <= 0)
				break;
			if(renderer.presents[i] == 0){
				replacePiece(i);
				engine.dueBlacks -= 1;
				if(engine.pocketedBlacks>0)
					engine.pocketedBlacks--;
				engine.updateScorePanel();
			}
		}
	}
	
	/**
	 * Toggles zoom: above 1.2 it goes back to 1 with the eye centred, otherwise it goes to 1.4
	 * with the eye offset at minus the tap x, clamped to ±0.7. Twenty steps, then exact values.
	 */
	private void animateScale() {
		float scale=0, eyedisp=0;
		boolean changing= false;
		if(renderer.scale > 1.2f){
			scale = 1; changing = false;
		}else{
			scale = 1.4f; changing = true;
		}
		
		if (changing) {
			eyedisp = -engine.boardTapx;
			if (eyedisp > 0.7f)
				eyedisp= 0.7f;
			if (eyedisp < -0.7f)
				eyedisp= -0.7f;
		}
		
		float d = scale - renderer.scale;
		d /= 20f;
		float di = (eyedisp - renderer.eyedisp)/20f;
		for(int i=0;i<20 && !done;i++){
			renderer.updateEye(0, 0, d, di);
			sleepMe(SLEEP_TIME);
		}
		renderer.scale = scale;
		renderer.eyedisp= eyedisp;
		renderer.updateEye(0, 0, 0, 0);
		engine.boardDoubleTapState= 0;
	}
	
	/**
	 * Counts pocketed whites (2 to 10) and blacks (11 to 19); nine of a colour means all of them
	 * are gone.
	 */
	private void finishGame(){
		int whiteFree = 0;
		int blackFree = 0;
		for(int i=2;i<11;i++)
			if(engine.renderer.presents [i] == 0)
				whiteFree++;
		for(int i=11;i<20;i++)
			if(engine.renderer.presents [i] == 0)
				blackFree++;
		// Runs before the turn changes, so currentPlayer is still the shooter. Clearing the
		// opponent's colour gives the opponent the win; clearing one's own wins only with the
		// queen covered (redPotState 3 or more), and loses otherwise.
		if (engine.playerCount != 4) {
			if (engine.currentPlayer == 0) {
				if (blackFree == 9)
					engine.gameFinished = 2; //black wins
				else if(whiteFree == 9 && engine.redPotState >=3)
					engine.gameFinished = 1;//white wins
				else if(whiteFree == 9 && engine.redPotState < 3)
					engine.gameFinished = 2;//black wins
			} else if (engine.currentPlayer == 1) {
				if (whiteFree == 9)
					engine.gameFinished = 1; //white wins
				else if(blackFree == 9 && engine.redPotState >=3)
					engine.gameFinished  = 2;//black wins
				else if(blackFree == 9 && engine.redPotState < 3)
					engine.gameFinished  = 1;//white wins
			}
		}
	}

	//Network Support
	
	void sendShotToNetwork() {
		// Sends the shot once as it is released: striker position and aim with eight decimals,
		// then the engine's dump. Locale.US keeps '.' as the decimal sign on any device, and a
		// remote player's shot is not echoed back.
		if(engine.gameConfig == null || !engine.gameConfig.isPlayingNetwok)
			return;
		
		if(engine.playerTypes[engine.currentPlayer]  == GameEngine.NETWORK_PLAYER_TYPE)
			return;
		
		// Restarting the counters keeps a periodic update or ping from following right after the
		// shot message.
		networkCounter = 0;
		networkPingCounter = 0;

		String outMessage = "10#"+String.format(Locale.US, "%.8f",renderer.xposPieces [0]);
		outMessage+=","+String.format(Locale.US, "%.8f",renderer.yposPieces [0]);
		outMessage+=","+String.format(Locale.US, "%.8f",renderer.shootingX );
		outMessage+=","+String.format(Locale.US, "%.8f",renderer.shootingY );
		outMessage+="#"+engine.remoteDump();

		if(engine.gameFragment.outputStream != null){
			try{
				engine.gameFragment.sendOutMessage(outMessage);
			}catch(Exception e) {
				engine.gameFragment.closeSockets();
			}
		}
	}
			
	/**
	 * Runs once per tick in network games. The ping interval doubles after each ping up to 400
	 * ticks. While the remote player's turn is on, only pings go out; on the local turn every 51st
	 * call sends one pending update, or a due ping when nothing is pending.
	 */
	void sendToNetwork() {
		boolean pingIt = false;
		
		if(networkPingCounter < network_ping_send_limit){
			networkPingCounter++;
		}else{
			networkPingCounter = 0;
			pingIt = true;
			if (network_ping_send_limit < NETWORK_PING_SEND_LIMIT*8)
				network_ping_send_limit *= 2;
		}
		
		if(engine.playerTypes[engine.currentPlayer]  == GameEngine.NETWORK_PLAYER_TYPE){
			if(pingIt){
				engine.gameFragment.pingServer();
			}
			return;
		}
		
		if(networkCounter < NETWORK_SEND_LIMIT){
			networkCounter++;
			if(pingIt) {
				engine.gameFragment.pingServer();
			}
			return;
		}
		
		networkCounter = 0;

		String outMessage = null;
		// Only one update per send: a rotation goes out as piece 19's position, and the other
		// flags stay set for later sends.
		if(nt_rotatedPieces){
			outMessage = "1#"+String.format(Locale.US, "%.8f",renderer.xposPieces [19]);
			outMessage+=","+String.format(Locale.US, "%.8f",renderer.yposPieces [19]);
			nt_rotatedPieces = false;
		}else if(nt_diskMoved){
			outMessage = "2#"+String.format(Locale.US, "%.8f",renderer.xposPieces [0]);
			outMessage+=","+String.format(Locale.US, "%.8f",renderer.yposPieces [0]);
			nt_diskMoved = false;
		}else if(nt_shootingMoved){
			outMessage = "3#"+String.format(Locale.US, "%.8f",renderer.shootingX );
			outMessage+=","+String.format(Locale.US, "%.8f",renderer.shootingY );
			nt_shootingMoved = false;
		}
		
		if(outMessage != null){
			if(engine.gameFragment.outputStream != null){
				try{
					engine.gameFragment.sendOutMessage(outMessage);
				}catch(Exception e) {
					engine.gameFragment.closeSockets();
				}
			}
		}else if(pingIt){
			engine.gameFragment.pingServer();
		}
	}


	/**
	 * Takes effect at the next tick or animation step; sleepMe then skips its sleeps so pending
	 * animations finish quickly.
	 */
	public void done(){
		done= true;
	}
}
