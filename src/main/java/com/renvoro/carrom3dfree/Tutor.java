/*
 * Plays a scripted tutorial on its own thread by animating a virtual finger, the striker and the
 * camera through fields it shares with the renderer and the game engine. run picks one of four
 * scripts from engine.step. Each script shows a hint with setQuickMessage, then drives small
 * helpers that interpolate positions over a number of steps, pausing 20 ms per step in sleepMe.
 * Some steps hand work to the game engine by setting flags, then poll engine or renderer state
 * until it changes. Calling done makes every later pause return at once, so the rest of the script
 * runs without delay.
 */
package com.renvoro.carrom3dfree;

class Tutor extends Thread {
	TuteEngine engine;
	TuteRenderer renderer;
	/**
	 * Written by done() from another thread and read in sleepMe; volatile so the script thread
	 * sees the change.
	 */
	volatile boolean done;
	
	Tutor(TuteEngine engine) {
		this.engine = engine;
		this.renderer = engine.renderer;
		this.done = false;
	}
	public void run() {
		if(engine.step==0) {
			doStep1();
		}
		else if(engine.step==1) {
			doStep2();
		}
		else if(engine.step==2) {
			doStep3();
		}
		else {
			doStep4();
		}
	}
	/**
	 * Demonstrates shooting mode: entering it by double tap, aiming and shooting, returning to
	 * moving mode, shooting straight from moving mode, cancelling by retracting, and toggling the
	 * mode twice.
	 */
	void doStep2() {
		engine.fragment.setQuickMessage("Double tap to change the striker to the 'SHOOTING' mode");
		this.sleepMe(120);
		this.doubleTap();
		// doubleTap toggles shootingMode, so it is forced true here whatever mode the striker was
		// in before.
		renderer.shootingMode = true;
		this.liftZ(5);
		engine.fragment.setQuickMessage("The striker becomes yellow in 'SHOOTING' mode");
		this.sleepMe(10);
		this.liftFinger(20);
		this.sleepMe(10);
		this.sleepMe(120);
		
		engine.fragment.setQuickMessage("Aim using the arrow and shoot");
		this.sleepMe(100);
		this.touchDisk(20);
		this.sleepMe(20);
		// Pulls the finger and the aim offset by 0.16875 and -0.3125 in 20 equal steps of
		// 0.0084375 and -0.015625.
		this.moveForShooting(0.16875f, -0.3125f, 20);
		this.sleepMe(30);
		this.liftZ(5);
		// After the finger lifts, the shooting flags are set and diskMoving is cleared; the script
		// then polls piecesMoving.
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = false;
		this.sleepMe(30);
		this.liftFinger(20);
		this.sleepMe(20);
		// Polls every 10 steps (200 ms) and does not go on until the game engine clears
		// piecesMoving.
		while(engine.gameEngine.piecesMoving) {
			this.sleepMe(10);
		}
		this.sleepMe(10);
		engine.fragment.setQuickMessage("After a shooting, striker come back to the 'MOVING' mode");
		this.sleepMe(100);
		this.touchDisk(20);
		this.sleepMe(20);
		// Drags the striker and the finger together from the striker's current x to -0.2715 over
		// 40 steps.
		this.moveDisk(-0.2715f, 40, true);
		this.sleepMe(10);
		this.liftFinger(20);
		this.sleepMe(20);
		this.sleepMe(10);
		
		engine.fragment.setQuickMessage("Aim the second tap to shoot directly from 'MOVING' mode");
		this.sleepMe(150);
		this.doubleTap();
		renderer.shootingMode = true;
		this.moveForShooting(-0.135f, -0.25f, 20);
		this.sleepMe(30);
		this.liftZ(5);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = false;
		this.sleepMe(30);
		this.liftFinger(20);
		this.sleepMe(50);
		while(engine.gameEngine.piecesMoving) {
			this.sleepMe(10);
		}
		this.sleepMe(10);
		
		engine.fragment.setQuickMessage("Retract the shot to cancel");
		this.sleepMe(100);
		this.doubleTap();
		renderer.shootingMode = true;
		// Pulls back, then pushes forward by the same amounts, which brings shootingX and
		// shootingY back close to zero.
		this.moveForShooting(-0.135f, -0.25f, 20);
		this.sleepMe(20);
		this.moveForShooting(0.135f, 0.25f, 20);
		this.sleepMe(20);
		this.liftFinger(20);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = false;
		// Waits for aboutToCancel to clear, then resets the flags so the striker is back in moving
		// mode.
		while(renderer.aboutToCancel) {
			this.sleepMe(20);
		}
		renderer.aboutToCancel = false;
		renderer.shootingMode = false;
		renderer.readyToShoot = false;
		engine.gameEngine.diskMoving = true;
		this.sleepMe(10);
		
		engine.fragment.setQuickMessage("Double Tap to change the mode");
		this.sleepMe(100);
		this.doubleTap();
		this.liftZ(5);
		this.sleepMe(10);
		this.liftFinger(20);
		this.sleepMe(50);
		engine.fragment.setQuickMessage("Double Tap again (or press 'Back' button) to change the mode");
		this.sleepMe(100);
		this.doubleTap();
		this.liftZ(5);
		this.sleepMe(10);
		this.liftFinger(20);
		engine.fragment.setQuickMessage("Back to the 'MOVING' mode");
		this.sleepMe(50);
		this.touchDisk(20);
		this.sleepMe(20);
		this.moveDisk(0.362f, 40, true);
		this.sleepMe(20);
		this.liftFinger(20);
		this.sleepMe(10);
		this.sleepMe(50);
		engine.fragment.setQuickMessage("Press Next to Continue..");
	}
	
