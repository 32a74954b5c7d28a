/*
 * Replays an opponent's moves that arrive as text lines with fields separated by '#'. processInput
 * acts at once on control lines (kind 0 restores engine state, 20 restarts the game, 30 closes the
 * connection) and queues the rest in a 32-slot ring buffer. On this player's turn only, strategize
 * takes at most one queued line per call through doNextAction, then advances the active animation
 * by one step. Kind 1 rotates the pieces, 2 slides piece 0, 3 moves the shooting vector, and 10
 * replays a whole shot. Every animation writes straight into the renderer's arrays and flags.
 */
package com.renvoro.carrom3dfree;

public class NetworkPlayer implements CarromPlayer {
	/**
	 * 0 is idle, 1 rotating, 2 sliding piece 0, 3 moving the shooting vector. All three animations
	 * share counter, limit and the increments, so preparing one replaces whatever was running.
	 */
	int state=0;
	final float PI=(float)Math.PI;
	/**
	 * Set while processInput clears the queue or restores state, so that sleepMe skips its 20 ms
	 * pause.
	 */
	boolean bequick=false;
	
	//rendezvous buffer
	final int LIMIT=32;
	/**
	 * Only processInput advances windex and only doNextAction advances rindex. count tells a full
	 * buffer from an empty one when the two indices are equal.
	 */
	int rindex=0,windex=0,count=0;
	String[] buffer=new String[LIMIT];
	
	//used in rotation
	int counter=0,limit=0;
	final int TLIMIT=120;
	float angleInc=0;
	
	//used in disk move
	float diskXInc=0,diskYInc=0;
	
	//used in shooting
	final int SLIMIT=30;
	
	GameEngine engine;GameController controller;GameRenderer renderer;
	int playerId,playerType;		
	/**
	 * These are the renderer's own arrays, so each step here moves what is drawn. Index 0 is the
	 * piece that disk steps slide, and 19 is the reference piece for rotation.
	 */
	float xposPieces[],yposPieces[];
	float diskPlusPieceradius;

	public NetworkPlayer(GameEngine engine,int playerId,int playerType) {
		this.engine=engine;
		this.controller=engine.controller;
		this.renderer=engine.renderer;
		this.playerId=playerId;
		this.playerType=playerType;
		this.state=0;
		
		//initialization
		xposPieces=renderer.xposPieces;yposPieces=renderer.yposPieces;
		rindex=0;windex=0;count=0;
		bequick=false;
		diskPlusPieceradius=0.10800001f;
		// Squared here so that handleOverlapping can compare it directly with controller.distsq.
		diskPlusPieceradius*=diskPlusPieceradius;
	}
	
	@Override
	public void strategize() {
		if(engine.currentPlayer!=playerId)
			return;
		//get next move
		try {
			// A malformed line throws only after it has been dequeued, so it is dropped and the
			// next call reads the following entry.
			doNextAction();
		} catch (Exception e) {	}
		
		//perform the move: 1 rotation, 2 disk moving, 3 shooting
		if(state==1)
			rotate();
		else if(state==2)
			diskMove();
		else if(state==3)
			shootingMove();
	}

