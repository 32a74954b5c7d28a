/*
 * Computer player for a carrom board. On this player's turn, strategize is called repeatedly and
 * moves through a state machine: plan a shot, pause, slide the disk (piece 0) to its spot, animate
 * the pull-back, then release. Planning works backwards from a hole target. For each candidate
 * piece it finds the velocity that piece needs, can chain through up to three other pieces with
 * findSomeOtherPiece, and then findPlaceForDisk sweeps cut angles while tagDiskPosition puts the
 * striker on the baseline. The helpers pass results through shared fields (speedx/speedy, the new*
 * fields, xc/yc, sspeedx/sspeedy), so each must be read right after the call that set it.
 */
package com.renvoro.carrom3dfree;

import java.util.Random;

public class  AutoPlayer implements CarromPlayer{

	GameEngine engine;
	GameController controller;
	GameRenderer renderer;
	int playerId;
	int playerType;

	/**
	 * Only player ids 0 and 1 get pieces, targets and a baseline from calculatePiecesRange; the
	 * generator is seeded from the clock, so shuffles differ between games.
	 */
	AutoPlayer (GameEngine e,int playerID, int pt){
		engine=e;
		controller=engine.controller;
		renderer=engine.renderer;
		playerId=playerID;
		playerType=pt;
		hitEnergyLoss=1e-05f;
		calculatePiecesRange();
		state=0;
		generator=new Random(System.currentTimeMillis());
	}

	/**
	 * Step of the turn state machine in strategize; reset puts it back to 0.
	 */
	int state;

	/**
	 * Energy term added in the collision speed formulas of findPlaceForDisk and
	 * findSomeOtherPiece, so required speeds come out slightly above the lossless value.
	 */
	float hitEnergyLoss;
	//for each piece, get hit posistions
	float diskposx;
	float diskposy;
	float diskspeedx;
	float diskspeedy;
	/**
	 * Output of calculateBackSpeed: the velocity required at its end point.
	 */
	float speedx; 

	float speedy;
	/**
	 * Ends of this player's striker baseline; in a two-player game ya is also the y of every
	 * planned striker spot.
	 */
	float xa;
	float xb;
	float ya;
	float yb;
	/**
	 * Output of tagDiskPosition: the striker spot and its launch velocity.
	 */
	float xc;
	float yc;
	float sspeedx;
	float sspeedy;
	float sspeed;
	//new
	float newCosAlpha;
	float newSinAlpha;
	float newTargetX;
	float newTargetY;
	float newBounceX;
	float newBounceY;
	float newCosBeta;
	float newSinBeta;
	float newSpeed;
	float newBounceSpeed;
	//piecess
	int smallPiece, largePiece;
	/**
	 * Inclusive index ranges of this player's and the opponent's pieces.
	 */
	int smallPieceOpp, largePieceOpp;

	final int REDIR_START=4;
	/**
	 * Defaults, replaced with eight targets by calculatePiecesRange.
	 */
	float[] holesx={-0.063f, 0.063f, -0.063f, 0.063f};
	float[] holesy={0.063f, 0.063f, -0.063f, -0.063f};
	/**
	 * Try order of the targets. preProcess shuffles entries 0-3 and 4-7 separately, so the first
	 * four targets are always tried before the last four.
	 */
	int[] holesOrder={0,1,2,3,4,5,6,7};

	void calculatePiecesRange(){
		if (playerId==0){
			smallPiece=2;
			largePiece=10;
			smallPieceOpp=11;
			largePieceOpp=19;
			// The first four targets lie on the corner diagonals at 0.837 and the last four
			// further out at 0.963; player 1 gets the same points mirrored.
			holesx=new float[]{0.83699995f, -0.83699995f, 0.83699995f, -0.83699995f, 0.963f, -0.963f, 0.963f, -0.963f};
			holesy=new float[]{0.83699995f, 0.83699995f, -0.83699995f, -0.83699995f, 0.963f, 0.963f, -0.963f, -0.963f};

			xa=-0.543f; ya=-0.619f;
			xb=+0.543f; yb=-0.619f;

		}else if (playerId==1){

			smallPiece=11;
			largePiece=19;
			smallPieceOpp=2; largePieceOpp=10;
			holesx=new float[]{-0.83699995f, 0.83699995f, -0.83699995f, 0.83699995f, -0.963f, 0.963f, -0.963f, 0.963f};
			holesy=new float[]{-0.83699995f, -0.83699995f, 0.83699995f, 0.83699995f, -0.963f, -0.963f, 0.963f, 0.963f};

			// Player 1's baseline is on the opposite side with xa and xb swapped, matching the
			// mirrored range checks in tagDiskPosition.
			xa=+0.543f; ya=+0.619f;
			xb=-0.543f; yb=+0.619f;

		}
	}