	/**
	 * Shorter combined script: drag, enter shooting mode, shoot, then offer the finish alert once
	 * the pieces stop.
	 */
	void doStep4() {
		engine.fragment.setQuickMessage("Drag to move the striker");
		this.sleepMe(100);
		this.touchDisk(20);
		this.sleepMe(20);
		this.moveDisk(0.362f, 40, true);
		this.sleepMe(10);
		this.liftFinger(20);
		this.sleepMe(30);
		engine.fragment.setQuickMessage("Double tap to change the striker to the 'SHOOTING' mode");
		this.sleepMe(50);
		this.doubleTap();
		renderer.shootingMode = true;
		this.liftZ(5);
		this.sleepMe(20);
		engine.fragment.setQuickMessage("The striker becomes yellow in 'SHOOTING' mode");
		this.liftFinger(20);
		this.sleepMe(10);
		this.sleepMe(70);
		
		engine.fragment.setQuickMessage("Aim using the arrow and shoot");
		this.sleepMe(50);
		this.touchDisk(20);
		this.sleepMe(20);
		this.moveForShooting(0.16875f, -0.3125f, 20);
		this.sleepMe(60);
		this.liftZ(5);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = false;
		this.sleepMe(30);
		this.liftFinger(20);
		this.sleepMe(20);
		while(engine.gameEngine.piecesMoving) {
			this.sleepMe(10);
		}
		
		this.sleepMe(30);
		// The finish alert appears only when the fragment's showAlert flag is set.
		if(engine.fragment.showAlert)
			engine.fragment.showFinishAlert();
	}
	
	/**
	 * Shows two ways to move the striker: dragging it along its line, then tapping points on that
	 * line, where the striker slides while the finger stays put.
	 */
	void doStep1() {
		engine.fragment.setQuickMessage("Drag to move the striker");
		this.sleepMe(100);
		this.touchDisk(20);
		this.sleepMe(20);
		this.moveDisk(-0.543f, 40, true);
		this.sleepMe(10);
		this.moveDisk(0.543f, 50, true);
		this.sleepMe(10);
		this.liftFinger(20);
		this.sleepMe(30);
		engine.fragment.setQuickMessage("Or Tap the board");
		this.sleepMe(50);
		// tapDiskline puts the finger at x on the striker's row; moveDisk with upAndDown false
		// then slides only the striker to that x in 10 steps.
		this.tapDiskline(0.0f, 30);
		this.moveDisk(0.0f, 10, false);
		this.sleepMe(20);
		this.liftZ(2);
		this.tapDiskline(-0.543f, 30);
		this.moveDisk(-0.543f, 10, false);
		this.sleepMe(20);
		this.liftZ(2);
		this.tapDiskline(0.2715f, 30);
		this.moveDisk(0.2715f, 10, false);
		this.sleepMe(20);
		this.liftFinger(20);
		engine.fragment.setQuickMessage("Press Next to Continue..");
	}
	
