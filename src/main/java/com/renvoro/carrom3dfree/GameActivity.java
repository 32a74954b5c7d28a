/*
 * Runs a carrom game screen: the activity loads interstitial ads and a remote config value that
 * picks the rule for when an ad may show, and it hosts the fragment that runs the game. The
 * fragment attaches the GL renderer, buttons and touch input to a GameEngine, builds its database
 * adapters, config, sound thread and engine in onResume, and tears them down in onPause. For
 * network games a background thread either accepts (host) or connects (client) over TCP or
 * Bluetooth, does a token handshake, then passes counter-prefixed string messages to the engine's
 * network player. sendOutMessage, recieveInMessage, closeSockets and the ping share the fragment's
 * monitor. Socket threads reach the UI only through runOnUiThread.
 */
package com.renvoro.carrom3dfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Owns the interstitial ad and the remote config for the game screen. The fragment reaches back
 * through getActivity() cast to this class, both to register itself for back-press handling and to
 * ask for an ad through showAd.
 */
public class GameActivity extends FragmentActivity {

    /**
     * Set by the fragment's onCreateView only when the device passes the OpenGL ES 2.0 check;
     * while it stays null, onBackPressed goes straight to the default behaviour.
     */
    PlaceholderFragment childFragment = null;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private InterstitialAd mInterstitialAd;

    /**
     * Written by showAd just before an ad is shown and read once in onAdClosed, which resets it.
     * It decides whether closing the ad ends the activity or starts loading the next ad.
     */
    boolean finishAfterAddClosed =  false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // The ads SDK is initialized before the interstitial below is created and asked to load.
        MobileAds.initialize(this, getString(R.string.firebase_id));