	//hit position and vectors for balls->
	int[] candidates=new int[16];
	/**
	 * Count of valid entries in candidates; at most nine own pieces plus piece 1.
	 */
	int candidateCount=0;

	@Override
	public void strategize() {
		// Ticks only on this player's turn.
		if (engine.currentPlayer!=playerId) return;
		if (state==0) {  // find the good piece
			// findPieceForHoles increments state itself when it finds a shot, so with the state++
			// below the turn jumps to 2 and skips the pause at state 1; that pause runs only after
			// the give-up path.
			findPieceForHoles();
			preparePause(10);
			state++;

		}else if (state==1) { 
			pauseIt();
		} else if (state==2) {

			prepareDiskMoveAnimation();
			state++;

		} else if (state==3) {
			doDiskMoveAnimation();
		} else if (state==4) {
			preparePause(10);
			state++;
		}else if (state==5) { 
			pauseIt();
		} else if (state==6) {
			prepareShootingMotion();
			state++;
		} else if (state==7) {
			doShootingMotion();
		} else if (state==8) {
			preparePause(10);
			state++;
		} else if (state==9) { 
			pauseIt();
		}  else {
			// State 10 and beyond: flags the shot ready on every tick until reset returns state to
			// 0.
			doShooting();
		}
	}

	/**
	 * Tries modes 0 to 7 in order, so every hole and candidate gets the simplest shot before a
	 * longer chain. Modes 0-3 hit the candidate with the striker directly or through one, two or
	 * three intermediate pieces; modes 4-7 repeat these with the striker banked off walls. The
	 * first success fixes diskposx/diskspeedx and ends all loops.
	 */
	void findPieceForHoles() {
		preProcess();
		float xpos, ypos;
		boolean found=false;
		mainLoop:
			for (int mode=0; mode<8 && !found; mode++) {
				for (int hi=0; hi<8 && !found; hi++) {
					int h=holesOrder[hi];
					float holex=holesx[h];
					float holey=holesy[h];
					for (int pi=0; pi<candidateCount && !found; pi++) {
						int piece=candidates[pi];
						if (renderer.presents[piece]!=4) continue; // gone piece
						xpos=renderer.xposPieces[piece];
						ypos=renderer.yposPieces[piece];
						// The piece's path to the hole must be clear.
						if ( ! isNoInbetween(xpos,ypos,holex,holey,piece, -1,0.045f)) continue;
						addAccuracy(xpos,ypos,holex,holey);
						float accx=accuX, accy=accuY;
						// Velocity the piece needs at its perturbed position to reach the hole at
						// speed 0.0036, with deceleration 0.0018 per step.
						calculateBackSpeed(holex,holey,0.0036f,accx,accy,0.0018f);
						// calculate unit vector at accx accy
						float speed=(float)Math.sqrt(speedx*speedx+speedy*speedy);
						float ucosalpha=speedx/speed, usinalpha=speedy/speed;
						boolean decide=false;
						lastRoute:{
							switch(mode){
							case 0:
							case 4 :
								// direcy disk 
								decide=findPlaceForDisk(speed, ucosalpha, usinalpha, accx, accy, piece, mode==4);
								break lastRoute;
							case 1:
							case 5:
								// hit single piece
								for (int pi2=1; pi2<20 && !decide; pi2++) {
									// Striker hits pi2 and pi2 hits the candidate;
									// findSomeOtherPiece fills new* with the shot pi2 needs.
									if (piece==pi2 || renderer.presents[pi2]!=4) continue;
									if ( ! findSomeOtherPiece(speed, ucosalpha, usinalpha, accx, accy, 
											renderer.xposPieces[pi2], renderer.yposPieces[pi2], piece, pi2)) continue;
									decide=findPlaceForDisk(newSpeed, newCosAlpha, newSinAlpha, newTargetX, newTargetY, pi2, mode==5);
									if (decide) break lastRoute;
								}
								break;
							case 2:
							case 6:
								//two stages, disk+A.B
								for (int pi2=1; pi2<20 && !decide; pi2++) {
									if (piece==pi2 || renderer.presents[pi2]!=4) continue;
									if ( ! findSomeOtherPiece(speed, ucosalpha, usinalpha, accx, accy, 
											renderer.xposPieces[pi2], renderer.yposPieces[pi2], piece, pi2))
										continue;
									// Each pi3 starts from pi2's shot, which a tried pi3 overwrites.
									float speed2=newSpeed, cos2=newCosAlpha, sin2=newSinAlpha, x2=newTargetX, y2=newTargetY;
									// pi3 must send pi2 along the shot just computed for pi2.
									for (int pi3=1; pi3<20 && !decide; pi3++) {
										if (piece==pi3 || piece==pi2 || renderer.presents[pi3]!=4) continue;
										if ( ! findSomeOtherPiece(speed2, cos2, sin2, x2, y2, 
												renderer.xposPieces[pi3], renderer.yposPieces[pi3], pi3, pi2))
											continue;
										decide=findPlaceForDisk(newSpeed, newCosAlpha, newSinAlpha, newTargetX, newTargetY, pi3,mode==6);
										if (decide) break lastRoute;
									}
								}
								break;
							case 3:
							case 7:
								for (int pi2=1; pi2<20 && !decide; pi2++) {
									if (piece==pi2 || renderer.presents[pi2]!=4) continue;
									if ( ! findSomeOtherPiece(speed, ucosalpha, usinalpha, accx, accy, 
											renderer.xposPieces[pi2], renderer.yposPieces[pi2], piece, pi2))
										continue;
									// Each pi3 starts from pi2's shot, which a tried pi3 overwrites.
									float speed2=newSpeed, cos2=newCosAlpha, sin2=newSinAlpha, x2=newTargetX, y2=newTargetY;
									for (int pi3=1; pi3<20 && !decide; pi3++) {
										if (piece==pi3 || piece==pi2 || renderer.presents[pi3]!=4) continue;
										if ( ! findSomeOtherPiece(speed2, cos2, sin2, x2, y2, 
												renderer.xposPieces[pi3], renderer.yposPieces[pi3], pi3, pi2))
											continue;
										float speed3=newSpeed, cos3=newCosAlpha, sin3=newSinAlpha, x3=newTargetX, y3=newTargetY;
										// Four-piece chain: striker, pi4, pi3, pi2, then the
										// candidate.
										for (int pi4=1; pi4<20 && !decide; pi4++) {
											if (piece==pi4 || piece==pi2 || piece==pi3 
													|| renderer.presents[pi4]!=4) continue;
											if ( ! findSomeOtherPiece(speed3, cos3, sin3, x3, y3, 
													renderer.xposPieces[pi4], renderer.yposPieces[pi4], pi4, pi3))
												continue;
											decide=findPlaceForDisk(newSpeed, newCosAlpha, newSinAlpha, newTargetX, newTargetY, pi4,mode==7);
											if (decide) break lastRoute;
										}
									}
								}
								break;

							}
						}
						if (decide) {
							found=true;
							state++;
							break mainLoop;
						}
					}
				}
			}
		// give up
		if (!found) {
			// No shot found: start at the middle of the baseline, let the controller settle the
			// spot, then fire at full speed 0.1089 straight at a candidate.
			controller.currentDiskxpos=(xa+xb)/2;
			controller.currentDiskypos=(ya+yb)/2;
			controller.findPlaceToDisk();
			diskposx=controller.currentDiskxpos;
			diskposy=controller.currentDiskypos;
			// just shoot 
			for(int ci=0; ci<candidateCount; ci++){
				int candidate=candidates[ci];
				if (renderer.presents[candidate]!=4) continue; 
				xpos=renderer.xposPieces[candidate];
				ypos=renderer.yposPieces[candidate];
				float dis=controller.dist(diskposx, diskposy, xpos, ypos);
				float qcosalpha=(xpos-diskposx)/dis;
				float qsinalpha=(ypos-diskposy)/dis;
				diskspeedx=qcosalpha*0.108899996f;
				diskspeedy=qsinalpha*0.108899996f;
				// Only the first present candidate is used; if none is present,
				// diskspeedx/diskspeedy keep their earlier values.
				return;
			}

		}
	}


