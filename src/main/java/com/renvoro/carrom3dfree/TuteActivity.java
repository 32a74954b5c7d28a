/*
 * Hosts a three-step tutorial drawn by TuteRenderer on an OpenGL ES 2 surface, with title, tip
 * text and five buttons. onResume goes through secondaryOnResume to open the database, load
 * GameConfig, build a SoundThread and a TuteEngine, and then starts the engine; onPause releases
 * these again. Prev and Next move tuteEngine.step within 0..2, refresh the text and run a camera
 * transition on cameraThread. Each new transition and onPause first joins the previous one. Quick
 * messages and the finish dialog are posted to the UI thread, so engine threads can call them.
 */
package com.renvoro.carrom3dfree;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class TuteActivity extends FragmentActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tute);
	}



	public static class PlaceholderFragment extends Fragment 
	implements View.OnClickListener{

		GameConfig gameConfig;
		GameSurfaceView mGLSurfaceView;
		TuteRenderer renderer;
		TuteEngine tuteEngine;
		TextView titleText,contentText,quickText;
		Button moreText;
		/**
		 * Thread running the last Prev or Next camera transition; joined before another starts and
		 * in onPause.
		 */
		Thread cameraThread;
		/**
		 * True while the full tip text is shown in place of the quick text.
		 */
		boolean showText=false;
		SoundThread soundThread;
		AlertDialog alertDialog=null;
		/**
		 * Cleared only while onClickReplay stops and prepares the engine, and set again before
		 * play.
		 */
		boolean showAlert=true;
		CarromDbAdapter dbAdapter=null;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_tute, container,
					false);

			mGLSurfaceView = (GameSurfaceView) rootView.findViewById(R.id.gl_surface_view);
			titleText = (TextView) rootView.findViewById(R.id.title_text);
			contentText = (TextView) rootView.findViewById(R.id.content_text);
			quickText = (TextView) rootView.findViewById(R.id.quick_text);
			moreText = (Button) rootView.findViewById(R.id.button_more_text);

			final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// reqGlEsVersion holds the major version in its high 16 bits, so 0x20000 means ES 2.0.
			// Without it, the views are returned with no renderer and no button listeners.
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
			if (!supportsEs2) {
				return rootView;
			} 

			mGLSurfaceView.setEGLContextClientVersion(2);
			// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil;
			// the translucent holder format lets the alpha show through.
			mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
			mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

			renderer = new TuteRenderer(getActivity());
			mGLSurfaceView.setRenderer(renderer);

			contentText.setMovementMethod(new ScrollingMovementMethod());

			rootView.findViewById(R.id.button_prev).setOnClickListener(this);
			rootView.findViewById(R.id.button_skip).setOnClickListener(this);
			rootView.findViewById(R.id.button_restart).setOnClickListener(this);
			rootView.findViewById(R.id.button_next).setOnClickListener(this);
			rootView.findViewById(R.id.button_more_text).setOnClickListener(this);

			return rootView;
		}

		@Override
		public void onClick(View view){
			switch(view.getId()){
			case R.id.button_prev:
				onClickPrev(view);
				break;
			case R.id.button_next:
				onClickNext(view);
				break;
			case R.id.button_restart:
				onClickReplay(view);
				break;
			case R.id.button_skip:
				onClickSkip(view);
				break;
			case R.id.button_more_text:
				onClickText(view);
				break;	

			}
		}

		@Override
		public void onResume() {
			// The following call resumes a paused rendering thread.
			// If you de-allocated graphic objects for onPause()
			// this is a good place to re-allocate them.
			secondaryOnResume();
			// start() uses the tuteEngine built in secondaryOnResume, so the order of these two
			// calls matters. Without OpenGL ES 2 there is no engine to start.
			if(tuteEngine!=null) tuteEngine.start();
		}

		@Override
		public void onPause() {
			// The following call pauses the rendering thread.
			// If your OpenGL application is memory intensive,
			// you should consider de-allocating objects that
			// consume significant memory here.
			super.onPause();
			// Without OpenGL ES 2, secondaryOnResume opened only the database.
			if(tuteEngine==null) {
				if(dbAdapter!=null) dbAdapter.close();
				dbAdapter=null;
				return;
			}
			// Releases what secondaryOnResume created: closes the database, drops keep-screen-on
			// and stops the engine, once a camera move under way has ended. Setting done makes
			// the sound loop exit, and the sound pool is released. An open dialog is dismissed so
			// it does not remain over a paused screen.
			mGLSurfaceView.onPause();
			if(dbAdapter!=null) dbAdapter.close();
			dbAdapter=null;
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if(cameraThread!=null) {
				try {
					// Blocks until a running transition ends, so the engine is not stopped while
					// that thread still drives it.
					cameraThread.join();
				} catch (InterruptedException e) {}
			}
			tuteEngine.stop();
			soundThread.done=true;
			soundThread.release();
			if(alertDialog!=null) {
				try {
					alertDialog.dismiss();

				} catch (Exception e) {
				}
				alertDialog=null;
			}
		}

		/**
		 * Performs the fragment's own super.onResume call, so onResume must not call it again.
		 */
		void secondaryOnResume(){
			super.onResume();
			// Opened on every resume and closed in onPause.
			dbAdapter = new CarromDbAdapter(getActivity());
			dbAdapter.open();
			gameConfig = new GameConfig(dbAdapter);
			gameConfig.loadConfigs();
			final ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
			if (supportsEs2) {
				mGLSurfaceView.onResume();
			} else {

				// Returns before the sound thread and engine are built, which leaves tuteEngine
				// null on a first resume.
				showGraphicsError();
				return;
			}
			showText=false;
			contentText.setVisibility(View.INVISIBLE);


			soundThread = new SoundThread(getActivity(),gameConfig);
			getActivity().getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Any earlier transition thread was joined in onPause.
			cameraThread=null;
			tuteEngine = new TuteEngine(this, soundThread);
			updateContent();
			updateButtons();

			//Update the margins
			{	
				// Only the bottom margin is set, to half the screen height; a 1920 px screen gives
				// 960. If the params are not RelativeLayout params, the cast throws and the margin
				// stays unchanged.
				int st = 0, sr = 0, sl = 0, sb = 0;
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				int max_height = metrics.heightPixels;
				sb = max_height/2;
				try {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)quickText.getLayoutParams();
					params.setMargins(sl, st, sr, sb); 
				} catch (Exception e) {
				}
			}
			alertDialog=null;
			showAlert=true;
		}

		void showGraphicsError(){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Unable to load the graphics in the game. " +
					"Please retry restartintg the app. We apologize for the inconvenience!");
			// The empty listener relies on the dialog closing itself when the button is pressed.
			builder.setPositiveButton(R.string.close,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			{
				// getButton only returns a button once the dialog has been shown.
				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if(b!=null) b.setBackgroundResource(R.drawable.dialog_button);
			}
		}


		public void onClickNext(View view) {
			// Step 2 is the last tip, so Next leaves the tutorial here.
			if(tuteEngine.step == 2){
				showToast("There are no more tutorials. Continuing to the game");
				getActivity().finish();
				return;
			}
			tuteEngine.step++;
			if(cameraThread!=null) {
				try {
					cameraThread.join();
				} catch (InterruptedException e) {}
			}
			updateContent();
			quickText.setVisibility(View.INVISIBLE);
			// Off the UI thread: stop the current demo, move the camera back, prepare the new
			// step, reset the camera and play. The quick text is then shown again through
			// runOnUiThread, because views may only be changed on the UI thread.
			cameraThread = new Thread(){
				public void run(){
					tuteEngine.stop();
					tuteEngine.moveCameraBackward();
					tuteEngine.prepare();
					tuteEngine.resetCameraBackward();
					tuteEngine.play();
					tuteEngine.fragment.getActivity().runOnUiThread(new Runnable(){
						public void run(){
							quickText.setVisibility(View.VISIBLE);
						}
					});
				}
			};
			cameraThread.start();
		}

		public void onClickPrev(View view) {
			// Step 0 is the first tip, so there is nothing to go back to.
			if(tuteEngine.step == 0){
				showToast("There are no previous tutorial.");
				return;
			}
			tuteEngine.step--;
			if(cameraThread!=null) {
				try {
					cameraThread.join();
				} catch (InterruptedException e) {}
			}
			updateContent();
			quickText.setVisibility(View.INVISIBLE);
			// Mirrors onClickNext but moves the camera forward.
			cameraThread = new Thread(){
				public void run(){
					tuteEngine.stop();
					tuteEngine.moveCameraForward();
					tuteEngine.prepare();
					tuteEngine.resetCameraForward();
					tuteEngine.play();
					tuteEngine.fragment.getActivity().runOnUiThread(new Runnable(){
						public void run(){
							quickText.setVisibility(View.VISIBLE);
						}
					});
				}
			};
			cameraThread.start();
		}

		/**
		 * Restarts the current step on the calling thread, with no camera move and no transition
		 * thread.
		 */
		public void onClickReplay(View view) {
			showAlert=false;
			tuteEngine.stop();
			tuteEngine.prepare();
			showAlert=true;
			tuteEngine.play();
		}


		public void onClickText(View view) {
			showText = !showText;
			updateButtons();
		}

		/**
		 * Swaps between full and quick text, and places the More/Less button below whichever view
		 * sits above it.
		 */
		void updateButtons(){
			if(showText){
				contentText.setVisibility(View.VISIBLE);
				quickText.setVisibility(View.INVISIBLE);
				moreText.setText("Less Text");
				try {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)moreText.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, R.id.content_text);
				} catch (Exception e) {
				}
			}
			else{
				contentText.setVisibility(View.INVISIBLE);
				quickText.setVisibility(View.VISIBLE);
				moreText.setText("More Text");
				try {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)moreText.getLayoutParams();
					params.addRule(RelativeLayout.BELOW, R.id.title_text);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Any step outside 0..2 leaves the title unchanged and empties the content.
		 */
		void updateContent(){
			String txt=""; 
			if(tuteEngine.step == 0){
				titleText.setText("Tip (1/3) - Preparation");
				txt = getResources().getString(R.string.tip1);
			}
			else if(tuteEngine.step == 1){
				titleText.setText("Tip (2/3) - Shooting");
				txt = getResources().getString(R.string.tip2);
			}
			else if(tuteEngine.step == 2){
				titleText.setText("Tip (3/3) - Change View");
				txt = getResources().getString(R.string.tip3);
			}

			contentText.setText(txt);
		}

		public void onClickSkip(View view) {
			getActivity().finish();
		}

		/**
		 * Can be called from any thread; the text is set on the UI thread, and failures are
		 * ignored.
		 */
		void setQuickMessage(final String message){
			getActivity().runOnUiThread(new Runnable(){
				public void run(){
					try {
						quickText.setText(message);

					} catch (Exception e) {
					}
				}
			});
		}

		/**
		 * The dialog is kept in alertDialog so onPause can dismiss it. Replay calls onClickReplay
		 * with a null view, which that method never reads.
		 */
		void showFinishAlert(){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(tuteEngine.fragment.getActivity());
					builder.setMessage("Great!. Now Take me to the Game...");
					builder.setPositiveButton(R.string.togame,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getActivity().finish();
						}
					});
					builder.setNegativeButton(R.string.replay,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onClickReplay(null);
						}
					});
					try {
						alertDialog = builder.create();
						alertDialog.show();
						{
							Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
							if (b != null)
								b.setBackgroundResource(R.drawable.dialog_button);
						}
						{
							Button b = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
							if (b != null)
								b.setBackgroundResource(
										R.drawable.dialog_button);
						}
					} catch (Exception e) {
					}
				}
			});
		}

		/**
		 * Must run on the UI thread: onClickNext and onClickPrev call it from button clicks.
		 */
		void showToast(String message){
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}

	}

}