	void processInput(final String line) {
		String [] words=line.split("#");
		if("0".equals(words[0])) {
			bequick=true;
			resetQueue();
			synchronized(engine){
				//wait until the current move is finished
				while(engine.shootingProgress||
						(engine.controller!=null&&engine.piecesMoving)) {
					engine.gameFragment.sleepRandomeTime();
				}
				
				engine.unsaveStop();				
				engine.remoteRestoe(words[1]);
				engine.stop();
				engine.start();
			}
			bequick=false;
			return;
		} else if("10".equals(words[0])) {
			// A 10 line drops every pending move, then falls through to be queued itself, and
			// doShooting later replays it.
			bequick=true;
			resetQueue();
			bequick=false;
		} else if("20".equals(words[0])) {
			bequick=true;
			resetQueue();
			boolean swap=true;
			try {
				// Players are swapped only if the type at index words[1] is 4. A missing or
				// non-numeric index keeps swap true.
				int t=Integer.parseInt(words[1]);
				if(engine.gameConfig.getPlayerType(t)!=4)
					swap=false;				
			} catch (Exception e) {	}
			if(swap)
				engine.swapPlayers();
			engine.gameFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					engine.gameFragment.initPlayerLabels();
				}
			});
			engine.unsaveStop();
			engine.start();
			System.gc();
			bequick=false;
			engine.gameFragment.showToastLong("The network player requested you to play another game.");
			engine.gameFragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					engine.finishDisplay.hide();
				}
			});
			engine.gameFragment.showProgressDialog();
			//close the progressDialog safely
			engine.gameFragment.hideProgressDialog();
			return;
		} else if ("30".equals(words[0])) {
			engine.gameFragment.doneSockets=true;
			engine.gameFragment.showNetworkClosedDialog();
			return;
		} 
		
		// Blocks, polling with random sleeps, until doNextAction frees a slot.
		while(isfull()) {
			engine.gameFragment.sleepRandomeTime();
		}
		if(!"0".equals(words[0])) {
			buffer[windex]=line;
			synchronized(this) {
				windex=(windex+1)%LIMIT;
				count++;
			}
		}
	}
	
	boolean isfull() {
		synchronized(this) {
			return count==LIMIT;
		}
	}
	boolean isempty() {
		synchronized(this) {
			return count==0;
		}
	}

	// returns true if a move is taken from the buffer
	boolean doNextAction() {
		if(isempty()) {			
			return false;
		}
		
		// The slot is read before the index moves under the lock, and parsing comes afterwards, so
		// an exception below still consumes the entry.
		String oneMove=buffer[rindex];
		synchronized(this) {
			rindex=(rindex+1)%LIMIT;
			count--;
		}
		
		synchronized(engine) {
			String [] words=oneMove.split("#");
			// Every queued kind needs a comma list in words[1]: two numbers for kinds 1 to 3, or
			// four for kind 10, which also takes its state string from words[3].
			String [] ts=words[1].split(",");
			if("1".equals(words[0])) {
				float x,y;
				x=Float.parseFloat(ts[0]);
				y=Float.parseFloat(ts[1]);
				prepareRotation(x,y);
				return true;
			} else if("2".equals(words[0])) {
				float x,y;
				x=Float.parseFloat(ts[0]);
				y=Float.parseFloat(ts[1]);
				finishCurrentTasks(2);
				prepareDiskMove(x,y);
				return true;
			} else if("3".equals(words[0])) {
				float x,y;
				x=Float.parseFloat(ts[0]);
				y=Float.parseFloat(ts[1]);
				finishCurrentTasks(3);
				prepareShootingMove(x,y);
				return true;
			} else if("10".equals(words[0])) {
				doShooting(Float.parseFloat(ts[0]), Float.parseFloat(ts[1]), 
					Float.parseFloat(ts[2]), Float.parseFloat(ts[3]), words[3]);
			} 
			return true;
		}
	}
	
	void resetQueue() {
		synchronized(this) {
			rindex=0;
			windex=0;
			count=0;
			state=0;
		}
	}
	/**
	 * Plays out a conflicting animation synchronously, with pauses, before the next one starts. A
	 * disk slide is completed before a shooting move, and the shooting vector is animated back to
	 * (0,0) before a disk move.
	 */
	void finishCurrentTasks(int nextState) {
		if(nextState==3) {
			if(state==2){
				while(state!=0) {
					diskMove();
					sleepMe();
				}
			} 
		} else if(nextState==2) {
			if(state==3) {
				prepareShootingMove(0,0);
				while(state!=0) {
					shootingMove();
					controller.readyArrows();
					float shootingLength=(float)Math.sqrt(renderer.shootingX*renderer.shootingX+
							renderer.shootingY*renderer.shootingY);
					// Once the vector is shorter than 0.045, the renderer is told the shot is
					// being cancelled.
					if(shootingLength<0.045f) {
						renderer.aboutToCancel=true;
					} 
					sleepMe();
				}
				renderer.arrowReady=false;
			}
		}
	}
	
	void sleepMe() {
		if(!bequick)
			controller.sleepMe(20L);
	}

	void prepareRotation(float newx,float newy) {	
		if(!engine.notPlayed)
			return;
		float currx=xposPieces[19];	
		float curry=yposPieces[19];	
		float sz=(float)Math.sqrt(currx*currx+curry*curry);
		if(sz==0) return;
		
		// get cosine and sine
		float x1=currx/sz,y1=curry/sz;
		float x2=newx/sz,y2=newy/sz;		
		// The cross product of the unit vectors is the sine of the signed angle, so asin alone
		// covers only -π/2..π/2. For example, current (0.2,0) and target (0,-0.2) give -1, so the
		// angle is -π/2.
		float angle=(float)Math.asin(x1*y2-x2*y1);
		float cosine=x1*x2+y1*y2;
		
		// A negative cosine means the turn exceeds a right angle, so the angle is folded: (0.2,0)
		// to (-0.2,0) gives asin 0 and cosine -1, so the angle becomes π.
		if(cosine<0) {
			if(angle>=0)angle=PI-angle;
			else angle=-(PI+angle);
		}
		
		// One step per 1.5 degrees: -π/2 gives limit 60 with angleInc -π/120, and π hits the cap
		// of 120.
		limit=(int)((Math.abs(angle)*TLIMIT)/PI);
		if(limit>TLIMIT) limit=TLIMIT;
		if(limit==0) limit=1;
		counter=0;
		angleInc=angle/limit;
		state=1;
		// With a single step, the move is applied now instead of on the next strategize call.
		if(limit==1)rotate();
	}

	void rotate() {
		if(!engine.notPlayed)
			return;

		for (int a = 2; a < 20; a++) {
			float sz=(float)Math.sqrt(xposPieces[a]*xposPieces[a]+yposPieces[a]*yposPieces[a]);
			float x=xposPieces[a]/sz,y=yposPieces[a]/sz;
			float newx=(float)Math.cos(angleInc)*x-(float)Math.sin(angleInc)*y;
			float newy=(float)Math.sin(angleInc)*x+(float)Math.cos(angleInc)*y;
			// Pieces within 0.045 of the centre stay put. At radius 0 the division yields NaN,
			// which also fails the first test.
			if(newx*newx+newy*newy>0.9 && sz>0.045f) {
				xposPieces[a]=newx*sz;
				yposPieces[a]=newy*sz;
			}
		}
		
		counter++;
		if(counter>=limit) {
			state=0;
		}
	}
	
	void prepareDiskMove(float x,float y) {
		float currx=xposPieces[0];	
		float curry=yposPieces[0];	

		// Only the x distance sets the step count: sliding from x=-0.3 to 0.3 gives 0.6*120/2 = 36
		// steps, and y is spread over the same count.
		limit=(int)((Math.abs(currx-x)*TLIMIT)/2f);
		if(limit>TLIMIT) limit=TLIMIT;
		if(limit==0) limit=1;
		counter=0;
		diskXInc=(x-currx)/limit;
		diskYInc=(y-curry)/limit;		
		renderer.shootingMode=false;
		renderer.aboutToCancel=false;
		engine.diskMoving=true;
		renderer.shootingMode=false;
		renderer.readyToShoot=false;
		renderer.shootingX=0;
		renderer.shootingY=0;
		state=2;
		if(limit==1)diskMove();
	}
	
	void diskMove() {
		xposPieces[0]+=diskXInc;
		yposPieces[0]+=diskYInc;	
		handleOverlapping();
		counter++;
		if(counter>=limit) {
			state=0;
		}
	}
	void handleOverlapping() {
		for (int a = 1; a < 20; a++) {
			// Only pieces whose presents value is 4 count. The first one within the threshold
			// raises piece 0 and ends the scan.
			if(renderer.presents[a]==4) {
				if(controller.distsq(xposPieces[0],yposPieces[0], xposPieces[a],yposPieces[a])<diskPlusPieceradius) {
					renderer.zRaised[0]=true;
					return;
				}
			}
		}		
		renderer.zRaised[0]=false;
	}
	
	void prepareShootingMove(float x,float y) {
		float currx=renderer.shootingX;	
		float curry=renderer.shootingY;	
		renderer.zRaised[0]=false;

		// Uses the Manhattan size of the vector change: going from (0,0) to (0.1,0.05) gives
		// 0.15*30/0.375 = 12 steps.
		limit=(int)(((Math.abs(currx-x)+Math.abs(curry-y))*SLIMIT)/0.375f);
		if(limit>SLIMIT) limit=SLIMIT;
		if(limit==0) limit=1;
		counter=0;
		diskXInc=(x-currx)/limit;
		diskYInc=(y-curry)/limit;
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		controller.diskEscapedThreashold=false;
		engine.diskMoving=true;
		renderer.aboutToCancel=false;
		state=3;
		if(limit==1)shootingMove();
	}
	
	void shootingMove() {
		renderer.shootingX+=diskXInc;
		renderer.shootingY+=diskYInc;
		
		counter++;
		if(counter>=limit) {
			state=0;
		}
	}
	
	void doShooting(float diskX,float diskY,float shootingX,float shootingY,String remoteState) {
		// The disk is slid to the sender's position first only when controller.dist reports more
		// than 0.3. Both animations here run to completion rather than through strategize.
		if(controller.dist(diskX, diskY, xposPieces[0], yposPieces[0])>0.3) {
			prepareDiskMove(diskX, diskY);
			while(state!=0) {
				diskMove();
				sleepMe();
			}
		}
		engine.remoteRestoe(remoteState);
		prepareShootingMove(shootingX, shootingY);
		while(state!=0) {
			shootingMove();
			controller.readyArrows();
			sleepMe();
		}
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.diskMoving=false;
	}

	@Override
	public void reset() {
		// Only the animation state is cleared; queued lines stay in the buffer.
		state=0;
	}	
}