	// must confirm fit in board
	// piece can be small or big

	void preProcess() {
		// When redPotState is 3 or 13, every own piece on the board is a candidate.
		boolean queenCovered=engine.redPotState==3 
				|| engine.redPotState==13;
		if (queenCovered) {
			// add all
			candidateCount=0;
			for(int i=smallPiece;i<=largePiece;i++) {
				if (renderer.presents[i]==4) {
					candidates[candidateCount++]=i;
				}
			}
		}else{
			//getBestPieces
			int myPieces=0;
			for(int i=smallPiece;i<=largePiece;i++) {
				if (renderer.presents[i]==4) {
					myPieces++;
				}
			}
			// With one own piece left and redPotState 0, only piece 1 is targeted.
			if (myPieces==1 && engine.redPotState==0) {
				// last piece
				candidates[0]=1;
				candidateCount=1;
			}else{
				//add my pieces always
				candidateCount=0;
				for(int i=smallPiece;i<=largePiece;i++) {
					if (renderer.presents[i]==4) {
						candidates[candidateCount++]=i;
					}
				}
				if (myPieces<=4) { // check opponent, add piece 1 unless ahead of the opponent
					int oppPieces=0;
					for(int i=smallPieceOpp;i<=largePieceOpp;i++) {
						if (renderer.presents[i]==4) {
							oppPieces++;
						}
					}
					// Piece 1 is added when this player has four or fewer pieces and no fewer than
					// the opponent. For example, 3 vs 5 adds it (3-5<1) but 3 vs 2 does not. It
					// may be added while absent; findPieceForHoles skips absent pieces.
					if (myPieces-oppPieces<1) candidates[candidateCount++]=1;
				}

			}
		}
		// With no candidates nothing is shuffled and the accuracy level does not advance.
		if (candidateCount==0) return;
		randomizeIntArray(candidates, 0, candidateCount-1);
		randomizeIntArray(holesOrder, 0, 3);
		randomizeIntArray(holesOrder, 4, 7);
		initAccuracyProbabilities();
	}

