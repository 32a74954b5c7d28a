/*
 * Renders a 3D carrom table scene with OpenGL ES 2.0 as a GLSurfaceView renderer. onSurfaceCreated
 * builds a textured program and a per-vertex color program and loads the textures,
 * onSurfaceChanged sets a perspective frustum, and updateEye rebuilds the view matrix from
 * accumulated camera values. Each onDrawFrame draws the room, table, board and pieces with the
 * textured program, then switches to the color program for additive overlays: ghost pieces along a
 * shot, arrows and arcs. The package-visible fields for piece positions, flags, arrows, cross and
 * arcs are read every frame but written by no method here. Every draw helper multiplies whatever
 * mModelMatrix holds by the view and projection, so the caller must set mModelMatrix first.
 */
package com.renvoro.carrom3dfree;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Working model matrix shared by every draw helper: callers reset it and build one object's
     * transform into it, so its contents only hold until the next object is set up.
     */
    float[] mModelMatrix = new float[16];
    float[] mViewMatrix = new float[16];
    /**
     * updateEye builds the new view here and then swaps the two array references, so mViewMatrix
     * is replaced by a fully written matrix instead of being edited step by step.
     */
    private float[] mTmpViewMatrix = new float[16];
    float[] mProjectionMatrix = new float[16];

    private int mChairLegTextureDataHandle;
    private int mFrameTextureDataHandle;
    private int mSurfaceTextureDataHandle;
    private int mRedTextureDataHandle;
    private int mBlackTextureDataHandle;
    private int mWhiteTextureDataHandle;
    /**
     * Three looks for piece 0: drawCylinder picks the R variant while aboutToCancel is set, else
     * the H variant while shootingMode is set, else the plain one; the matching border handles
     * follow the same rule.
     */
    private int mDiskTextureDataHandle, mHDiskTextureDataHandle, mRDiskTextureDataHandle;
    private int mFloorTextureDataHandle, mWallTextureDataHandle;
    private int mDiskBorderTextureDataHandle, mHDiskBorderTextureDataHandle, mRDiskBorderTextureDataHandle;
    private int mWhiteBorderTextureDataHandle, mBlackBorderTextureDataHandle, mRedBorderTextureDataHandle;

    /**
     * Uniform and attribute locations are shared by both programs: onDrawFrame fills them from the
     * textured program first and later overwrites the position and MVP locations with the color
     * program's, so a helper only works in the pass whose locations are current.
     */
    int mColorProgramHandle;
    int mProgramHandle;
    int mMVMatrixHandle;
    int mMVPMatrixHandle;
    int mPositionHandle;
    int mColorHandle;
    int mTextureUniformHandle;
    int mTextureCoordinateHandle;

    final Context mActivityContext;
    /**
     * Holds view times model first, which is uploaded as u_MVMatrix, and is then overwritten with
     * projection times that product for u_MVPMatrix.
     */
    float[] mMVPMatrix = new float[16];

    /**
     * Components per vertex for positions, colors and texture coordinates; every attribute pointer
     * uses a stride of 0, so each buffer holds just that one attribute, tightly packed.
     */
    final int mBytesPerFloat = 4;
    final int mPositionDataSize = 3;
    final int mColorDataSize = 4;
    final int mTextureCoordinateDataSize = 2;

    /**
     * Vertex data for the meshes; no method of this class assigns these, and the constructor hands
     * this object to MeshData.initData before any frame is drawn.
     */
    FloatBuffer mCubePositions;
    FloatBuffer mCubeTextureCoordinates;
    FloatBuffer mCylinderPositions;
    FloatBuffer mCylinderTextureCoordinates;
    FloatBuffer mArrowTailPositions;
    FloatBuffer mArrowTailTextureCoordinates;
    FloatBuffer mArrowHeadPositions;
    FloatBuffer mFloorPositions;
    FloatBuffer mFloorTextureCoordinates;
    /**
     * One per-vertex color array reused by the ghost pieces, arrows, arc heads and arcs in the
     * color pass.
     */
    FloatBuffer mObjectColors;
    FloatBuffer mDiskPositions;
    FloatBuffer mArcPositions;

    /**
     * Per-piece state indexed by id: onDrawFrame draws ids 0 to 19 only, id 0 with the disk mesh
     * and its own textures, id 1 red, ids 2 to 10 white and ids 11 and up black.
     */
    float[] xposPieces = new float[32];
    float[] yposPieces = new float[32];
    /**
     * 0 hides the piece; 3 sinks it by (4-3)*0.03/4 = 0.0075; any other non-zero value draws it at
     * normal height.
     */
    int[] presents = new int[32];
    /**
     * Adds 0.03 to the piece height; together with presents 3 the net lift is 0.03 - 0.0075 =
     * 0.0225.
     */
    boolean[] zRaised = new boolean[32];

    /**
     * While set, piece 0 uses its R textures, the cross is drawn and the shot ghosts are not.
     */
    boolean aboutToCancel = false;

    float screenWidth = 0;
    float screenHeight = 0;

    /**
     * Camera angles in degrees about Y and X, and a sideways shift along the eye's x axis, all
     * accumulated by updateEye.
     */
    float yangle=0;
    float xangle=0;
    float eyedisp=0;

    /**
     * The eye sits 3.5 above the origin looking straight down toward (0, -5, 0) with -Z as up,
     * before updateEye's shift, turns and scale are applied.
     */
    float eyeX = 0.0f, eyeY = 3.5f, eyeZ = 0.0f;
    final float lookX = 0.0f, lookY = -5.0f, lookZ = 0.0f;
    final float upX = 0.0f;
    float upY = 0.0f, upZ = -1.0f;
    float scale = 1.0f;
    /**
     * Chooses the order of the two rotations in updateEye.
     */
    boolean rotateXFirst = true;

    boolean shootingMode = false;
    boolean readyToShoot = false;
    boolean shooting = false;
    /**
     * Offset from piece 0 along which the three ghost pieces are laid out; (0, 0) hides them.
     */
    float shootingX = 0.0f;
    float shootingY = 0.0f;

    /**
     * Up to 16 arrow segments: start point in the segment's rotated frame, length, and angle in
     * degrees about Y; only the first arrowCount entries are read, capped at 16.
     */
    float arrowX[] = new float[16];
    float arrowY[] = new float[16];
    float arrowLen[] = new float[16];
    float arrowAngle[] = new float[16];
    boolean arrowReady = false;
    int arrowCount = 0;
    float arrowHeadWidth = 0.06f;
    float arrowWidth = 0.02f;
    boolean showArrows = false;

    /**
     * Positions of the two cross bars, each in its own rotated frame, and the base angle in
     * degrees that the bars are turned ±45 from.
     */
    float crossX1=0.3f;
    float crossY1=0.6f;
    float crossX2=0.3f;
    float crossY2=0.6f;
    float crossAngle = 0;

    boolean showArcs = false;
    /**
     * Base angle in degrees for the two arcs and their four heads.
     */
    float arcAngle = 0;

    /**
     * Runs before the GL surface exists, so only the context is kept and the mesh data set up; GL
     * objects are made later in onSurfaceCreated.
     */
    public GameRenderer(final Context activityContext)
    {
        mActivityContext = activityContext;
        MeshData.initData(this);
    }
    
    @Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config)
	{
        GLES20.glClearColor(0.0f, 0.0f, 1.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        final String vertexShader = getVertexShader();
        final String fragmentShader = getFragmentShader();

        final int vertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        final int fragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);

        // The attribute names are given to the link step; onDrawFrame still asks for their
        // locations by name every frame.
        mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle,
            new String[] {"a_Position",  "a_TexCoordinate"});

        final String colorVertexShader = getColorVertexShader();
        final String colorFragmentShader = getColorFragmentShader();

        final int colorVertexShaderHandle = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER, colorVertexShader);
        final int colorFragmentShaderHandle = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER, colorFragmentShader);
        mColorProgramHandle = ShaderHelper.createAndLinkProgram(colorVertexShaderHandle, colorFragmentShaderHandle,
                new String[] {"a_Position",  "a_Color"});

        // glGenerateMipmap acts on whatever texture is bound to GL_TEXTURE_2D, so each call sits
        // right after the load it belongs to; the frame, board, floor and wall textures get
        // mipmaps because their helpers sample with GL_LINEAR_MIPMAP_NEAREST.
        mFrameTextureDataHandle  = TextureHelper.loadTexture(mActivityContext, R.drawable.bumpy_bricks_public_domain);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mSurfaceTextureDataHandle  = TextureHelper.loadTexture(mActivityContext, R.drawable.board_custom);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mRedTextureDataHandle  = TextureHelper.loadTexture(mActivityContext, R.drawable.red_pieces);
        mWhiteTextureDataHandle  = TextureHelper.loadTexture(mActivityContext, R.drawable.white_pieces);
        mBlackTextureDataHandle  = TextureHelper.loadTexture(mActivityContext, R.drawable.black_pieces);
        mDiskTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.disk_piece);
        mHDiskTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.hdisk_piece);
        mRDiskTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.rdisk_piece);
        // The table legs reuse the frame texture, which already has mipmaps for the filter
        // drawTableLeg sets.
        mChairLegTextureDataHandle = mFrameTextureDataHandle;
        mFloorTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.tiles_large);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mWallTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.fiber_wall);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // Disk, piece and border textures get no mipmaps here, and drawCylinder sets no filter
        // parameters for them.
        mRDiskBorderTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.rdisk_border);
        mHDiskBorderTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.hdisk_border);
        mDiskBorderTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.disk_border);
        mWhiteBorderTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.white_border);
        mBlackBorderTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.black_border);
        mRedBorderTextureDataHandle = TextureHelper.loadTexture(mActivityContext, R.drawable.red_border);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height)
    {
        GLES20.glViewport(0, 0, width, height);

        screenWidth = width;
        screenHeight = height;
        // Frustum half-height at the near plane is aspect and half-width is aspect times
        // width/height. A 1080x1920 portrait screen gives ratio 0.5625, so x spans ±0.263 and y
        // ±0.467; 1920x1080 landscape gives ratio 1.778, so x spans ±0.533 and y ±0.3. Anything
        // nearer than 1 or farther than 18 is clipped.
        float aspect;
        if (width > height)
            aspect = 0.3f; //landscape
        else
            aspect = 0.467f; //portrait
        final float ratio = (float) width / height;
        final float left = -ratio * aspect;
        final float right = ratio * aspect;
        final float bottom = -aspect;
        final float top = aspect;
        final float near = 1.0f;
        final float far = 18.0f;

        Matrix.frustumM(mProjectionMatrix, 0, left, right, bottom, top, near, far);
    }

    /**
     * Restores the default camera values but builds no matrix; the view only changes on the next
     * updateEye call, which can be made with all deltas 0.
     */
    public void initView()
    {
        yangle = 0;
        xangle = -30f;
        eyedisp = 0;
        scale = 1.0f;
        rotateXFirst = true;
        upY = 0.0f;
        upZ = -1.0f;
    }

    /**
     * Adds the deltas to the stored values, then rebuilds the whole view from scratch rather than
     * from the previous matrix. Each Matrix call post-multiplies, so vertices are scaled first,
     * then rotated, then shifted along x, then put through the look-at; with rotateXFirst the Y
     * turn reaches the scene before the X tilt, otherwise after it.
     */
    public void updateEye(float deltaYangle, float deltaXangle, float deltaScale, float deltaEyeX)
    {
        yangle += deltaYangle;
        xangle += deltaXangle;
        // scale has no bound here; at 0 every vertex collapses onto one point.
        scale += deltaScale;
        eyedisp += deltaEyeX;

        Matrix.setLookAtM(mTmpViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

        Matrix.translateM(mTmpViewMatrix, 0, eyedisp, 0, 0);
        if (rotateXFirst ) {
            Matrix.rotateM(mTmpViewMatrix, 0, xangle, 1,0,0);
            Matrix.rotateM(mTmpViewMatrix, 0, yangle, 0,1,0);
        }
        else {
            Matrix.rotateM(mTmpViewMatrix, 0, yangle, 0,1,0);
            Matrix.rotateM(mTmpViewMatrix, 0, xangle, 1,0,0);
        }
        Matrix.scaleM(mTmpViewMatrix, 0, scale, scale, scale);

        float[] swap = mViewMatrix;
        mViewMatrix = mTmpViewMatrix;
        mTmpViewMatrix = swap;
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        // The clear color is set again each frame, so every frame starts on white with a cleared
        // depth buffer.
        GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


        GLES20.glUseProgram(mProgramHandle);

        // Fetched again every frame because the color pass below overwrites mMVPMatrixHandle and
        // mPositionHandle with the color program's locations.
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
        mMVMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVMatrix");
        mTextureUniformHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
        mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TexCoordinate");

        // Every textured helper binds to unit 0 and sets u_Texture to 0 to match.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        drawBackground();

        // drawCube and drawBoardFace use mModelMatrix as they find it, so it is reset here;
        // drawBackground leaves the last table leg's transform in it.
        Matrix.setIdentityM(mModelMatrix, 0);
        drawCube();
        drawBoardFace();

        // Only ids 0 to 19 are drawn even though the arrays hold 32 entries.
        for (int id = 0; id < 20; id++)
        {
            if (presents[id] != 0)
            {
                Matrix.setIdentityM(mModelMatrix, 0);
                float elevation = 0.0f;
                if (presents[id]==3)
                    elevation = (4-presents[id]) * -0.03f/4.0f;
                if (zRaised[id])
                    elevation += 0.03f;
                // Board coordinates map onto the XZ plane with y negated, so a larger yposPieces
                // moves a piece toward -Z; pieces rest at height 0.125 plus their elevation.
                Matrix.translateM(mModelMatrix, 0, xposPieces[id], 0.125f+elevation, -yposPieces[id]);
                drawCylinder(id, false);
            }
        }

        // Drawn while the textured program is still current, because drawCrossModel binds a
        // texture and texture coordinates.
        if (aboutToCancel)
            drawCross();

        // From here the color program is current, and the helpers called below pass positions and
        // colors, not texture coordinates.
        GLES20.glUseProgram(mColorProgramHandle);
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mColorProgramHandle, "u_MVPMatrix");
        mPositionHandle = GLES20.glGetAttribLocation(mColorProgramHandle, "a_Position");
        mColorHandle = GLES20.glGetAttribLocation(mColorProgramHandle, "a_Color");
        // Overlays draw with culling and depth testing off and additive blending (ONE, ONE), so
        // they show through the board and pieces and brighten what lies under them; since addition
        // ignores order, ghosts, arrows and arcs can be drawn in any order.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        if (readyToShoot && !aboutToCancel && (shootingX != 0 || shootingY != 0)) { // draw three transparent pieces in direction of shot
            float shotLen = (float) Math.sqrt(shootingX*shootingX + shootingY*shootingY);
            float maxShotLen = 0.2f;
            float dx = shootingX;
            float dy = shootingY;
            // Longer shots are clamped to 0.2 with the direction kept. For (0.3, 0.4), shotLen is 0.5
            // and the offset becomes (0.12, 0.16), so the ghosts sit at (0.04, 0.053), (0.08,
            // 0.107) and (0.12, 0.16) from piece 0.
            if (shotLen > maxShotLen) {
                dx = shootingX / shotLen * maxShotLen;
                dy = shootingY / shotLen * maxShotLen;
            }
            // i = 1, 2, 3 places ghosts at one third, two thirds and all of the clamped offset.
            for (int i = 1; i <= 3; i++) {
                float x = xposPieces[0] + dx * i / 3.0f;
                float y = yposPieces[0] + dy * i / 3.0f;
                Matrix.setIdentityM(mModelMatrix, 0);
                Matrix.translateM(mModelMatrix, 0, x, 0.125f, -y);
                // Piece 0 again, fed colors instead of texture coordinates.
                drawCylinder(0, true);
            }
        }

        // Arrows need both the data flag and the display flag.
        if (arrowReady && showArrows)
            drawArrows();

        // Arcs stay hidden while shootingMode is set.
        if (showArcs && !shootingMode)
            drawArcs();

        // Restores the state that the textured pass at the top of the next frame expects.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Draws vertices 78 to 83 of the cube mesh, two triangles, with the board texture; drawCube
     * uses vertices 0 to 77 of the same buffers with the frame texture, so the mesh data must keep
     * the board face at that offset.
     */
    private void drawBoardFace() {
        ((Buffer) mCubePositions).position(0);
        // glVertexAttribPointer reads from the buffer's current position, which is why it is reset
        // to 0 just above.
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mCubePositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSurfaceTextureDataHandle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glUniform1i(mTextureUniformHandle, 0);

        ((Buffer) mCubeTextureCoordinates).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                0, mCubeTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 78, 6); // draw board face
    }

    /**
     * Draws the first 78 vertices (26 triangles) of the cube mesh with the frame texture, using
     * whatever mModelMatrix holds.
     */
    private void drawCube() {
        ((Buffer) mCubePositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mCubePositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameTextureDataHandle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glUniform1i(mTextureUniformHandle, 0);

        ((Buffer) mCubeTextureCoordinates).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                0, mCubeTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 78);
    }

    /**
     * Draws one piece as two ranges of the same mesh: vertices 0 to 383 with the border texture,
     * then 384 to 575 with the face texture. Id 0 uses the disk positions, every other id the
     * cylinder positions, both with the cylinder texture coordinates. With lighter set, colors
     * from mObjectColors are fed instead of texture coordinates, for the color pass.
     */
    private void drawCylinder(int id, boolean lighter) {
        ((Buffer) mCubePositions).position(0);
        if (id == 0) {
            GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mDiskPositions);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }
        else {
            GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mCylinderPositions);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }

        if (lighter) {
            ((Buffer) mObjectColors).position(0);
            GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 0, mObjectColors);
            GLES20.glEnableVertexAttribArray(mColorHandle);
        }
        else {
            GLES20.glUniform1i(mTextureUniformHandle, 0);

            ((Buffer) mCylinderTextureCoordinates).position(0);
            GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                    0, mCylinderTextureCoordinates);
            GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        }

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // The mode flags are read once so the border and the face pick from the same state.
        boolean cancelMode = aboutToCancel;
        boolean shootMode = shootingMode;
        // aboutToCancel wins over shootingMode when both are set.
        if (id == 0) {
            if (cancelMode)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRDiskBorderTextureDataHandle);
            else if (shootMode)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHDiskBorderTextureDataHandle);
            else
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDiskBorderTextureDataHandle);
        }
        else if (id == 1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRedBorderTextureDataHandle);
        }
        else if (id > 1 && id < 11)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWhiteBorderTextureDataHandle);
        else
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlackBorderTextureDataHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 384); //border

        if (id == 0) {
            if (cancelMode)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRDiskTextureDataHandle);
            else if (shootMode)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHDiskTextureDataHandle);
            else
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mDiskTextureDataHandle);
        }
        else if (id == 1) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRedTextureDataHandle);
        }
        else if (id > 1 && id < 11)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWhiteTextureDataHandle);
        else
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mBlackTextureDataHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 384, 192); // piece texture
    }

    /**
     * Each segment is rotated about Y by its angle, scaled to (len, 0.033, arrowWidth) and then
     * translated in scaled units, so dividing by the same scale gives an offset of (arrowX, 0.11,
     * -arrowY) in the rotated frame. For arrowX 0.1 and len 0.5 the translate is 0.2, which the
     * scale turns back into 0.1; 3.3333333 times 0.033 gives the height 0.11.
     */
    private void drawArrows() {
        for (int step = 0; step < arrowCount && step<16; step++) {
            Matrix.setIdentityM(mModelMatrix, 0);
            float len = arrowLen[step];
            float width = arrowWidth;
            Matrix.rotateM(mModelMatrix, 0, arrowAngle[step], 0, 1f, 0);
            Matrix.scaleM(mModelMatrix, 0, len, 0.033f, width);
            Matrix.translateM(mModelMatrix, 0, arrowX[step]/len, 3.3333333f, -arrowY[step]/width);
            drawArrowTail();
        }
        // The head goes on the last arrow only and is skipped when arrowCount is above 16.
        if (arrowCount>0 && arrowCount<=16) {
            Matrix.setIdentityM(mModelMatrix, 0);
            float len = arrowHeadWidth;
            float width = arrowHeadWidth;
            Matrix.rotateM(mModelMatrix, 0, arrowAngle[arrowCount-1], 0, 1f, 0);
            Matrix.scaleM(mModelMatrix, 0, len, 0.033f, width);
            // The head is pushed along the last segment's rotated x axis by that segment's start
            // plus its length, so it sits at the segment's far end, sized arrowHeadWidth in both
            // horizontal directions.
            Matrix.translateM(mModelMatrix, 0, (arrowX[arrowCount-1] + arrowLen[arrowCount-1])/ len, 3.3333333f, -arrowY[arrowCount-1] / width);
            drawArrowHead();
        }
    }

    /**
     * Draws 21 vertices (7 triangles) of the head mesh with per-vertex colors; it needs the color
     * program current and mModelMatrix already set, as drawArrows and drawArcHead do.
     */
    private void drawArrowHead() {
        ((Buffer) mArrowHeadPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mArrowHeadPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        ((Buffer) mObjectColors).position(0);
        GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 0, mObjectColors);
        GLES20.glEnableVertexAttribArray(mColorHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 21);
    }

    /**
     * Draws 30 vertices (10 triangles) of the tail mesh with per-vertex colors, under the same
     * preconditions as drawArrowHead.
     */
    private void drawArrowTail() {
        ((Buffer) mArrowTailPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mArrowTailPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        ((Buffer) mObjectColors).position(0);
        GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 0, mObjectColors);
        GLES20.glEnableVertexAttribArray(mColorHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 30);
    }

    /**
     * Draws two bars 0.15 long and 0.02 thick, turned +45 and -45 degrees from crossAngle, each at
     * its own point. As in drawArrows the translate is divided by the scale: with crossX1 0.3 and
     * crossY1 0.6 the first bar gets (0.3 - 0.075) / 0.15 = 1.5 and -0.6 / 0.02 = -30 local units,
     * which is (0.225, 0.11, -0.6) in its rotated frame.
     */
    private void drawCross() {
        Matrix.setIdentityM(mModelMatrix, 0);
        float width = 0.15f;
        float thickness = 0.02f;
        Matrix.rotateM(mModelMatrix, 0, crossAngle+45f, 0, 1f, 0);
        Matrix.scaleM(mModelMatrix, 0, width, 0.033f, thickness);
        Matrix.translateM(mModelMatrix, 0, (crossX1-width/2f)/ width, 3.3333333f, -crossY1/thickness);
        drawCrossModel();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, crossAngle-45f, 0, 1f, 0);
        Matrix.scaleM(mModelMatrix, 0, width, 0.033f, thickness);
        Matrix.translateM(mModelMatrix, 0, (crossX2-width/2f)/ width, 3.3333333f, -crossY2/thickness);
        drawCrossModel();
    }

    /**
     * Reuses the arrow tail mesh, but with texture coordinates and the R disk texture, so it needs
     * the textured program current.
     */
    private void drawCrossModel() {
        ((Buffer) mArrowTailPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mArrowTailPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRDiskTextureDataHandle);
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        ((Buffer) mArrowTailTextureCoordinates).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                0, mArrowTailTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 30);
    }

    /**
     * Draws two arcs half a turn apart and four heads: one at each arc's base angle with side 1,
     * and one 128.5 degrees further on with side -1.
     */
    private void drawArcs() {
        drawArcHead(arcAngle, 1);
        drawArcHead(arcAngle+130f - 1.5f, -1);
        drawArcHead(arcAngle+180f, 1);
        drawArcHead(arcAngle+130f - 1.5f + 180f, -1);

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, arcAngle, 0, 1f, 0);
        drawArcModel();
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, arcAngle+180f, 0, 1f, 0);
        drawArcModel();
    }

    /**
     * Places one head on a circle of radius 0.29925 at height 0.11, since the translate (0, 11,
     * -side*0.29925/0.04) is in units scaled by (0.04, 0.01, 0.04). For drawAngle 0 and side 1,
     * the point (0, 0.11, -0.29925) turned -90 degrees about Y lands at (0.29925, 0.11, 0). Side
     * -1 adds 180 degrees to the turn and flips the offset's sign, so the head lands on the same
     * point facing the other way.
     */
    void drawArcHead(float drawAngle, int side) {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, drawAngle-side*90, 0, 1f, 0);
        float scale = 0.04f;
        Matrix.scaleM(mModelMatrix, 0, scale, 0.01f, scale);
        Matrix.translateM(mModelMatrix, 0, 0, 11f, -side*0.29925f/scale);
        drawArrowHead();
    }

    /**
     * Draws the arc mesh's 414 vertices (138 triangles) with per-vertex colors and the rotation
     * drawArcs left in mModelMatrix.
     */
    private void drawArcModel() {
        ((Buffer) mArcPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mArcPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        ((Buffer) mObjectColors).position(0);
        GLES20.glVertexAttribPointer(mColorHandle, mColorDataSize, GLES20.GL_FLOAT, false, 0, mObjectColors);
        GLES20.glEnableVertexAttribArray(mColorHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 414);
    }

    /**
     * Draws the floor, four walls made from the same floor mesh turned 90 degrees about X or Z,
     * and four table legs. Each leg is the tail mesh turned -90 degrees about Z, so its x axis
     * points down, scaled to (1, 0.1, 0.05); the translate (0, ±4, ±8) becomes (0, ±0.4, ±0.4)
     * after scaling and (±0.4, 0, ±0.4) after the turn.
     */
    private void drawBackground() {
        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.translateM(mModelMatrix, 0, -6, -1, -6);
        drawFloor();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, 90f, 1f, 0, 0);
        Matrix.translateM(mModelMatrix, 0, -6, -6, -10);
        drawWall();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, 90f, -1f, 0, 0);
        Matrix.translateM(mModelMatrix, 0, -6, -6, -2);
        drawWall();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, 90f, 0, 0, 1f);
        Matrix.translateM(mModelMatrix, 0, -2, -6, -6);
        drawWall();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, 90f, 0, 0, -1f);
        Matrix.translateM(mModelMatrix, 0, -10, -6, -6);
        drawWall();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, -90f, 0, 0, 1f);
        Matrix.scaleM(mModelMatrix, 0, 1.0f, 0.1f, 0.05f);
        Matrix.translateM(mModelMatrix, 0, 0, -4, -8);
        drawTableLeg();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, -90f, 0, 0, 1f);
        Matrix.scaleM(mModelMatrix, 0, 1.0f, 0.1f, 0.05f);
        Matrix.translateM(mModelMatrix, 0, 0, -4, 8);
        drawTableLeg();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, -90f, 0, 0, 1f);
        Matrix.scaleM(mModelMatrix, 0, 1.0f, 0.1f, 0.05f);
        Matrix.translateM(mModelMatrix, 0, 0, 4, -8);
        drawTableLeg();

        Matrix.setIdentityM(mModelMatrix, 0);
        Matrix.rotateM(mModelMatrix, 0, -90f, 0, 0, 1f);
        Matrix.scaleM(mModelMatrix, 0, 1.0f, 0.1f, 0.05f);
        Matrix.translateM(mModelMatrix, 0, 0, 4, 8);
        drawTableLeg();
    }

    /**
     * Draws 216 vertices (72 triangles) of the floor mesh with the tiled floor texture.
     */
    private void drawFloor() {
        ((Buffer) mFloorPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mFloorPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFloorTextureDataHandle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glUniform1i(mTextureUniformHandle, 0);

        ((Buffer) mFloorTextureCoordinates).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                0, mFloorTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 216);
    }

    /**
     * Same mesh and vertex count as drawFloor but with the wall texture; only mModelMatrix tells
     * the four walls apart.
     */
    private void drawWall() {
        ((Buffer) mFloorPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mFloorPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWallTextureDataHandle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glUniform1i(mTextureUniformHandle, 0);

        ((Buffer) mFloorTextureCoordinates).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                0, mFloorTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 216);
    }

    /**
     * Draws 36 vertices (12 triangles) of the arrow tail mesh with the frame texture, reached
     * through mChairLegTextureDataHandle.
     */
    private void drawTableLeg() {
        ((Buffer) mArrowTailPositions).position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, mPositionDataSize, GLES20.GL_FLOAT, false, 0, mArrowTailPositions);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mChairLegTextureDataHandle);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLES20.glUniform1i(mTextureUniformHandle, 0);

        ((Buffer) mArrowTailTextureCoordinates).position(0);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false,
                0, mArrowTailTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);

        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, mModelMatrix, 0);

        GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mMVPMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 36);
    }

    /**
     * Each of these four returns the GLSL source of one raw resource; onSurfaceCreated compiles
     * the per-pixel pair into mProgramHandle and the color pair into mColorProgramHandle.
     */
    protected String getFragmentShader()
    {
        return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.per_pixel_fragment_shader);
    }

    protected String getVertexShader()
    {
        return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.per_pixel_vertex_shader);
    }

    protected String getColorFragmentShader()
    {
        return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.color_fragment_shader);
    }

    protected String getColorVertexShader()
    {
        return RawResourceReader.readTextFileFromRawResource(mActivityContext, R.raw.color_vertex_shader);
    }
}