	void doStep3() {
		// The finger's starting place is kept so each demo can return the finger there.
		final float restX = renderer.fingerX;
		final float restY = renderer.fingerY;
		engine.fragment.setQuickMessage("Drag from the middle of the board to move it.");
		this.sleepMe(100);
		this.moveFinger(0.0f, 0.0f, 0.16f, 30);
		this.sleepMe(20);
		// Moves the eye displacement to 0.3 while the finger is down, then back to 0.0 after the
		// finger is set down again.
		this.moveCameraBackward(0.3f, 40);
		this.sleepMe(10);
		this.liftZ(5);
		this.sleepMe(30);
		this.putZ(5);
		this.sleepMe(10);
		this.moveCameraBackward(0.0f, 40);
		this.liftZ(5);
		this.moveFinger(restX, restY, 0.31f, 30);
		this.sleepMe(10);
		
		engine.fragment.setQuickMessage("Double Tap the board to Zoom In.");
		this.sleepMe(50);
		this.moveFinger(-0.5f, -0.3f, 0.31f, 30);
		this.sleepMe(20);
		this.doubleTapBoard();
		// Hands the zoom to the game engine by setting state 3 with a tap x of -0.5, then polls
		// until the engine moves the state on.
		engine.gameEngine.boardTapx = -0.5f;
		engine.gameEngine.boardDoubleTapState = 3;
		while(engine.gameEngine.boardDoubleTapState == 3)
			this.sleepMe(20);
		this.sleepMe(10);
		engine.fragment.setQuickMessage("Double Tap again to Zoom Out.");
		this.sleepMe(10);
		this.doubleTapBoard();
		engine.gameEngine.boardTapx = -0.5f;
		engine.gameEngine.boardDoubleTapState = 3;
		while(engine.gameEngine.boardDoubleTapState == 3)
			this.sleepMe(20);
		this.sleepMe(10);
		this.moveFinger(restX, restY, 0.31f, 30);
		this.sleepMe(10);
		this.moveFinger(restX, restY, 0.31f, 30);
		this.sleepMe(10);
		// The second finger is hidden while it is placed off to the left at x -1.5, then shown, so
		// it appears already in place.
		renderer.finger2 = false;
		renderer.finger2X = -1.5f;
		renderer.finger2Y = 0.0f;
		renderer.finger2Z = 0.31f;
		engine.fragment.setQuickMessage("Or just pinch to Zoom In / Out.");
		renderer.finger2 = true;
		this.sleepMe(50);
		// A scale of 0.0 leaves the zoom untouched, because multiTouchMove only changes scale for
		// a positive target.
		this.multiTouchMove(0.1f, -0.2f, -0.2f, -0.1f, 30, 0.0f);
		this.sleepMe(10);
		this.multiTouchLift(0.16f, 0.16f, 5);
		this.sleepMe(5);
		// Spreads the fingers while scale goes to 1.3 over 10 steps; the later move back to 1.0
		// undoes the zoom.
		this.multiTouchMove(0.1f, -0.5f, -0.5f, -0.1f, 10, 1.3f);
		this.sleepMe(25);
		this.sleepMe(30);
		this.sleepMe(5);
		this.multiTouchMove(0.1f, -0.2f, -0.2f, -0.1f, 10, 1.0f);
		this.sleepMe(25);
		this.multiTouchLift(0.31f, 0.31f, 5);
		this.sleepMe(10);
		// Sends the second finger back off the board before hiding it.
		this.multiTouchMove(restX, restY, -1.5f, 0.0f, 30, 0.0f);
		renderer.finger2 = false;
		this.sleepMe(30);
		engine.fragment.setQuickMessage("Drag the board horizontally to rotate.");
		this.sleepMe(50);
		this.moveFinger(0.3f, -0.4f, 0.31f, 30);
		this.putZ(3);
		// Rotates yangle to -20 while the finger slides to x -0.3, then back to 0 with the finger
		// at x 0.3.
		this.rotateBoard(-20.0f, -0.3f, 40);
		this.liftZ(3);
		this.sleepMe(50);
		this.putZ(3);
		this.rotateBoard(0.0f, 0.3f, 40);
		this.sleepMe(10);
		this.liftZ(3);
		this.sleepMe(10);
		this.moveFinger(restX, restY, 0.31f, 30);
		this.sleepMe(10);
		engine.fragment.setQuickMessage("Drag the board vertically to tilt.");
		this.sleepMe(50);
		this.moveFinger(-0.5f, -0.1f, 0.31f, 30);
		this.putZ(3);
		// Tilts xangle to 0 as the finger drags down to y -0.7, then back to -30 at y -0.1.
		this.tiltBoard(0.0f, -0.7f, 30);
		this.liftZ(3);
		this.sleepMe(50);
		this.putZ(3);
		this.tiltBoard(-30.0f, -0.1f, 30);
		this.sleepMe(10);
		this.liftZ(3);
		this.sleepMe(10);
		this.moveFinger(restX, restY, 0.31f, 30);
		this.sleepMe(10);
		engine.fragment.setQuickMessage("While aiming, use the other finger(s) to change view.");
		this.sleepMe(50);
		this.doubleTap();
		renderer.shootingMode = true;
		this.moveForShooting(0.135f, -0.25f, 20);
		this.sleepMe(30);
		renderer.finger2X = -1.5f;
		renderer.finger2Y = 0.0f;
		renderer.finger2Z = 0.31f;
		renderer.finger2 = true;
		// Passing the first finger's current coordinates keeps its step at zero, so it holds the
		// aim while the second finger moves in.
		this.multiTouchMove(renderer.fingerX, renderer.fingerY, -0.6f, -0.4f, 30, 0.0f);
		this.sleepMe(10);
		this.multiTouchLift(0.16f, 0.16f, 3);
		// rotateBoard2 and tiltBoard2 drag the second finger, so the aim held by the first finger
		// is left alone.
		this.rotateBoard2(20.0f, -0.3f, 40);
		this.multiTouchLift(0.16f, 0.31f, 3);
		this.sleepMe(10);
		this.multiTouchLift(0.16f, 0.16f, 3);
		this.rotateBoard2(0.0f, -0.6f, 40);
		this.sleepMe(10);
		this.multiTouchLift(0.16f, 0.31f, 3);
		this.sleepMe(10);
		this.sleepMe(50);
		this.multiTouchLift(0.16f, 0.16f, 3);
		this.sleepMe(10);
		this.tiltBoard2(0.0f, -0.8f, 30);
		this.sleepMe(10);
		this.multiTouchLift(0.16f, 0.31f, 3);
		this.sleepMe(50);
		this.multiTouchLift(0.16f, 0.16f, 3);
		this.sleepMe(10);
		this.tiltBoard2(-30.0f, -0.4f, 30);
		this.sleepMe(10);
		this.multiTouchLift(0.16f, 0.31f, 3);
		this.sleepMe(10);
		this.multiTouchMove(renderer.fingerX, renderer.fingerY, -1.5f, 0.0f, 30, 0.0f);
		renderer.finger2 = false;
		this.sleepMe(30);
		// Lifts the aiming finger and releases the shot as the other scripts do, then waits for
		// the pieces to stop.
		this.liftZ(5);
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = false;
		this.sleepMe(30);
		this.moveFinger(restX, restY, 0.31f, 30);
		this.sleepMe(50);
		while(engine.gameEngine.piecesMoving) {
			this.sleepMe(10);
		}
		engine.fragment.setQuickMessage("Press Next/Quit to finish..");
	}
	