	// accuracy probability
	int probLimit=0;

	/**
	 * Cycles the aiming error once per planned turn. Type 1 goes 64, 32, 16, 8, 0, then 64 again
	 * (4 becomes 0); type 2 alternates 8 and 0; any other type stays 0, which means exact aim.
	 */
	void initAccuracyProbabilities(){
		if (probLimit==0) {
			if (playerType==1) probLimit=64;
			else if (playerType==2) probLimit=8;
			else probLimit=0;
		} else {
			probLimit=probLimit/2;
			if (probLimit==4) probLimit=0;
		}
	}
	Random generator;
	float accuX, accuY;
	// if not hit exactly in posx,posy then it must be error. to add accuracy 
	void addAccuracy (float posx, float posy, float holex, float holey) {
		if (probLimit==0) {
			accuX=posx; accuY=posy;
			return;
		}
		// Maps the draw to the upper half of [0, probLimit) with a random sign: with probLimit 8,
		// a draw of 2 becomes -6 and 5 stays 5.
		int randomInt=generator.nextInt();
		if (randomInt<0) randomInt=-randomInt;
		randomInt=randomInt%probLimit;
		if (randomInt < probLimit/2) {
			randomInt=randomInt-probLimit;
		}
		float dis=controller.dist(posx, posy, holex, holey);
		// Size of the sideways shift, between 0.045/2.8 and 0.045/1.4 (-6 with limit 8 gives
		// -6*0.045/11.2 ≈ -0.024). It is applied along the unit perpendicular of the piece-to-hole
		// line.
		float addFactor=randomInt*0.045f/(probLimit*1.4f);
		// vector > (holey-posy, -(holex-posx))
		accuX=posx+(holey-posy)/dis*addFactor;
		accuY=posy+addFactor*-((holex-posx)/dis);

	}