        // Get Remote Config instance.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        
        // The XML defaults let getLong on the experiment key return a value before any fetch has
        // been activated, so showAdGuard always has a rule to choose from.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The fetch runs asynchronously. Until it completes and is activated, showAdGuard reads
        // the defaults or whatever values were activated earlier.
        fetchFirebaseConfigs();

        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getString(R.string.admobadd_id));

        // Starts the first load. showAd checks isLoaded, so a request made before this load
        // finishes gets no ad.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        
        final Activity activity = this;

        // After an ad closes, either the activity finishes (when showAd was called with
        // isFinishAfterAdd true) or a fresh ad is loaded so the next showAd call can find one
        // ready. No new load starts on the finishing path.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

                if (finishAfterAddClosed) {
                    finishAfterAddClosed = false;
                    try {
                        activity.finish();
                    } catch (Exception e){};
                }
                else {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }
        });
    }

    /**
     * Fetches remote config values and activates them on success. In developer mode it also toasts
     * the outcome and the experiment value. Failures are otherwise silent and leave the earlier
     * values in use.
     */
    private void fetchFirebaseConfigs() {

        boolean developerModeEnabled = mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled();

        // Developer mode uses an expiry of 0 so every fetch goes to the server. Otherwise 60*60*24
        // = 86400 seconds, so a fetch within one day of the last one is served from the cache.
        long cacheExpiration = developerModeEnabled
                ? 0
                : 60*60*24;

        // Copied into a final local so the anonymous listener can read it.
        final boolean isDeveloping = developerModeEnabled;

        final Activity activity = this;

        // The listener is registered with this activity, so the Task API detaches it when the
        // activity stops and the callback cannot run against a stopped screen.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            if (isDeveloping) {
                                Toast.makeText(activity, "Fetch Succeeded",
                                        Toast.LENGTH_SHORT).show();
                            }

                            // After config data is successfully fetched, it must be activated
                            // before newly fetched values are returned.
                            mFirebaseRemoteConfig.activateFetched();
                        } else {
                            if (isDeveloping) {
                                Toast.makeText(activity, "Fetch Failed",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Runs after both success and failure, so in developer mode the toast can
                        // show a default or an earlier activated value rather than a newly fetched
                        // one.
                        if (isDeveloping) {
                            int interstitialExperiment = (int) mFirebaseRemoteConfig.getLong(getString(R.string.interstitial_experiment_key));

                            Toast.makeText(activity, "Parameter value: " + interstitialExperiment,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Shows the interstitial only when one has loaded and the selected guard allows it. Otherwise,
     * if the caller asked to finish, the activity finishes at once, so a finish request is
     * honoured with or without an ad. Example: rule 0, isFinishAfterAdd false, totalScore 3 gives
     * an odd total, so nothing happens.
     */
    void showAd(boolean isFinishAfterAdd, int totalScore) {

        if (mInterstitialAd.isLoaded() && showAdGuard(isFinishAfterAdd, totalScore)) {

            // Must be set before show() so onAdClosed sees the value that belongs to this ad.
            finishAfterAddClosed = isFinishAfterAdd;

            mInterstitialAd.show();
        }
        else {
            if (isFinishAfterAdd) {
                try {
                    finish();
                } catch (Exception e){};
            }
        }
    }

    /**
     * Picks the ad rule from the remote experiment value. The long is narrowed to int, and any
     * value outside 0 to 4 falls back to rule 0. For example, 7 uses showAdGuard0.
     */
    boolean showAdGuard(boolean isFinishAfterAdd, int totalScore) {

        int interstitialExperiment = (int) mFirebaseRemoteConfig.getLong(getString(R.string.interstitial_experiment_key));

        switch (interstitialExperiment) {
            case 0: return showAdGuard0(isFinishAfterAdd, totalScore);
            case 1: return showAdGuard1(isFinishAfterAdd, totalScore);
            case 2: return showAdGuard2(isFinishAfterAdd, totalScore);
            case 3: return showAdGuard3(isFinishAfterAdd, totalScore);
            case 4: return showAdGuard4(isFinishAfterAdd, totalScore);
            default: return showAdGuard0(isFinishAfterAdd, totalScore);
        }

    }

    /**
     * The fragment gets the first chance to consume the back press. If it returns false, or
     * throws, the default behaviour runs instead.
     */
    @Override
    public void onBackPressed() {
        
        try {
            if (childFragment == null || !childFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
        catch (Exception e) {
            super.onBackPressed();
        }
    }

    /**
     * Game screen. Its fields hold the view references found in onCreateView and
     * initPrimaryButtons, the per-resume game objects, and the network connection state that is
     * shared with the socket thread.
     */
    public static class PlaceholderFragment extends Fragment implements View.OnClickListener {

        private GameSurfaceView mGLSurfaceView;

        TextView whiteScoreView;
        TextView blackScoreView;

        ImageView redView1;
        ImageView redView2;
        ImageView leftArrowView;
        ImageView rightArrowView;

        Button restartButton;
        Button newButton;
        Button hideShowButton;
        Button quickButton;
        Button tuteButton;
        Button soundButton;
        Button viewButton;
        Button fullInstallButton;

        RelativeLayout buttonLayout;
        RelativeLayout player1Score;
        RelativeLayout player2Score;

        TextView player1Label;
        TextView player2Label;

        /**
         * True only when onResume got through the full setup. onPause reads it to decide whether
         * there is an engine, sound thread and sockets to tear down or only the database to close.
         */
        boolean thingsLoaded;
        /**
         * True while the menu buttons are visible. showButton sets it and hideButtons clears it.
         */
        boolean hideShowStatus;

        /**
         * Created fresh in every full onResume and set to null in onPause.
         */
        GameEngine engine;

        GameRenderer gameRenderer;
        ScoreBoardDbAdapter scoreDbAdapter = null;

        CarromDbAdapter dbAdapter = null;

        GameConfig gameConfig = null;

        /**
         * Only one transport pair is used in a game, chosen by gameConfig.useBluetooth. The other
         * pair stays null.
         */
        ServerSocket serverSocket = null;
        Socket socket = null;

        BluetoothServerSocket btserverSocket = null;
        BluetoothSocket btsocket = null;

        ScaleGestureDetector scaleGestureDetector;
        SoundThread soundThread;

        /**
         * Loop flag for the socket thread and its connect helpers. onPause sets it before closing
         * the sockets, so a blocked accept or read fails, the thread sees the flag and exits
         * instead of reconnecting.
         */
        boolean doneSockets = false;
        
        Thread socketThread = null;

        /**
         * Built by getStreamsFromSocket for each new connection and released by closeSockets.
         */
        ObjectInputStream inputStream = null;
        ObjectOutputStream outputStream = null;

        /**
         * Cleared while the host sends its board dump to a newly joined client, and set again once
         * that send succeeds.
         */
        boolean controllerReadyToGo = true;

        /**
         * Reseeded with the current time on each full resume.
         */
        Random generator;

        /**
         * Added to gameConfig.startingPort on both the listening and the connecting side, so both
         * sides use the same port. For example, starting port 5000 becomes 5002.
         */
        static final int PORT_DIFF = 2;
        AlertDialog myProgressDialog;

        /**
         * One sequence shared by both directions: each message sent or received takes the next
         * number. The host sends its dump as 1, the client accepts it and moves to 1, the client's
         * next send is 2, and the host expects 1+1=2. A message that arrives out of turn fails the
         * check and drops the connection.
         */
        int msgCounter = 0;
        /**
         * True while the results overlay is up. It blocks touch input and the menu toggle, and it
         * makes the fragment consume back presses.
         */
        boolean showResults = false;

        public PlaceholderFragment() {
        }

        /**
         * Inflates the layout and keeps the score and arrow views. The renderer, touch routing and
         * click listeners are attached only when the device supports ES 2.0; otherwise the bare
         * view is returned and onResume shows the graphics error.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_game, container, false);
            mGLSurfaceView = (GameSurfaceView) rootView.findViewById(R.id.gl_surface_view);

            whiteScoreView = (TextView) rootView.findViewById(R.id.player1Whites);
            blackScoreView = (TextView) rootView.findViewById(R.id.player2Blacks);

            redView1 = (ImageView) rootView.findViewById(R.id.image1Red);
            redView2 = (ImageView) rootView.findViewById(R.id.image2Red);
            leftArrowView = (ImageView) rootView.findViewById(R.id.imageLeftArrow);
            rightArrowView = (ImageView) rootView.findViewById(R.id.imageRightArrow);

            player1Label = (TextView)rootView.findViewById(R.id.player1Label);
            player2Label = (TextView)rootView.findViewById(R.id.player2Label);

            ActivityManager activityManager =
                    (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL
            // ES 2.0 or newer.
            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

            if (supportsEs2) {

                mGLSurfaceView.setEGLContextClientVersion(2);

                // Requests 8 bits for each of red, green, blue and alpha, a 16-bit depth buffer,
                // and no stencil buffer.
                mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

                // The translucent surface format matches the 8-bit alpha channel requested above.
                mGLSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

                gameRenderer = new GameRenderer(getActivity());

                mGLSurfaceView.setRenderer(gameRenderer);

                FrameLayout frameLayout = (FrameLayout)rootView.findViewById(R.id.frameLayout);

                // Touches on the frame around the surface go to onFrameTouchEvent, which always
                // reports them as consumed.
                frameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return onFrameTouchEvent(event);
                    }
                });

                rootView.findViewById(R.id.button_hide_show).setOnClickListener(this);
                rootView.findViewById(R.id.button_restart).setOnClickListener(this);
                rootView.findViewById(R.id.button_new).setOnClickListener(this);
                rootView.findViewById(R.id.button_full_install).setOnClickListener(this);
                rootView.findViewById(R.id.button_view).setOnClickListener(this);
                rootView.findViewById(R.id.button_sound).setOnClickListener(this);
                rootView.findViewById(R.id.button_tutorial).setOnClickListener(this);
                rootView.findViewById(R.id.button_quick).setOnClickListener(this);
                rootView.findViewById(R.id.buttonNextGame).setOnClickListener(this);
                rootView.findViewById(R.id.buttonNewBoard).setOnClickListener(this);

                // Register this fragment with the hosting activity
                ((GameActivity)getActivity()).childFragment = this;


            }

            return rootView;
        }

        /**
         * Sends each button to its handler by view id. The new button passes false, so onClickNew
         * finishes the activity directly; buttonNewBoard reaches onClickNew with true and goes
         * through the ad path.
         */
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.button_hide_show:
                    onClickHideShow(v);
                    break;

                case R.id.button_restart:
                    onClickRestart(v);
                    break;

                case R.id.button_new:
                    onClickNew(v, false);
                    break;

                case R.id.button_full_install:
                    onClickFullInstall();
                    break;

                case R.id.button_view:
                    onClickView(v);
                    break;

                case R.id.button_sound:
                    onClickSound(v);
                    break;

                case R.id.button_tutorial:
                    onClickTutorial(v);
                    break;

                case R.id.button_quick:
                    onClickQuick(v);
                    break;

                case R.id.buttonNextGame:
                    onClickNextGame(v);
                    break;

                case R.id.buttonNewBoard:
                    onClickNewBoard(v);
                    break;
            }

        }

        /**
         * Order matters here. The button lookups and the results box need only the view. The
         * database opens before GameConfig loads from it. The ES 2.0 check and the first-run check
         * return early with thingsLoaded false, so onPause then only closes the database. The
         * engine needs the sound thread and config, and startSockets comes last because it reads
         * engine.networkPlayer.
         */
        @Override
        public void onResume() {
            super.onResume();

            showResults = false;

            initPrimaryButtons();

            // Also clears showResults, so touch input is live again after a resume.
            hideResultsBox();

            dbAdapter = new CarromDbAdapter(getActivity());

            dbAdapter.open();

            gameConfig = new GameConfig(dbAdapter);
            gameConfig.loadConfigs();

            ActivityManager activityManager =
                    (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

            if (!supportsEs2) {
                showGraphicsError();
                thingsLoaded = false;
                return;
            }

            // On the first run the flag is cleared in memory and the quick tutorial opens. The
            // saveConfigs call in onPause, which runs as that activity comes to the front, keeps
            // the cleared flag, so the next resume does the full setup.
            if (gameConfig.veryFirstTime) {
                gameConfig.veryFirstTime = false;
                thingsLoaded = false;
                startActivity(new Intent(getActivity(), QuickTuteActivity.class));
                return;
            }

            scoreDbAdapter = new ScoreBoardDbAdapter(getActivity());

            scoreDbAdapter.open();

            hideShowStatus = false;

            thingsLoaded = true;

            mGLSurfaceView.onResume();

            // Keeps the screen awake and hides the status bar while playing. onPause clears only
            // the keep-awake flag.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Pinch gestures from onFrameTouchEvent go to this detector, whose listener forwards
            // them to the engine.
            scaleGestureDetector = new ScaleGestureDetector(getActivity(), new GameScaleGuestureListener(this));

            initPlayerLabels();

            initButtons();

            generator = new Random(System.currentTimeMillis());

            soundThread = new SoundThread(getActivity(), gameConfig);

            controllerReadyToGo = true;

            engine = new GameEngine(this, gameRenderer, getResources().getDisplayMetrics().density, dbAdapter, gameConfig, soundThread);

            engine.start();

            doneSockets = false;

            msgCounter = 0;

            startSockets();
        }

        /**
         * saveConfigs runs even when setup stopped early. On a full teardown, doneSockets is set
         * before closeSockets so the socket thread, woken by the closed streams, exits instead of
         * reconnecting. The engine is stopped only after the sockets are closed, and both database
         * adapters are closed and dropped.
         */
        @Override
        public void onPause() {
            super.onPause();

            gameConfig.saveConfigs();

            if (!thingsLoaded) {
                if (dbAdapter != null) {
                    dbAdapter.close();
                }

                dbAdapter = null;

                return;
            }

            mGLSurfaceView.onPause();

            doneSockets = true;

            soundThread.done = true;

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            closeSockets();

            engine.stop();

            engine = null;

            if (dbAdapter != null) {
                dbAdapter.close();
            }

            dbAdapter = null;

            if (scoreDbAdapter != null) {
                scoreDbAdapter.close();
            }

            scoreDbAdapter = null;
        }

        /**
         * Hides the results overlay and clears showResults. The invalidate calls are wrapped so a
         * failure there cannot abort the caller.
         */
        void hideResultsBox() {
            showResults = false;

            RelativeLayout overlayLayout = (RelativeLayout) getView().findViewById(R.id.overlay_layout);

            overlayLayout.setVisibility(View.INVISIBLE);

            ScrollView resultLayout = (ScrollView) getView().findViewById(R.id.result_layout);

            resultLayout.setVisibility(View.INVISIBLE);

            try {
                overlayLayout.invalidate();
                resultLayout.invalidate();
            }
            catch (Exception e){};
        }

        /**
         * Shows the results overlay, sets showResults so touches and the menu toggle are ignored,
         * and hides the menu buttons.
         */
        void showResultsBox() {

            showResults = true;

            RelativeLayout overlayLayout = (RelativeLayout) getView().findViewById(R.id.overlay_layout);

            overlayLayout.setVisibility(View.VISIBLE);

            ScrollView resultLayout = (ScrollView) getView().findViewById(R.id.result_layout);

            resultLayout.setVisibility(View.VISIBLE);

            hideButtons();

            try {
                overlayLayout.invalidate();
                resultLayout.invalidate();
            }
            catch (Exception e){};
        }

        /**
         * Starts the next game with the players swapped and restarts the engine.
         * playerStatusMessage is computed after the swap: it is 0 when slot 0 is now the network
         * player and 1 otherwise, and it is sent to the peer as "20#0" or "20#1".
         */
        public void onClickNextGame(View view) {

            engine.unsavePieces();

            engine.swapPlayers();

            int playerStatusMessage = (engine.gameConfig.getPlayerType(0) == GameEngine.NETWORK_PLAYER_TYPE) ? 0 : 1;

            engine.gameFragment.initPlayerLabels();

            engine.start();

            System.gc();

            // Skipped when there is no output stream. A failed send closes the sockets, and the
            // socket thread's failed read then starts the reconnect loop.
            if (engine.gameConfig.isPlayingNetwok && engine.gameFragment.outputStream != null) {
                try {
                    engine.gameFragment.sendOutMessage("20#" + playerStatusMessage);

                } catch (Exception e) {
                    engine.gameFragment.closeSockets();
                }
            }

            hideResultsBox();

            // Ads here never end the activity. With rule 0, scores 2 and 2 give a total of 4,
            // which is even, so an ad shows if one has loaded.
            int totalScore = gameConfig.score1 + gameConfig.score2;

            ((GameActivity)getActivity()).showAd(false, totalScore);
        }

        /**
         * Tells the user OpenGL ES 2.0 is unavailable. The close button only dismisses the dialog.
         * The button is styled after show() because getButton has nothing to return before the
         * dialog is shown.
         */
        void showGraphicsError() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Unable to load the graphics in the game. Please retry restartintg the app. We apologize for the inconvenience!");
            builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog myDialog = builder.create();

            myDialog.show();

            Button btnPositive = myDialog.getButton(Dialog.BUTTON_POSITIVE);

            if (btnPositive != null) {
                btnPositive.setBackgroundResource(R.drawable.dialog_button);
            }
        }

        // handle touch events on the surface to control the model
        public boolean onFrameTouchEvent(MotionEvent event) {

            // While the results box is up, every touch is swallowed without reaching the engine.
            if (showResults)
                return true;

            try {
                // With one finger, or any number once aiming is ready, pointer 0 drives the engine
                // as finger 0. getAction() is compared unmasked, so the pointer down and up events
                // of a second finger do not match ACTION_DOWN or ACTION_UP here, while ACTION_MOVE
                // does match. Moves are forwarded only with at most two pointers.
                if (event.getPointerCount() == 1 || gameRenderer.readyToShoot) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        engine.onDown(event.getX(), event.getY());
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        engine.onUp(event.getX(), event.getY(), 0, true);
                    }

                    if (event.getPointerCount() <= 2 && event.getAction() == MotionEvent.ACTION_MOVE) {
                        engine.onMove(event.getX(), event.getY(), 0);
                    }
                }

                // Treated as unlocked when the engine has no config.
                boolean lockOrientation = engine.gameConfig != null && engine.gameConfig.lockOrientation;

                // A second finger is tracked as finger 1 only when aiming is ready, play is not
                // automatic and orientation is not locked. Its down is taken only when pointer
                // index 1 went down, and its up and move use pointer 1's coordinates.
                if (gameRenderer.readyToShoot && event.getPointerCount() == 2 && !engine.automatic && !lockOrientation) {

                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN && event.getActionIndex() == 1) {
                        engine.onDown(event.getX(1), event.getY(1));
                    }

                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {

                        engine.onUp(event.getX(1), event.getY(1), 1, true);
                    }

                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {

                        engine.onMove(event.getX(1), event.getY(1), 1);
                    }
                }

                else if ((!gameRenderer.readyToShoot || engine.automatic) && event.getPointerCount() > 1) {
                    // Several fingers while not ready to shoot, or during automatic play: any drag
                    // by finger 0 is ended with the false flag, and the event goes to the scale
                    // detector as a pinch.
                    engine.onUp(event.getX(), event.getY(), 0, false);

                    scaleGestureDetector.onTouchEvent(event);

                } else if (gameRenderer.readyToShoot && event.getPointerCount() > 2 && !lockOrientation) {

                    // Three or more fingers while ready and unlocked: finger 1's drag is ended and
                    // the gesture becomes a pinch. With exactly two fingers and the orientation
                    // locked, none of these branches runs.
                    engine.onUp(event.getX(), event.getY(), 1, false);

                    scaleGestureDetector.onTouchEvent(event);
                }
            }
            catch (Exception e) {
            };

            // The method always reports the event as consumed. Returning true for ACTION_DOWN is
            // what keeps the later events of the gesture coming to this listener. Engine
            // exceptions are swallowed above.
            return true;
        }

        /**
         * Uses "Player1" or "Player2" when a name is null and cuts longer names to their first 7
         * characters, so "Champion12" shows as "Champio".
         */
        void initPlayerLabels() {
            String player1 = gameConfig.getPlayerName(0);
            if (player1 == null) {
                player1 = "Player1";
            }
            else if (player1.length() > 7) {
                player1 = player1.substring(0, 7);
            }
            player1Label.setText(player1);

            String player2 = gameConfig.getPlayerName(1);
            if (player2 == null) {
                player2 = "Player2";
            }
            else if (player2.length() > 7) {
                player2 = player2.substring(0, 7);
            }
            player2Label.setText(player2);
        }

        /**
         * Looks the buttons and panels up again on each resume. The full-install button is kept
         * invisible, and the menu starts hidden.
         */
        void initPrimaryButtons() {

            fullInstallButton = (Button) getView().findViewById(R.id.button_full_install);
            hideShowButton = (Button) getView().findViewById(R.id.button_hide_show);
            restartButton = (Button) getView().findViewById(R.id.button_restart);
            newButton = (Button) getView().findViewById(R.id.button_new);
            quickButton = (Button) getView().findViewById(R.id.button_quick);
            tuteButton = (Button) getView().findViewById(R.id.button_tutorial);
            soundButton = (Button) getView().findViewById(R.id.button_sound);
            viewButton = (Button) getView().findViewById(R.id.button_view);

            buttonLayout = (RelativeLayout) getView().findViewById(R.id.button_layout);
            player1Score = (RelativeLayout) getView().findViewById(R.id.player1_score);
            player2Score = (RelativeLayout) getView().findViewById(R.id.player2_score);

            fullInstallButton.setVisibility(View.INVISIBLE);

            hideButtons();
        }

        /**
         * Applies the scoreboard and arrow display settings from gameConfig.
         */
        void initButtons() {

            setScoreboardShowHide();
            setArrowShowHide();

        }

        /**
         * Returns true when the back press was handled here. An open menu is closed first.
         * Otherwise, in shooting mode with no automatic play, no pending cancel and no pieces
         * moving, it only leaves shooting mode. Otherwise the press is consumed only while results
         * are shown. Any exception returns false, so the activity takes the press.
         */
        public boolean onBackPressed() {
            try {

                if (hideShowStatus) {
                    hideButtons();
                    return true;
                }

                else if (engine != null && engine.renderer != null && engine.controller != null && engine.renderer.shootingMode && !engine.automatic && !engine.renderer.aboutToCancel && !engine.piecesMoving) {
                    engine.renderer.shootingMode = false;
                    return true;
                }

                return showResults;
            }
            catch (Exception e) {
            };

            return false;
        }

        /**
         * Hides the six menu buttons, sets the toggle to its show text and clears hideShowStatus.
         * The hide/show and full-install buttons are left untouched.
         */
        void hideButtons() {

            restartButton.setVisibility(View.INVISIBLE);
            newButton.setVisibility(View.INVISIBLE);
            quickButton.setVisibility(View.INVISIBLE);
            tuteButton.setVisibility(View.INVISIBLE);
            soundButton.setVisibility(View.INVISIBLE);
            viewButton.setVisibility(View.INVISIBLE);

            try {
                hideShowButton.setText(getResources().getString(R.string.show_text));
            }
            catch (Exception e) {
            }

            hideShowStatus = false;
        }

        /**
         * Mirror of hideButtons: shows the six menu buttons, sets the toggle to its hide text and
         * sets hideShowStatus.
         */
        void showButton() {

            restartButton.setVisibility(View.VISIBLE);
            newButton.setVisibility(View.VISIBLE);
            quickButton.setVisibility(View.VISIBLE);
            tuteButton.setVisibility(View.VISIBLE);
            soundButton.setVisibility(View.VISIBLE);
            viewButton.setVisibility(View.VISIBLE);

            try {
                hideShowButton.setText(getResources().getString(R.string.hide_text));
            }
            catch (Exception e) {
            }

            hideShowStatus = true;
        }


        /**
         * Opens the store listing for this package.
         */
        public void onClickFullInstall() {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.renvoro.carrom3dfree")));
        }

        /**
         * Ignored while results are shown. Otherwise it switches the menu according to
         * hideShowStatus.
         */
        public void onClickHideShow(View view) {

            if (showResults)
                return;

            if (hideShowStatus) {
                hideButtons();
            }
            else {
                showButton();
            }
        }

        /**
         * Refused in network games with a toast. Otherwise the menu is closed, the engine is
         * stopped without saving and started again. Errors are swallowed, which leaves the current
         * state as it was.
         */
        public void onClickRestart(View view) {
            try {
                if (gameConfig.isPlayingNetwok) {
                    showToast("You can not restart a network game.");
                    return;
                }

                hideButtons();

                engine.unsaveStop();

                engine.start();

                System.gc();
            }
            catch (Exception e) {
            };
        }

        /**
         * Discards the saved pieces, sets gameId to -1 and, in a network game, sends "30#NULL" to
         * the peer; errors in these steps are swallowed so the exit below still runs. The activity
         * then ends: through showAd(true, ...) when openNewBoard is set, which finishes either
         * after the ad or at once, or by finishing directly.
         */
        public void onClickNew(View view, boolean openNewBoard) {

            try {

                engine.unsavePieces();

                gameConfig.gameId = -1;

                if (engine.gameConfig.isPlayingNetwok && engine.gameFragment.outputStream != null) {
                    try {
                        engine.gameFragment.sendOutMessage("30#NULL");

                    } catch (Exception e) {
                        engine.gameFragment.closeSockets();
                    }
                }
            }
            catch (Exception e) {
            };

            if (openNewBoard) {
                // For example, scores 1 and 2 give a total of 3. Under rule 0 the finish flag
                // alone allows the ad, so it shows if loaded.
                int totalScore = gameConfig.score1 + gameConfig.score2;

                ((GameActivity)getActivity()).showAd(true, totalScore);
            }
            else {
                try {
                    getActivity().finish();
                } catch (Exception e) {
                };
            }

        }

        /**
         * hideScoreboard 1 hides both panels. 2 makes them 38 dp tall with the name labels hidden.
         * Any other value makes them 70 dp tall with names shown. With density 1.5, 38 dp gives 57
         * px and 70 dp gives 105 px, and the int cast drops any fraction. requestLayout applies
         * the changed heights.
         */
        void setScoreboardShowHide() {

            try {
                if (gameConfig.hideScoreboard == 1) {
                    player1Score.setVisibility(View.INVISIBLE);
                    player2Score.setVisibility(View.INVISIBLE);
                } else if (gameConfig.hideScoreboard == 2) {
                    int points = (int) (38 * getResources().getDisplayMetrics().density);

                    player1Score.getLayoutParams().height = points;
                    player2Score.getLayoutParams().height = points;

                    player1Score.setVisibility(View.VISIBLE);
                    player2Score.setVisibility(View.VISIBLE);

                    TextView whiteLabel = (TextView) getView().findViewById(R.id.player1Label);
                    TextView blackLabel = (TextView) getView().findViewById(R.id.player2Label);

                    whiteLabel.setVisibility(View.INVISIBLE);
                    blackLabel.setVisibility(View.INVISIBLE);

                    player1Score.requestLayout();
                    player2Score.requestLayout();

                    whiteLabel.invalidate();
                    blackLabel.invalidate();

                } else {
                    int points = (int) (70 * getResources().getDisplayMetrics().density);

                    player1Score.getLayoutParams().height = points;
                    player2Score.getLayoutParams().height = points;

                    player1Score.setVisibility(View.VISIBLE);
                    player2Score.setVisibility(View.VISIBLE);

                    TextView whiteLabel = (TextView) getView().findViewById(R.id.player1Label);
                    TextView blackLabel = (TextView) getView().findViewById(R.id.player2Label);

                    whiteLabel.setVisibility(View.VISIBLE);
                    blackLabel.setVisibility(View.VISIBLE);

                    player1Score.requestLayout();
                    player2Score.requestLayout();

                    whiteLabel.invalidate();
                    blackLabel.invalidate();
                }
            }
            catch (Exception e) {};
        }

        /**
         * Copies the hide-arrow setting to the renderer, and does nothing while the engine or its
         * renderer is null.
         */
        void setArrowShowHide() {

            if (engine != null && engine.renderer != null) {
                engine.renderer.showArrows = !gameConfig.hideArrow;
            }
        }

        /**
         * Opens the sound settings dialog with the shared config and closes the menu.
         */
        public void onClickSound(View view) {
            SoundSettings settings = new SoundSettings(getActivity(), gameConfig);

            settings.show();

            hideButtons();
        }

        /**
         * Opens the view settings dialog, which also gets the engine and this fragment, and closes
         * the menu.
         */
        public void onClickView(View view) {

            ViewSettings viewSettings = new ViewSettings(getActivity(), gameConfig, engine, this);

            viewSettings.show();

            hideButtons();
        }

        public void onClickTutorial(View view) {
            startActivity(new Intent(getActivity(), TuteActivity.class));
        }

        public void onClickQuick(View view) {
            startActivity(new Intent(getActivity(), QuickTuteActivity.class));
        }

        /**
         * Must run on the UI thread; updateScorePanelIndirect posts it there for other threads. A
         * positive due count is shown struck through in place of the pocketed count: dueWhites 2
         * shows a struck-through "2". redPotState 3 shows the first red icon, 13 the second, and
         * any other value shows neither. currentPlayer 1 shows the right arrow and swaps which
         * panel gets its highlighted background.
         */
        void updateScorePanel() {

            if (engine.dueWhites > 0) {
                whiteScoreView.setText("" + engine.dueWhites);
                whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else {
                whiteScoreView.setText("" + engine.pocketedWhites);
                whiteScoreView.setPaintFlags(whiteScoreView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            if (engine.dueBlacks > 0) {
                blackScoreView.setText("" + engine.dueBlacks);
                blackScoreView.setPaintFlags(blackScoreView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                blackScoreView.setText("" + engine.pocketedBlacks);
                blackScoreView.setPaintFlags(blackScoreView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            if (engine.redPotState == 3) {
                redView1.setVisibility(View.VISIBLE);
                redView2.setVisibility(View.INVISIBLE);
            }
            else if (engine.redPotState == 13){
                redView1.setVisibility(View.INVISIBLE);
                redView2.setVisibility(View.VISIBLE);
            }
            else {
                redView1.setVisibility(View.INVISIBLE);
                redView2.setVisibility(View.INVISIBLE);
            }

            if (engine.currentPlayer == 1) {
                leftArrowView.setVisibility(View.INVISIBLE);
                rightArrowView.setVisibility(View.VISIBLE);

                player1Score.setBackgroundResource(R.drawable.white_scores);
                player2Score.setBackgroundResource(R.drawable.hblack_scores);
            }
            else {
                leftArrowView.setVisibility(View.VISIBLE);
                rightArrowView.setVisibility(View.INVISIBLE);

                player1Score.setBackgroundResource(R.drawable.hwhite_scores);
                player2Score.setBackgroundResource(R.drawable.black_scores);
            }
        }

        /**
         * Does nothing outside network games or without an engine network player. It clears the
         * old socket references and the stop flag, then starts the server loop on the host or the
         * client loop otherwise, each on its own thread.
         */
        void startSockets() {

            if (!gameConfig.isPlayingNetwok)
                return;

            if (engine.networkPlayer == null)
                return;

            serverSocket = null;
            socket = null;

            btserverSocket = null;
            btsocket = null;

            doneSockets = false;

            if (gameConfig.isNetwokHost) {
                startServerLoop();
            }
            else {
                startClientLoop();
            }
        }

        /**
         * Waits between 100 and 1099 ms, since nextInt(1000) returns 0 to 999. The random spread
         * staggers retries. An interrupt only ends the wait early.
         */
        void sleepRandomeTime() {
            long sleepTime = generator.nextInt(1000) + 100;

            try {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e) {
            }
        }

        /**
         * Safe to call from the socket thread because the toast is posted to the UI thread. The
         * activity is captured before posting.
         */
        void showToast(final String msg) {

            final Activity activity = getActivity();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e) {};
                }
            });
        }

        void showToastLong(final String msg) {

            final Activity activity = getActivity();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    }
                    catch(Exception e) {};
                }
            });
        }

        /**
         * Loops until a client is accepted or doneSockets is set. A bind failure shows a toast,
         * closes everything, waits and retries. The listener is closed right after an accept, so
         * each pass serves one client. If the loop ends on the stop flag, socket can stay null and
         * getStreamsFromSocket reports failure.
         */
        void getServerSocket() {

            serverSocket = null;
            socket = null;

            while (!doneSockets){

                try {
                    serverSocket = new ServerSocket(gameConfig.startingPort + PORT_DIFF);
                }
                catch (Exception e) {

                    showToast("Failed in establishing the connection.");

                    closeSockets();

                    sleepRandomeTime();

                    continue;
                }

                try {
                    socket = serverSocket.accept();
                    serverSocket.close();
                    break;
                }
                catch (IOException e) {

                    closeSockets();

                    sleepRandomeTime();

                    continue;
                }
            }
        }

        /**
         * Bluetooth version of getServerSocket using an RFCOMM listener. When the adapter is
         * missing or off it toasts and returns with btsocket null. The server loop then fails on
         * the streams, waits and calls again, so the toast repeats until Bluetooth is on or the
         * loop stops.
         */
        void getBTServerSocket() {

            btserverSocket = null;
            btsocket = null;

            while (!doneSockets){

                try {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if ( mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() ) {
                        showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
                        return;
                    }

                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        btserverSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(BluetoothUtils.APP_NAME,
                                UUID.fromString(BluetoothUtils.UUID_STR));
                    }
                }
                catch (Exception e) {

                    showToast("Failed in establishing the connection.");

                    closeSockets();

                    sleepRandomeTime();

                    continue;
                }

                try {
                    btsocket = btserverSocket.accept();
                    btserverSocket.close();
                    break;
                }
                catch (IOException e) {
                    closeSockets();

                    sleepRandomeTime();

                    continue;
                }
            }
        }

        /**
         * Retries the TCP connect, with a random pause after each failure and no message, until it
         * connects or doneSockets is set. The waiting dialog stays up throughout.
         */
        void getClientSocket() {

            socket = null;

            showProgressDialog();

            while (!doneSockets){

                try {
                    socket = new Socket(gameConfig.remoteIp, gameConfig.startingPort + PORT_DIFF);
                }
                catch (Exception e){

                    sleepRandomeTime();

                    continue;
                }

                break;
            }


            hideProgressDialog();
        }

        /**
         * Connects to the bonded device whose address equals gameConfig.remoteIp, so for Bluetooth
         * that field holds a device address. The early returns skip hideProgressDialog, so the
         * waiting dialog stays while the client loop fails on the missing socket and calls again.
         */
        void getBTClientSocket() {

            btsocket = null;

            showProgressDialog();

            while (!doneSockets){

                try {

                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if ( mBluetoothAdapter == null ) {
                        return;
                    }

                    if (!mBluetoothAdapter.isEnabled()) {
                        showToast("Make sure bluetooth is turned on while playing in bluetooth network.");
                        return;
                    }

                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                    BluetoothDevice mmDevice = null;

                    if (pairedDevices.size() > 0) {
                        for(BluetoothDevice device : pairedDevices) {
                            if (device.getAddress().equals(gameConfig.remoteIp))
                            {
                                mmDevice = device;
                                break;
                            }
                        }
                    }

                    if (mmDevice == null) {
                        showToast("The remote bluetooth device is no longer paired to your device.");
                        return;
                    }

                    try {
                        btsocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(BluetoothUtils.UUID_STR));
                    } catch (Exception e) {
                        try {
                            // When the service-record socket cannot be created, the
                            // createRfcommSocket(int) method is looked up by reflection and called
                            // for channel 1.
                            btsocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class }).invoke(mmDevice, 1);
                        } catch (Exception e2) {
                            sleepRandomeTime();

                            continue;
                        }
                    }

                    // Discovery is cancelled before connecting because an ongoing discovery slows
                    // Bluetooth connections.
                    mBluetoothAdapter.cancelDiscovery();

                    try {
                        btsocket.connect();
                    } catch (IOException connectException) {
                        try {
                            btsocket.close();
                        } catch (IOException closeException) {
                        }

                        closeSockets();

                        sleepRandomeTime();

                        continue;
                    }
                }
                catch (Exception e) {

                    sleepRandomeTime();

                    continue;
                }

                break;
            }

            hideProgressDialog();
        }

        /**
         * Returns true on failure, meaning no socket or an I/O error. The output stream is created
         * and flushed before the input stream because the ObjectInputStream constructor blocks
         * until it reads the peer's stream header; if both sides built their input stream first,
         * each would wait for the other.
         */
        boolean getStreamsFromSocket() {

            if (gameConfig.useBluetooth) {
                if (btsocket == null)
                    return true;

                try {
                    outputStream = new ObjectOutputStream(btsocket.getOutputStream());

                    outputStream.flush();

                    inputStream = openMessageInputStream(btsocket.getInputStream());

                } catch (IOException e) {
                    return true;
                }
            }
            else {

                if (socket == null)
                    return true;

                try {
                    outputStream = new ObjectOutputStream(socket.getOutputStream());

                    outputStream.flush();

                    inputStream = openMessageInputStream(socket.getInputStream());

                } catch (IOException e) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Incoming streams may only decode strings. Any other class descriptor, and any proxy,
         * raises InvalidClassException. The read loops catch that like any other read error, close
         * the connection and reconnect. Strings written with writeObject carry no class
         * descriptor, so in practice only a descriptor naming String itself gets past
         * resolveClass.
         */
        private static ObjectInputStream openMessageInputStream(InputStream in) throws IOException {
            return new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!String.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in message stream");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Unexpected proxy class in message stream");
                }
            };
        }

        /**
         * Host thread. Each pass accepts one client, checks its token, waits until the board is at
         * rest, sends the board dump as message 1, and then reads messages until an error. Any
         * failure closes the sockets, waits, and starts again with a new accept. Anything escaping
         * the inner handlers ends the thread silently.
         */
        void startServerLoop() {

            socketThread = new Thread() {
                @Override
                public void run() {

                    try {
                        while (!doneSockets) {

                            showProgressDialog();

                            if (gameConfig.useBluetooth) {
                                getBTServerSocket();
                            } else {
                                getServerSocket();
                            }

                            if (getStreamsFromSocket()) {
                                closeSockets();

                                sleepRandomeTime();

                                continue;
                            }

                            try {
                                // The first object from a new client must be exactly
                                // "token|<networkToken>": the literal "token", and after the first
                                // '|' this game's token (which holds a '|' itself). Anything else
                                // drops the client and waits for a new connection.
                                String token = (String) inputStream.readObject();

                                String[] tokens = token.split("\\|", 2);

                                if (tokens.length != 2 || !"token".equals(tokens[0]) || !tokens[1].equals(gameConfig.networkToken)) {
                                    closeSockets();

                                    sleepRandomeTime();

                                    continue;
                                }
                            } catch (Exception e) {
                                closeSockets();

                                sleepRandomeTime();

                                continue;
                            }

                            // The queue is cleared before the wait and again right before the dump
                            // goes out.
                            engine.networkPlayer.resetQueue();

                            // Polls every 100 to 1099 ms while a shot is in progress or pieces are
                            // moving, so the dump describes a board at rest.
                            while (engine.shootingProgress || (engine.controller != null && engine.piecesMoving)) {
                                sleepRandomeTime();
                            }

                            msgCounter = 0;

                            engine.networkPlayer.resetQueue();

                            controllerReadyToGo = false;

                            // Sent through sendOutMessage with the counter just reset to 0, so it
                            // goes out as "1|<dump>".
                            String fenString = engine.remoteDump();

                            try {
                                sendOutMessage(fenString);

                            } catch (Exception e) {

                                closeSockets();

                                sleepRandomeTime();

                                continue;
                            }

                            controllerReadyToGo = true;

                            hideProgressDialog();

                            // Pings written by the client as bare "ignore" are skipped without
                            // touching the counter. Any other message goes through the sequence
                            // check, and a failure closes the sockets and breaks back to waiting
                            // for a new client.
                            while (!doneSockets) {
                                try {
                                    String controllerMessage = (String) inputStream.readObject();

                                    if ("ignore".equals(controllerMessage))
                                        continue;

                                    recieveInMessage(controllerMessage);

                                } catch (Exception e) {
                                    closeSockets();
                                    sleepRandomeTime();
                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e){};
                }
            };

            socketThread.start();
        }

        /**
         * Holds the fragment's monitor, which it shares with closeSockets, recieveInMessage and
         * the ping, so writes never interleave. The counter is raised before writing: with
         * msgCounter 4, "20#1" goes out as "5|20#1". A null stream or a write error reaches the
         * caller, whose handler closes the sockets.
         */
        public synchronized void sendOutMessage(String message) throws Exception {
            try {
                msgCounter++;

                String newFenString = msgCounter + "|" + message;

                outputStream.writeObject(newFenString);

                outputStream.flush();
            }
            catch(Exception e) {

                throw e;
            }
        }

        /**
         * Splits on every '|' and passes tokens[1] to the network player only when its number is
         * msgCounter+1. For example, with msgCounter 1, "2|x" is processed and the counter becomes
         * 2, while "3|x" throws. An id of 0 first clears the network player's queue. A missing or
         * unparseable number also throws, and the caller drops the connection.
         */
        public synchronized void recieveInMessage(String message) throws Exception {
            try {
                String[] tokens = message.split("\\|");

                int inMessageId = Integer.parseInt(tokens[0]);

                if (inMessageId == 0) {
                    engine.networkPlayer.resetQueue();
                }

                if (inMessageId == msgCounter + 1) {

                    engine.networkPlayer.processInput(tokens[1]);

                    msgCounter++;

                } else {
                    throw new RuntimeException();
                }
            }
            catch(Exception e) {

                throw e;
            }
        }

        /**
         * Client thread. Each pass connects, builds the streams, sends the token, resets the
         * counter and the queue, then reads messages until an error closes the sockets and the
         * pass repeats. It ends when doneSockets is set or an exception escapes the pass.
         */
        void startClientLoop() {

            socketThread = new Thread() {

                @Override
                public void run() {
                    try {
                        while (!doneSockets) {

                            if (gameConfig.useBluetooth) {
                                getBTClientSocket();
                            } else {
                                getClientSocket();
                            }

                            if (getStreamsFromSocket()) {
                                closeSockets();

                                sleepRandomeTime();

                                continue;
                            }

                            // Written without a counter, so it does not use a sequence number on
                            // either side. The host's dump then arrives as message 1 against a
                            // counter of 0.
                            outputStream.writeObject("token|" + gameConfig.networkToken);

                            msgCounter = 0;

                            engine.networkPlayer.resetQueue();

                            while (!doneSockets) {
                                try {

                                    String controllerMessage = (String) inputStream.readObject();

                                    recieveInMessage(controllerMessage);

                                } catch (Exception e) {
                                    closeSockets();

                                    sleepRandomeTime();

                                    break;
                                }
                            }
                        }
                    }
                    catch (Exception e){};
                }
            };

            socketThread.start();
        }

        /**
         * Clients only: the first check amounts to returning for non-network games or for the
         * host. With no stream the sockets are closed, so the client read loop fails and
         * reconnects.
         */
        public void pingServer() {

            if ( !gameConfig.isPlayingNetwok || (gameConfig.isPlayingNetwok && gameConfig.isNetwokHost)) {
                return;
            }

            ObjectOutputStream oos = engine.gameFragment.outputStream;

            if (oos == null) {
                engine.gameFragment.closeSockets();
            }

            if (oos != null) {
                try {
                    // Written bare, without a counter, as the host's read loop skips it.
                    synchronized (engine.gameFragment) {
                        oos.writeObject("ignore");
                        oos.flush();
                    }

                } catch (Exception e2) {
                    engine.gameFragment.closeSockets();
                }
            }

        }

        /**
         * Only the transport selected by useBluetooth is closed, its listener included, so a thread
         * waiting in accept lets go of the port. Each other field is nulled only when its close
         * succeeds, and it is synchronized with sendOutMessage so a write never races a close.
         */
        synchronized void closeSockets() {

            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                    outputStream = null;
                } catch (IOException e) {
                }
            }

            if (gameConfig.useBluetooth) {

                if (btsocket != null) {
                    try {
                        btsocket.close();
                        btsocket = null;
                    } catch (IOException e) {
                    }
                }
                if (btserverSocket != null) {
                    try {
                        btserverSocket.close();
                    } catch (IOException e) {
                    }
                }
            }
            else {
                if (socket != null) {
                    try {
                        socket.close();
                        socket = null;
                    } catch (IOException e) {
                    }
                }
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Posted to the UI thread because the socket loops call it. Any earlier dialog is
         * dismissed first, so repeated calls leave a single dialog. Cancel discards the saved
         * pieces and finishes the activity, and the onPause that follows stops the socket thread.
         */
        public void showProgressDialog() {

            final Activity activity = getActivity();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        if (myProgressDialog != null) {
                            try {
                                myProgressDialog.dismiss();
                            }
                            catch(Exception e){}
                        }

                        String progressMessage = gameConfig.isNetwokHost ? "Waiting for network player to connect..." : "Connecting to the network game host...";

                        AlertDialog.Builder builder = new AlertDialog.Builder(engine.gameFragment.getActivity());

                        LayoutInflater inflater = activity.getLayoutInflater();

                        View dialogLayout = inflater.inflate(R.layout.dialog_waiting, null);

                        builder.setView(dialogLayout);

                        TextView messageView = (TextView) dialogLayout.findViewById(R.id.wating_message);

                        messageView.setText(progressMessage);

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                engine.unsavePieces();

                                engine.gameFragment.getActivity().finish();
                            }
                        });

                        myProgressDialog = builder.create();

                        myProgressDialog.show();

                        Button btnPositive = myProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                        if (btnPositive != null) {
                            btnPositive.setBackgroundResource(R.drawable.dialog_button);
                        }

                        Button btnNegative = myProgressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                        if (btnNegative != null) {
                            btnNegative.setBackgroundResource(R.drawable.dialog_button);
                        }
                    }
                    catch(Exception e) {
                    };
                }
            });
        }

        /**
         * Dismisses and forgets the dialog on the UI thread. It does nothing when no dialog is
         * open.
         */
        public void hideProgressDialog() {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (myProgressDialog != null) {
                            myProgressDialog.dismiss();
                            myProgressDialog = null;
                        }
                    }
                    catch(Exception e) {
                    };
                }
            });
        }

        /**
         * Same as the new-game path but with openNewBoard true, so leaving the game goes through
         * showAd.
         */
        public void onClickNewBoard(View view) {

            engine.gameFragment.onClickNew(view, true);
        }

        /**
         * Posted to the UI thread. Its single button discards the saved pieces, sets gameId to -1
         * and finishes the activity; each step is wrapped separately so the finish still runs if
         * the first step fails.
         */
        void showNetworkClosedDialog() {

            final PlaceholderFragment gameFragment = this;

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(gameFragment.getActivity());
                        builder.setMessage("The network player has left the board...");
                        builder.setPositiveButton(R.string.new_board, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    gameFragment.engine.unsavePieces();
                                    gameConfig.gameId = -1;
                                } catch (Exception e) {
                                }
                                ;

                                try {
                                    gameFragment.getActivity().finish();
                                } catch (Exception e) {
                                }
                                ;

                            }
                        });

                        AlertDialog myDialog = builder.create();

                        myDialog.show();

                        Button btnPositive = myDialog.getButton(Dialog.BUTTON_POSITIVE);

                        if (btnPositive != null) {
                            btnPositive.setBackgroundResource(R.drawable.dialog_button);
                        }
                    }
                    catch(Exception e) {
                    };
                }
            });

        }

        /**
         * Lets non-UI threads refresh the score panel by posting updateScorePanel to the UI thread
         * and swallowing any error from it.
         */
        void updateScorePanelIndirect() {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        updateScorePanel();
                    }
                    catch(Exception e) {
                    };
                }
            });
        }

    }

    /**
     * Forwards pinch gestures to the fragment's current engine. The scale factor given to onScale
     * is relative to the previous scale event, not to the start of the pinch. Returning true lets
     * the detector go on with the gesture.
     */
    static class GameScaleGuestureListener  extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        PlaceholderFragment gameFragment;

        public GameScaleGuestureListener(PlaceholderFragment gameFragment) {
            this.gameFragment = gameFragment;
        }

        public boolean onScale(ScaleGestureDetector detector) {

            gameFragment.engine.onScale(detector.getScaleFactor());

            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {

            gameFragment.engine.startScale();

            return true;

        }

        public void onScaleEnd(ScaleGestureDetector detector) {

            gameFragment.engine.stopScale();
        }
    }

    /**
     * Rule 3: a request to finish always allows an ad; otherwise only positive multiples of 3 do.
     * Totals 3 and 6 show an ad, while 4 and 0 do not.
     */
    boolean showAdGuard3(boolean isFinishAfterAdd, int totalScore) {

        if (isFinishAfterAdd) {
            return true;
        }

        return totalScore > 0 && totalScore % 3 == 0;
    }

    /**
     * Rule 4 ignores the finish flag and allows an ad only on positive even totals. With an odd
     * total, a finish request makes showAd finish at once without an ad.
     */
    boolean showAdGuard4(boolean isFinishAfterAdd, int totalScore) {

        return totalScore > 0 && totalScore % 2 == 0;
    }

    /**
     * Rule 2 allows an ad on every call, so an ad shows whenever one has loaded.
     */
    boolean showAdGuard2(boolean isFinishAfterAdd, int totalScore) {

        return true;
    }

    /**
     * Rule 1 never allows an ad, so showAd only finishes the activity when asked.
     */
    boolean showAdGuard1(boolean isFinishAfterAdd, int totalScore) {

        return false;
    }

    /**
     * Rule 0, also used for unknown values: a request to finish always allows an ad; otherwise
     * only positive even totals do. A total of 2 allows one, and 0 or 5 does not.
     */
    boolean showAdGuard0(boolean isFinishAfterAdd, int totalScore) {

        if (isFinishAfterAdd) {
            return true;
        }

        return totalScore > 0 && totalScore % 2 == 0;

    }
}
