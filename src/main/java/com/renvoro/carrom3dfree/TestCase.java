/*
 * Static setups that clear the board and place a few pieces at fixed coordinates, then set
 * redPotState to 3 and give the turn to player 0. Each testCase calls hideAll first and then sets
 * presents to 4 for its chosen indexes. Cases 2 to 5 assign index 11 twice with the same values.
 */
package com.renvoro.carrom3dfree;

public class TestCase {

	static void testCase1(GameEngine g){
		GameRenderer r=g.renderer;
		hideAll(r);
		r.presents[2]=4;
		// Coordinates are multiples of 9/200 = 0.045; here x = 0.54 and y = 0.18.
		r.xposPieces[2]=3*9f/50f;
		r.yposPieces[2]=9f/50f;
		r.presents[11]=4;
		// 0.45000002f is 10 × 0.045 as the float sum rounds.
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[12]=4;
		r.xposPieces[12]=4*9f/100f;
		// -7 × 0.045 = -0.315.
		r.yposPieces[12]=-7*9f/200f;	
		g.redPotState = 3;
		g.currentPlayer = 0;
	}
	
	static void testCase2(GameEngine g){
		GameRenderer r=g.renderer;
		hideAll(r);
		r.presents[2]=4;
		r.xposPieces[2]=3*9f/50f;
		r.yposPieces[2]=9f/50f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[12]=4;
		r.xposPieces[12]=4*9f/100f;
		r.yposPieces[12]=-7*9f/200f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[13]=4;
		// 11 × 0.045 = 0.495.
		r.xposPieces[13]=11*9f/200f;
		r.yposPieces[13]=4*9f/100f;
		g.redPotState = 3;
		g.currentPlayer = 0;
	}
	
	static void testCase3(GameEngine g){
		GameRenderer r=g.renderer;
		hideAll(r);
		r.presents[2]=4;
		r.xposPieces[2]=3*9f/50f;
		r.yposPieces[2]=9f/50f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[12]=4;
		r.xposPieces[12]=4*9f/100f;
		r.yposPieces[12]=-7*9f/200f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[13]=4;
		r.xposPieces[13]=3*9f/50f;
		r.yposPieces[13]=4*9f/100f;
		g.redPotState = 3;
		g.currentPlayer = 0;
	}
	
	static void testCase4(GameEngine g){
		GameRenderer r=g.renderer;
		hideAll(r);
		r.presents[2]=4;
		r.xposPieces[2]=3*9f/50f;
		r.yposPieces[2]=9f/50f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[12]=4;
		r.xposPieces[12]=4*9f/100f;
		r.yposPieces[12]=-7*9f/200f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[13]=4;
		r.xposPieces[13]=3*9f/50f;
		r.yposPieces[13]=4*9f/100f;
		r.presents[14]=4;
		r.xposPieces[14]=3*9f/100f;
		r.yposPieces[14]=3*9f/100f;
		g.redPotState = 3;
		g.currentPlayer = 0;
	}
	
	static void testCase5(GameEngine g){
		GameRenderer r=g.renderer;
		hideAll(r);
		r.presents[2]=4;
		r.xposPieces[2]=3*9f/50f;
		r.yposPieces[2]=9f/50f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[12]=4;
		r.xposPieces[12]=4*9f/100f;
		r.yposPieces[12]=-7*9f/200f;
		r.presents[11]=4;
		r.xposPieces[11]=0.45000002f;
		r.yposPieces[11]=-1*9f/100f;
		r.presents[14]=4;
		r.xposPieces[14]=7*9f/200f;
		// -6 × 0.045 = -0.27.
		r.yposPieces[14]=-6f*9f/100f;
		r.presents[13]=4;
		r.xposPieces[13]=11f*9f/200f;
		r.yposPieces[13]=4*9f/100f;
		g.redPotState = 3;
		g.currentPlayer = 0;
	}
	
	static void hideAll(GameRenderer r){
		// Only indexes 1 to 19 are cleared; index 0 keeps its presents value.
		for(int i=1;i<20;++i) r.presents[i]=0;
	}
}