	/**
	 * Shuffles array[start..end] inclusive by swapping each position with a random strictly later
	 * index in start+1..end, so in ranges of two or more no element keeps its place. Inside the
	 * loop len equals end-start, so the modulo never sees zero, and a one-element range is left as
	 * it is.
	 */
	void randomizeIntArray (int []array, int start, int end){
		int len=end-start;
		while(start<end) {
			int newindex=generator.nextInt();
			if (newindex<0) newindex=-newindex;
			newindex=newindex%len;newindex+=start+1;len--;
			int temp=array[start]; array[start]=array[newindex]; array[newindex]=temp;
			start++;
		}
	}


	// walk back from endx,endy to fromx,fromy, adding the deceleration each step,
	// to get the velocity needed at endx,endy to arrive at fromx,fromy with iniSpeed
	void calculateBackSpeed (float fromx, float fromy, float iniSpeed, float endx,float endy, float deceleration) {
		// Works in per-step units: each pass moves back by the current speed and then adds one
		// step of deceleration. Example: iniSpeed 0.0036, deceleration 0.0018 and distance 0.01
		// cover 0.0036, 0.0054 and 0.0072 over three passes and yield 0.009. The locals shadow the
		// fields, and only the final values are stored.
		float dis=controller.dist(fromx, fromy, endx, endy);
		float qcosalpha=(fromx-endx)/dis;
		float qsinalpha=(fromy-endy)/dis;
		float iniSpeedx=iniSpeed*qcosalpha;
		float iniSpeedy=iniSpeed*qsinalpha;
		float speedx=iniSpeedx, speedy=iniSpeedy;
		while(dis>0) {
			float speed=(float)Math.sqrt(speedx*speedx+speedy*speedy);
			dis-=speed;
			speedx+=deceleration*qcosalpha;
			speedy+=deceleration*qsinalpha;
		}
		this.speedx=speedx; this.speedy=speedy;
	}

	// the trace hits the wall and goes back to hit pieceToHit
	// true if done
	boolean calculateSpeedAtBoarder(float posx, float posy, float cosalpha, float sinalpha,
			float speed, float deceleration, float radius, int pieceToHit) {
		// return true if bounce back to piece

		float limit=0.9f-radius;
		// simulate
		float speedx=speed*cosalpha, speedy=speed*sinalpha;
		// Steps backwards against the direction of travel, adding deceleration each step, until
		// the trace crosses a wall at ±(0.9-radius). The overshoot is mirrored back inside and the
		// crossing component is reversed with a 0.01 nudge.
		float endX=posx, endY=posy;
		float xpos, ypos;
		boolean done=false;
		while(true) {
			xpos=endX-speedx; ypos=endY-speedy;
			speedx+=deceleration*cosalpha;
			speedy+=deceleration*sinalpha;
			// x bound
			// check xpos
			if (xpos>limit){
				endX=limit-(xpos-limit); // slap
				speedx=-speedx+0.01f;
				done=true;
			}else if (xpos<-limit){
				endX=-limit+(-limit-xpos); // slap
				speedx=-speedx-0.01f;
				done=true;
			}else endX=xpos;
			// y bound
			if (ypos>=limit){
				endY=limit-(ypos-limit); // slap
				speedy=-speedy+0.01f;

				done=true;
			}else if (ypos<=-limit){
				endY=-limit+(-limit-ypos); // slap
				speedy=-speedy-0.01f;
				done=true;
			}else endY=ypos;
			if (done) break;
		}
		// Checks the path from the point beyond the wall to the start point; on success the
		// mirrored point and the reversed velocity become the starting shot for the next leg.
		if (isNoInbetween(xpos, ypos, posx, posy, pieceToHit,-1, 0.063f)) {
			newBounceX=endX; 
			newBounceY=endY;
			newBounceSpeed=(float) Math.sqrt(speedx*speedx+speedy*speedy);
			newCosBeta=speedx/newBounceSpeed;
			newSinBeta=speedy/newBounceSpeed;
			return true;
		}
		return false;
	}