	/**
	 * Hovers over the striker, touches it, lifts, touches again and toggles shootingMode. It also
	 * resets the aim offsets and readyToShoot and sets diskMoving. The finger ends down on the
	 * striker, so callers lift it or drag from there.
	 */
	void doubleTap() {
		this.pointToDisk(20);
		this.sleepMe(10);
		this.touchDisk(5);
		this.sleepMe(5);
		this.liftZ(5);
		this.sleepMe(10);
		this.touchDisk(5);
		renderer.shootingMode = !renderer.shootingMode;
		renderer.readyToShoot = false;
		engine.gameEngine.diskMoving = true;
		renderer.aboutToCancel = false;
		renderer.shootingX = 0.0f;
		renderer.shootingY = 0.0f;
		this.sleepMe(5);
	}
	
	/**
	 * Two presses and lifts at the finger's current x and y; unlike doubleTap it changes no game
	 * flags, so callers signal the engine themselves.
	 */
	void doubleTapBoard() {
		this.sleepMe(10);
		this.putZ(5);
		this.sleepMe(5);
		this.liftZ(5);
		this.sleepMe(5);
		this.putZ(5);
		this.sleepMe(5);
		this.liftZ(5);
	}

	/**
	 * Offsets are relative: each step adds the same amount to the finger and to the aim offset, so
	 * dx -0.135 over 20 steps moves both by -0.00675 per step. There is no final exact write, so
	 * float rounding can leave the end slightly off the exact sum.
	 */
	void moveForShooting(final float dx, final float dy, final int steps) {
		renderer.shootingMode = true;
		renderer.readyToShoot = true;
		engine.gameEngine.diskMoving = true;
		renderer.aboutToCancel = false;
		final float xstep = dx / steps;
		final float ystep = dy / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.fingerX += xstep;
			renderer.fingerY += ystep;
			renderer.shootingX += xstep;
			renderer.shootingY += ystep;
			this.sleepMe(1);
		}
	}
	
	void touchDisk(final int steps) {
		// Targets piece 0, the piece moveDisk slides, offset in y by FINGER_TOUCH_DIST, at the
		// lower height 0.16 that putZ also uses.
		final float dx = renderer.xposPieces[0];
		final float dy = renderer.yposPieces[0];
		this.moveFinger(dx, dy + TuteEngine.FINGER_TOUCH_DIST, 0.16f, steps);
	}
	
	/**
	 * Same spot as touchDisk but at the raised height 0.31, so the finger hovers before a tap.
	 */
	void pointToDisk(final int steps) {
		final float dx = renderer.xposPieces[0];
		final float dy = renderer.yposPieces[0];
		this.moveFinger(dx, dy + TuteEngine.FINGER_TOUCH_DIST, 0.31f, steps);
	}
	
	void tapDiskline(final float x, final int steps) {
		final float dy = renderer.yposPieces[0];
		this.moveFinger(x, dy + TuteEngine.FINGER_TOUCH_DIST, 0.16f, steps);
	}
	
	/**
	 * liftZ and putZ change only the height, raising the finger to 0.31 or lowering it to 0.16 in
	 * place.
	 */
	void liftZ(final int steps) {
		final float dx = renderer.fingerX;
		final float dy = renderer.fingerY;
		this.moveFinger(dx, dy, 0.31f, steps);
	}
	
	void putZ(final int steps) {
		final float dx = renderer.fingerX;
		final float dy = renderer.fingerY;
		this.moveFinger(dx, dy, 0.16f, steps);
	}
	
	/**
	 * Raises the finger and shifts it by FINGER_REST_DIST in x and -0.3 in y, moving it off the
	 * spot it was touching.
	 */
	void liftFinger(final int steps) {
		final float dx = renderer.fingerX + TuteEngine.FINGER_REST_DIST;
		final float dy = renderer.fingerY + -0.3f;
		this.moveFinger(dx, dy, 0.31f, steps);
	}
	
	/**
	 * Moves linearly from the current finger position with one pause per step, then writes the
	 * exact target to remove float drift. With steps 0 the divisions give infinity or NaN, but the
	 * loop never runs, so the finger jumps straight to the target.
	 */
	void moveFinger(final float x, final float y, final float z, final int steps) {
		final float dx = x - renderer.fingerX;
		final float dy = y - renderer.fingerY;
		final float dz = z - renderer.fingerZ;
		final float xstep = dx / steps;
		final float ystep = dy / steps;
		final float zstep = dz / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.fingerX += xstep;
			renderer.fingerY += ystep;
			renderer.fingerZ += zstep;
			if(steps>0)
				this.sleepMe(1);
		}
		renderer.fingerX = x;
		renderer.fingerY = y;
		renderer.fingerZ = z;
	}
	
	/**
	 * Slides piece 0 to x along the x axis only; when upAndDown is true the finger's x moves with
	 * it as a drag, otherwise the finger stays put. For example, going from 0.0 to -0.543 in 40
	 * steps moves -0.013575 per step, and the final write sets exactly -0.543.
	 */
	void moveDisk(final float x, final int steps, boolean upAndDown) {
		final float dx = x - renderer.xposPieces[0];
		final float xstep = dx / steps;
		for (int i = 0; i < steps; ++i) {
			if(upAndDown) {
				renderer.fingerX += xstep;
			}
			renderer.xposPieces[0] += xstep;
			if(steps>0)
				this.sleepMe(1);
		}
		if(upAndDown) {
			renderer.fingerX = x;
		}
		renderer.xposPieces[0] = x;
	}

	/**
	 * Each step lasts 1000/50 = 20 ms, so sleepMe(100) pauses two seconds. Once done is set it
	 * returns at once, but a sleep already under way runs to its end because done does not
	 * interrupt the thread. Interrupts and other exceptions are ignored.
	 */
	void sleepMe(final int steps) {
		if(!done) {
			int allowance = (int)(1000f/50f);
			try {
				Thread.sleep(steps * allowance);
			}
			catch(Exception e) {}
		}
		
	}
	
	/**
	 * Moves eyedisp toward eyeNew and recomputes the eye with updateEye at each step; eyedisp is
	 * not given the exact target at the end.
	 */
	public void moveCameraBackward(float eyeNew, int steps) {
		float eyestep = (eyeNew - renderer.eyedisp)/steps;
		for(int i=0; i<steps; i++) {
			renderer.eyedisp+=eyestep;
			renderer.updateEye(0, 0, 0, 0);
			this.sleepMe(1);
		}
		renderer.updateEye(0, 0, 0, 0);
	}
	
	/**
	 * Turns yangle toward angle while the finger slides to x. updateEye runs on every step. Only
	 * fingerX is written exactly at the end, not the angle.
	 */
	void rotateBoard(final float angle, final float x, final int steps) {
		final float dx = x - renderer.fingerX;
		final float xstep = dx / steps;
		final float rstep = (angle - renderer.yangle) / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.yangle += rstep;
			renderer.fingerX += xstep;
			renderer.updateEye(0, 0, 0, 0);
			this.sleepMe(1);
		}
		renderer.fingerX = x;
		renderer.updateEye(0, 0, 0, 0);
	}
	
	/**
	 * Same pattern as rotateBoard on the other axis: xangle follows the finger's y, and only
	 * fingerY is written exactly at the end.
	 */
	void tiltBoard(final float angle, final float y, final int steps) {
		final float dy = y - renderer.fingerY;
		final float ystep = dy / steps;
		final float rstep = (angle - renderer.xangle) / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.xangle += rstep;
			renderer.fingerY += ystep;
			renderer.updateEye(0, 0, 0, 0);
			this.sleepMe(1);
		}
		renderer.fingerY = y;
		renderer.updateEye(0, 0, 0, 0);
	}
	
	
	/**
	 * Same as rotateBoard, with finger2X in place of fingerX.
	 */
	void rotateBoard2(final float angle, final float x, final int steps) {
		final float dx = x - renderer.finger2X;
		final float xstep = dx / steps;
		final float rstep = (angle - renderer.yangle) / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.yangle += rstep;
			renderer.finger2X += xstep;
			renderer.updateEye(0, 0, 0, 0);
			this.sleepMe(1);
		}
		renderer.finger2X = x;
		renderer.updateEye(0, 0, 0, 0);
	}
	
	/**
	 * Same as tiltBoard, with finger2Y in place of fingerY.
	 */
	void tiltBoard2(final float angle, final float y, final int steps) {
		final float dy = y - renderer.finger2Y;
		final float ystep = dy / steps;
		final float rstep = (angle - renderer.xangle) / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.xangle += rstep;
			renderer.finger2Y += ystep;
			renderer.updateEye(0, 0, 0, 0);
			this.sleepMe(1);
		}
		renderer.finger2Y = y;
		renderer.updateEye(0, 0, 0, 0);
	}

	/**
	 * Moves both fingers toward their targets together, with no exact write at the end. scale is
	 * interpolated and the eye updated only when the target scale is above 0, so 0.0 keeps the
	 * current zoom.
	 */
	void multiTouchMove(final float x1, final float y1, final float x2, final float y2, final int steps, final float scale) {
		final float dx1 = x1 - renderer.fingerX;
		final float dy1 = y1 - renderer.fingerY;
		final float dx2 = x2 - renderer.finger2X;
		final float dy2 = y2 - renderer.finger2Y;
		final float dsc = scale - renderer.scale;
		final float xstep1 = dx1 / steps;
		final float ystep1 = dy1 / steps;
		final float xstep2 = dx2 / steps;
		final float ystep2 = dy2 / steps;
		final float scstep = dsc / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.fingerX += xstep1;
			renderer.fingerY += ystep1;
			renderer.finger2X += xstep2;
			renderer.finger2Y += ystep2;
			if(scale > 0) {
				renderer.scale += scstep;
				renderer.updateEye(0, 0, 0, 0);
			}
			this.sleepMe(1);
		}
	}
	
	/**
	 * Changes both finger heights together, with no exact final write; the fingers' x and y stay
	 * as they are.
	 */
	void multiTouchLift(final float z1, final float z2, final int steps) { 
		final float dz1 = z1 - renderer.fingerZ;
		final float dz2 = z2 - renderer.finger2Z;
		final float zstep1 = dz1 / steps;
		final float zstep2 = dz2 / steps;
		for (int i = 0; i < steps; ++i) {
			renderer.fingerZ += zstep1;
			renderer.finger2Z += zstep2;
			this.sleepMe(1);
		}
	}
	
	/**
	 * Only sets the flag; the script keeps running, now without pauses, until it ends.
	 */
	void done() {
		done = true;
	}
}
