/*
 * Runs the tutorial scenes. `step` picks one of four board setups: `prepare()` resets the pieces,
 * moves piece 0 to a fixed x position and rests the finger beside it. `play()` then clears the
 * renderer's aiming flags and launches a tutor, and usually a controller, that are started with
 * `start()` and awaited with `join()`. The renderer is shared with the fragment, so every change
 * made here is visible to drawing at once. `stop()` is the only method here that ends and joins
 * those workers, and `play()` replaces the fields without ending earlier ones.
 */
package com.renvoro.carrom3dfree;

public class TuteEngine{
    TuteActivity.PlaceholderFragment fragment;
    GameEngine gameEngine;
    Tutor tutor;
    TuteRenderer renderer;
    GameController controller;
    /**
     * Selects the scene for `prepare()` and `play()`; values 0, 1 and 2 are tested one by one and
     * any other value falls through to the fourth setup.
     */
    int step=0;

    static final float FINGER_TOUCH_HEIGHT=0.05f;
    static final float FINGER_REST_HEIGHT=0.2f;
    static final float FINGER_TOUCH_DIST=-0.14f;
    /**
     * Horizontal offsets of the finger from a piece; `resetFinger` uses the rest distance, so for
     * a piece at x 0.362 the finger sits at 0.062.
     */
    static final float FINGER_REST_DIST=-0.3f;

    /**
     * Total eye displacement of one camera move, spread over 15 steps of 2.0/15 ≈ 0.133 each.
     */
    float CAMERA_DIST=2.0f;

    TuteEngine(TuteActivity.PlaceholderFragment f,SoundThread st){
        fragment=f;
        renderer=f.renderer;
        // Builds a private `GameEngine` that draws through the fragment's renderer and is handed
        // the given sound thread.
        gameEngine=new GameEngine(null,renderer,0,null,null,st);
        step=0;

    }

    void start(){
        // The engine is initialised before `prepare()` resets pieces, and pieces are placed before
        // `play()` starts any worker that reads them.
        gameEngine.initBeforeLoad(true);
        gameEngine.automatic=true;
        renderer.updateEye(0,0,0,0);
        gameEngine.notPlayed=false;
        prepare();
        play();

    }

    void prepare(){
        if(step==0)
            prepareStep1();
        else if(step==1)
            prepareStep2();
        else if(step==2)
            prepareStep3();
        else
            prepareStep4();
    }

    void play(){
        // Aiming flags are cleared first so a scene never opens with an arrow, a pending cancel or
        // a second finger left over from the previous one.
        renderer.shootingMode=false;
        renderer.readyToShoot=false;
        gameEngine.diskMoving=true;
        renderer.aboutToCancel=false;
        renderer.arrowReady=false;
        renderer.finger2=false;
        if(step==0)
            playStep3();
        else if(step==1)
            playStep2();
        else if(step==2)
            playStep3();
        else
            playStep4();

    }
    void prepareStep1(){
        gameEngine.resetPieces();
        renderer.xposPieces[0]=0.2715f;
        resetFinger(renderer.xposPieces[0]);
    }
    void playStep1(){
        controller=null;
        tutor=new Tutor(this);
        tutor.start();
    }
    void prepareStep2(){
        gameEngine.resetPieces();
        renderer.xposPieces[0]=0.362f;
        resetFinger(renderer.xposPieces[0]);
    }
    void playStep2(){
        controller=new GameController(gameEngine);
        gameEngine.controller=controller;
        controller.start();
        tutor=new Tutor(this);
        tutor.start();
    }
    void prepareStep3(){
        gameEngine.resetPieces();
        renderer.xposPieces[0]=0.362f;
        resetFinger(renderer.xposPieces[0]);
    }
    void playStep3(){
        controller=new GameController(gameEngine);
        gameEngine.controller=controller;
        controller.start();
        tutor=new Tutor(this);
        tutor.start();
    }
    void prepareStep4(){
        gameEngine.resetPieces();
        renderer.xposPieces[0]=-0.362f;
        resetFinger(renderer.xposPieces[0]);
    }
    void playStep4(){
        controller=new GameController(gameEngine);
        gameEngine.controller=controller;
        controller.start();
        tutor=new Tutor(this);
        tutor.start();
    }