	/**
	 * Tests every present piece 1-19 except piece1 and piece2 against the segment, requiring a
	 * clearance of 0.045+radius+0.009 from the line (0.099 for radius 0.045, 0.117 for 0.063).
	 * Reads the costheta and sintheta that controller.findangles leaves behind.
	 */
	boolean isNoInbetween (float startx, float starty, float endx, float endy, 
			int piece1, int piece2, float radius) {

		float dis=controller.dist(startx, starty, endx, endy);
		for (int p=1; p<20; p++){
			if (piece1==p || piece2==p || renderer.presents[p]!=4) continue;
			float x1=renderer.xposPieces[p],y1=renderer.yposPieces[p];

			float dis1=controller.dist(startx, starty, x1, y1);
			controller.findangles(endx-startx, endy-starty, x1-startx, y1-starty);
			// dist from piece line to new hit is sintheta*dis1
			if (controller.costheta*dis1<-radius) continue; // behind..not our problem
			// A piece counts as beyond once its projection, minus the clearance, passes the
			// segment length.
			if ((dis1-0.045f-radius-0.009000001f)*controller.costheta>dis) continue; // beyond
			float side=dis1*controller.sintheta;
			if (side<0) side=-side;
			if (side<0.045f+radius+0.009000001f) return false;
		}
		return true;
	}

	/**
	 * Places the striker so that it sends the piece at (handx,handy) off with the given speed and
	 * direction, directly or after wall legs.
	 */
	boolean findPlaceForDisk (float speed, float ucosalpha, float usinalpha, float handx, float handy, int pieceToHit, boolean viaWall) {
		// brute force, one degree at a time on both sides
		float diskx, disky;
		// Contact point 0.063+0.045 behind the piece, opposite its required direction.
		diskx=handx-ucosalpha*0.108f;
		disky=handy-0.108f*usinalpha;
		if (invalidPosition(diskx,disky,0.063f)) return false;
		float cosbeta, sinbeta;
		boolean pos=true;
		boolean found=false;
		float gamma=0;
		while (!found){
			// Angles are tried in the order 0, +1°, -1°, +2°, -2° and so on, up to about 86° each
			// way.
			if (pos) gamma=-gamma;
			else gamma =(float)(-gamma+0.017453292519943295);// 1 degree..
			pos=!pos;
			if (gamma>1.5009831567151233) break;
			cosbeta=(float)Math.cos(gamma);
			sinbeta=(float)Math.sin(gamma);
			// Striker speed needed for a cut at angle gamma. For example, speed 0.01 at gamma 0
			// gives (0.56e-4+1e-5)/0.008 = 0.00825; larger angles need more as cosbeta shrinks.
			float hitspeed=(0.56f*speed*speed+hitEnergyLoss)/(0.8f*speed*cosbeta);
			// The shot direction is the piece's direction rotated by -gamma.
			float shotCos=usinalpha*sinbeta+ucosalpha*cosbeta;
			float shotSin=usinalpha*cosbeta-sinbeta*ucosalpha;
			if (viaWall) {
				newBounceX=diskx;
				newBounceY=disky;
				newCosBeta=shotCos;
				newSinBeta=shotSin;
				newBounceSpeed=hitspeed;
				residual=0;
				boolean valid=false;
				// Up to three wall legs. Each pass traces back to a wall from the last bounce
				// point (only the first leg ignores the target piece), and the loop update then
				// tries to reach that bounce point from the baseline.
				for (int tries=0; tries<3 && !valid ; tries++, 
						valid=tagDiskPosition(newBounceX, newBounceY, newCosBeta, newSinBeta, newBounceSpeed,
								-1) ){
					if (!calculateSpeedAtBoarder(newBounceX, newBounceY, newCosBeta, newSinBeta, newBounceSpeed, 
							0.001f, 0.063f, (tries==0?pieceToHit:-1)
							)) break; 
				}
				if (!valid) continue;
			}else{
				residual=0;
				if (!tagDiskPosition(diskx, disky, shotCos, shotSin, 
						hitspeed, pieceToHit)) continue; // impossible
			}
			// Rejects spots that overlap a piece on the board.
			if (invalidDiskPosition(xc, yc)) continue;
			// found it.
			diskposx=xc; diskposy=yc;
			diskspeedx=sspeedx; diskspeedy=sspeedy;
			found=true;

		}
		return found;
	}

