/*
 * Shows a short tips screen built on the full tutorial fragment. On resume the nested fragment
 * jumps the tutorial engine to step 3 and relabels the buttons, so Previous replays and Next leads
 * to the full tutorial. revertView restores the labels and hands control back to the parent's
 * step-by-step handlers.
 */
package com.renvoro.carrom3dfree;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class QuickTuteActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quicktute);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends TuteActivity.PlaceholderFragment {
		Button replayButton,prevButton,nextButton,skipButton;
		
		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView= super.onCreateView(inflater, container, savedInstanceState);
			//attach this object as listener for the buttons
			rootView.findViewById(R.id.button_prev).setOnClickListener(this);
			rootView.findViewById(R.id.button_next).setOnClickListener(this);
			return rootView;
		}
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button_prev:
				onClickPrev(v);
				break;
			case R.id.button_next:
				onClickNext(v);
				break;
			default:
				super.onClick(v);
				break;
			}
		}
		
		@Override
		public void onResume() {
			//skip to the last tutorial step
			super.secondaryOnResume();
			// When secondaryOnResume leaves no tutorial engine, nothing is adjusted or started.
			if(tuteEngine==null) return;
			adjustView();
			tuteEngine.step=3;
			tuteEngine.start();
		}
		
		void adjustView() {
			//adjust the necessary elements of the view
			replayButton=(Button) getView().findViewById(R.id.button_restart);
			prevButton=(Button) getView().findViewById(R.id.button_prev);
			nextButton=(Button) getView().findViewById(R.id.button_next);
			skipButton=(Button) getView().findViewById(R.id.button_skip);
												
			moreText.setVisibility(View.INVISIBLE);
			replayButton.setVisibility(View.INVISIBLE);
			prevButton.setText("Replay");
			titleText.setText("Quick Tips for Beginners");			
			skipButton.setText("Skip...");
			nextButton.setText("Full Tutorial");
		}
		
		@Override
		public void onClickPrev(View v) {
			// At step 3 the button labelled Replay replays the step; at any other step it acts as
			// Previous.
			if(tuteEngine.step==3)
				super.onClickReplay(v);
			else
				super.onClickPrev(v);
		}
		
		@Override
		public void onClickNext(View v) {
			// At step 3, Next switches to the full tutorial instead of advancing.
			if(tuteEngine.step==3)
				revertView();
			else
				super.onClickNext(v);
		}
		
		void revertView() {
			//revert changes made to view in previous methods
			moreText.setVisibility(View.VISIBLE);
			replayButton.setVisibility(View.VISIBLE);
			prevButton.setText("< Previous");
			skipButton.setText("Quit");
			nextButton.setText("Next >");
			//restart the full tutorial from the beginning
			tuteEngine.step=-1;
			showAlert=false;
			// A null view is passed here, so the parent's onClickNext must not rely on its
			// argument.
			super.onClickNext(null);
		}
	}

}