    /**
     * Ends the tutor before the controller, each by `done()` then `join()` so the call returns
     * only after the worker finishes; exceptions from an interrupted join are ignored.
     */
    void stop(){
        if(tutor!=null){
            tutor.done();
            try{tutor.join();}catch (Exception e) {}
        }tutor=null;

        // Read from the engine rather than the field, so a controller that other code attached to
        // `gameEngine` is stopped too.
        controller=gameEngine.controller;
        if(controller!=null){
            controller.done();
            try{controller.join();}catch (Exception e) {}
        }
        controller=null;
        gameEngine.controller=null;
    }

    void positionFinger(float xpos,float ypos,float height){
        renderer.fingerX=xpos;
        renderer.fingerY=ypos;
        // Height is raised by 0.11, so the touch height 0.05 gives `fingerZ` = 0.16.
        renderer.fingerZ=height+0.11f;
    }

    /**
     * Raises `eyedisp` by 2.0/15 fifteen times with a 20 ms pause each, about 300 ms, reaching
     * 2.0. It then sets it to -2.0+2.0/15 ≈ -1.867, the value `resetCameraForward` starts from.
     */
    public void moveCameraForward(){
        renderer.eyedisp=0f;
        for(int i=0;i<15;i++){
            renderer.eyedisp+=CAMERA_DIST/15.0f;
            renderer.updateEye(0,0,0,0);
            sleepMe(1);
        }
        renderer.eyedisp=-CAMERA_DIST+CAMERA_DIST/15.0f;
        renderer.updateEye(0,0,0,0);
    }

    /**
     * Fourteen steps of 2.0/15 take `eyedisp` from about -1.867 to about 0; the final assignment
     * makes it exactly 0 despite float rounding.
     */
    public void resetCameraForward(){
        renderer.eyedisp=-CAMERA_DIST+CAMERA_DIST/15.0f;
        for(int i=0;i<14;i++){
            renderer.eyedisp+=CAMERA_DIST/15.0f;
            renderer.updateEye(0,0,0,0);
            sleepMe(1);
        }
        renderer.eyedisp=0f;
        renderer.updateEye(0,0,0,0);
    }

    /**
     * Mirror of `moveCameraForward`: falls to -2.0 in 15 steps, then is set to about 1.867, where
     * `resetCameraBackward` begins and steps back down to 0.
     */
    public void moveCameraBackward(){
        renderer.eyedisp=0f;
        for(int i=0;i<15;i++){
            renderer.eyedisp-=CAMERA_DIST/15.0f;
            renderer.updateEye(0,0,0,0);
            sleepMe(1);
        }
        renderer.eyedisp=CAMERA_DIST-CAMERA_DIST/15.0f;
        renderer.updateEye(0,0,0,0);
    }

    public void resetCameraBackward(){
        renderer.eyedisp=CAMERA_DIST-CAMERA_DIST/15.0f;
        for(int i=0;i<14;i++){
            renderer.eyedisp-=CAMERA_DIST/15.0f;
            renderer.updateEye(0,0,0,0);
            sleepMe(1);
        }
        renderer.eyedisp=0f;
        renderer.updateEye(0,0,0,0);
    }
    void resetFinger(float pos){
        // Puts the finger 0.3 to the left of `pos`, at y -0.919 and at touch height.
        positionFinger(pos+FINGER_REST_DIST,-0.919f,FINGER_TOUCH_HEIGHT);
    }
    void sleepMe(int times){
        try{
            // Each unit is 20 ms; an interrupt ends the pause early and is ignored.
            Thread.sleep(times*20);
        }catch ( Exception e) {}

    }
}