	/**
	 * Works out how a piece at (targetx,targety) must be struck to hit the piece at (handx,handy)
	 * with the given speed and direction. The result lands in the new* fields as the requirement
	 * at that piece's current position.
	 */
	boolean findSomeOtherPiece (float speed, float ucosalpha, float usinalpha, float handx, float handy, 
			float targetx, float targety, int piece1, int piece2) {
		float diskx, disky;
		// Contact point two piece radii (0.09) behind the hit piece.
		diskx=handx-ucosalpha*0.09f;
		disky=handy-0.09f*usinalpha;
		if (invalidPosition(diskx,disky,0.045f)) return false;

		// must check whether any piece in between or not,, ignoring target
		// skip target piece
		if (!isNoInbetween(diskx, disky, targetx, targety, piece1, piece2, 0.045f)) return false;
		float dis=controller.dist(diskx, disky, targetx, targety);
		float newUsinAlpha=-(targety-disky)/dis,newUcosAlpha=(targetx-diskx)/dis;
		// Cosine between the striking piece's travel and the required direction; values below 0.5
		// (cuts over 60°) are rejected.
		float thetaCref=-ucosalpha*newUcosAlpha+usinalpha*newUsinAlpha;
		if (thetaCref<0.5f) return false; // must have good alpha for hit
		// Example: speed 0.01 with a straight hit (1.0) needs (2e-4+1e-5)/0.02 = 0.0105 at
		// contact. That speed is then carried back to the striking piece's spot at deceleration
		// 0.0018.
		float requiredSpeed=(2.0f*speed*speed+hitEnergyLoss)/(2.0f*speed*thetaCref);
		//need speedx,speedy vector
		calculateBackSpeed(diskx,disky,requiredSpeed,targetx, targety,0.0018f);
		newSpeed=(float) Math.sqrt(speedx*speedx+speedy*speedy);
		newCosAlpha=speedx/newSpeed;
		newSinAlpha=speedy/newSpeed;
		newTargetX=targetx;
		newTargetY=targety;
		return true;

	}


	float residual;
	// for finding place for this disk
	boolean tagDiskPosition (float targetx, float targety, 
			float ucosalpha, float usinalpha, float speed, int pieceToHit ) {
		// return true on success shooting
		// xc,yc will have position, sspeedx,sspeedy will have speed
		if (usinalpha==0) return false;
		float m=ucosalpha/usinalpha;
		yc=0; xc=0;

		// With four players xc and yc stay 0, and neither the direction check nor the baseline
		// checks apply.
		if (engine.playerCount!=4){

			yc=ya;
			// Where the shot line through the target meets the baseline y=ya.
			xc=targetx-(targety-yc)*m;
			// must confirm direction
			if ( (targetx-xc)*ucosalpha+(targety-yc)*usinalpha<=0) return false; // wrong direction
		}


		if (engine.playerCount!=4){
			if (engine.currentPlayer==0) {
				// For player 0 (xa<xb) the spot must lie on the baseline but not in the band 0.02
				// to 0.099 in from either end; with xb=0.543, spots between 0.444 and 0.523 are
				// rejected.
				if (xc>xb) return false;
				if (xc<xa) return false;

				if (xc>xb-0.036000002f-0.063f && xc<xb-0.02) return false;
				if (xc<xa+0.036000002f+0.063f && xc>xa+0.02) return false;


			}else{
				// Mirrored checks for the other player, whose xa is the larger end.
				if (xc<xb) return false;
				if (xc>xa) return false;

				if (xc>xa-0.036000002f-0.063f && xc<xa-0.02) return false;
				if (xc<xb+0.036000002f+0.063f && xc>xb+0.02) return false;

			}
		}
		//next, there shouldn't any obstacle b/w, leaving targetx,targety 
		if (!isNoInbetween(xc, yc, targetx, targety, pieceToHit, -1, 0.063f)) return false;

		// play with striker
		calculateBackSpeed(targetx, targety,speed,xc, yc,0.001f);
		// Launch velocity found with the striker's deceleration of 0.001 per step, below the
		// 0.0018 used for pieces.
		sspeedx=speedx; sspeedy=speedy;
		sspeed=(float)Math.sqrt(sspeedx*sspeedx+sspeedy*sspeedy);
		if (sspeed>0.108899996f) return false; // too fast for the striker
		return true;
	}

	/**
	 * True if the spot is closer than 0.108 to any present piece 1-19.
	 */
	boolean invalidDiskPosition (float x, float y) {
		for (int i=1; i<20; i++) {
			if (renderer.presents[i]!=4) continue;
			float xi=renderer.xposPieces[i],yi=renderer.yposPieces[i];
			if (controller.dist(x, y, xi, yi)<0.10800001f) return true;
		}
		return false;
	}

	int stepI=0;
	int steps=20;
	/**
	 * pauseIt ends the pause after steps+1 calls: with 10, stepI reaches 11 on the eleventh call.
	 */
	void preparePause(int steps) {
		this.steps=steps; stepI=0;
	}

	void pauseIt() {
		stepI++;
		if (stepI>steps) {	
			state++;
		}
	}

	float xoffset=0;
	float yoffset=0;

	/**
	 * Moves the striker in 50 equal steps from its current spot; it is marked present and raised
	 * while moving.
	 */
	void prepareDiskMoveAnimation() {
		stepI=0; steps=50;
		xoffset=(diskposx-renderer.xposPieces[0])/steps;
		yoffset=(diskposy-renderer.yposPieces[0])/steps;
		renderer.presents[0]=4;
		renderer.zRaised[0]=true;
		renderer.shootingMode=false;
	}

	void doDiskMoveAnimation() {
		stepI++;
		// On the 50th call it snaps to the exact spot, so only 49 offsets are added and rounding
		// cannot leave it off target.
		if (stepI>=steps) {
			// disk has reached diskposx, diskposy
			renderer.zRaised[0]=false;
			renderer.xposPieces[0]=diskposx;
			renderer.yposPieces[0]=diskposy;
			state++;
			controller.nt_diskMoved=true;
			return;
		}
		renderer.xposPieces[0]+=xoffset;
		renderer.yposPieces[0]+=yoffset;
		controller.nt_diskMoved=true;
	}

	void prepareShootingMotion() {
		stepI=0; steps=50;
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.diskMoving=true;
		renderer.aboutToCancel=false;
		renderer.shootingX=0;
		renderer.shootingY=0;
		float speedt=(float)Math.sqrt(diskspeedx*diskspeedx+diskspeedy*diskspeedy);
		float qcosalphat=diskspeedx/speedt, qsinalphat=diskspeedy/speedt;
		// Pull-back vector opposite the shot: the velocity divided by SHOOT_DIST_SPEED_FACTOR plus
		// a fixed 0.045 in the same direction, spread over 50 steps.
		totalShootingX=-diskspeedx/GameController.SHOOT_DIST_SPEED_FACTOR-qcosalphat*0.045f;
		totalShootingY=-diskspeedy/GameController.SHOOT_DIST_SPEED_FACTOR-qsinalphat*0.045f;
		xoffset=totalShootingX/steps;
		yoffset=totalShootingY/steps;
	}


	float totalShootingX;
	float totalShootingY;

	void doShootingMotion() {
		stepI++;
		// Snaps to the full pull-back on the last step, as the disk move does.
		if (stepI>=steps) {
			renderer.shootingX=totalShootingX;
			renderer.shootingY=totalShootingY;
			state++;
			controller.nt_shootingMoved=true;
			return;
		}
		renderer.shootingX+=xoffset;
		renderer.shootingY+=yoffset;
		controller.nt_shootingMoved=true;
	}

	/**
	 * Sets diskMoving back to false, after it was true during the pull-back.
	 */
	void doShooting() {
		renderer.shootingMode=true;
		renderer.readyToShoot=true;
		engine.diskMoving=false;
	}

	/**
	 * True outside the square of half-size 0.9 minus radius.
	 */
	boolean invalidPosition (float x, float y, float radius) {
		float limit=0.9f - radius;
		if (x>limit) return true;
		if (x<-limit) return true;
		if (y>limit) return true;
		if (y<-limit) return true;
		return false;
	}

	@Override
	public void reset() {
		// Only the state is cleared; planned values and the accuracy cycle carry over to the next
		// turn.
		state=0;

	}

}
