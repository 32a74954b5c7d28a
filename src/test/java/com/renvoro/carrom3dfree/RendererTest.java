package com.renvoro.carrom3dfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import java.nio.Buffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Job 17: the renderers' own surface-created, surface-changed and draw calls, called directly as
 * the GL thread would. Robolectric's GLES20 shadow stands in for the GPU; the shadow below also
 * keeps the attribute locations bound at link time and checks that every draw stays inside the
 * meshes handed to a_Position and to the second attribute (texture coordinates or colours).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererTest.CheckedGLES20.class)
public class RendererTest {

    @Implements(GLES20.class)
    public static class CheckedGLES20 extends ShadowGLES20 {
        static final Map<String, Integer> locations = new HashMap<>();
        static final int[] vertices = new int[2];
        static final Set<Integer> textures = new HashSet<>();
        static int draws;

        @Implementation
        protected static void glBindAttribLocation(int program, int index, String name) {
            locations.put(program + name, index);
        }

        @Implementation
        protected static int glGetAttribLocation(int program, String name) {
            Integer index = locations.get(program + name);
            return index == null ? -1 : index;
        }

        @Implementation
        protected static void glVertexAttribPointerBounds(int index, int size, int type, boolean normalized,
                int stride, Buffer buffer, int remaining) {
            vertices[index] = remaining / size;
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            textures.add(texture);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            assertTrue("draw " + draws + " reads past its mesh",
                    first + count <= vertices[0] && first + count <= vertices[1]);
            draws++;
        }
    }

    @Before
    public void reset() {
        CheckedGLES20.locations.clear();
    }

    /** Draws one frame; returns the number of draws and leaves the textures bound in it. */
    private static int frame(GameRenderer renderer) {
        CheckedGLES20.draws = 0;
        CheckedGLES20.textures.clear();
        renderer.onDrawFrame(null);
        return CheckedGLES20.draws;
    }

    @Test
    public void gameRendererDrawsEveryPartOfTheScene() {
        GameRenderer r = new GameRenderer(RuntimeEnvironment.getApplication());
        r.onSurfaceCreated(null, null);
        assertTrue(r.mProgramHandle != 0 && r.mColorProgramHandle != 0 && r.mProgramHandle != r.mColorProgramHandle);
        r.onSurfaceChanged(null, 1080, 1920);
        assertEquals(1080f, r.screenWidth, 0f);
        r.initView();
        r.updateEye(0, 0, 0, 0);
        for (int i = 0; i < 20; i++) r.presents[i] = 4;

        // floor, 4 walls, 4 table legs, frame, board face, then border and face of 20 pieces
        assertEquals(11 + 40, frame(r));
        Set<Integer> moving = new HashSet<>(CheckedGLES20.textures);
        r.presents[5] = 0;
        assertEquals(11 + 38, frame(r));

        // the striker in its three states binds other textures
        r.shootingMode = true;
        frame(r);
        Set<Integer> shooting = new HashSet<>(CheckedGLES20.textures);
        assertNotEquals(moving, shooting);
        r.aboutToCancel = true;
        assertEquals(49 + 2, frame(r)); // and the cancel cross
        assertNotEquals(shooting, CheckedGLES20.textures);
        r.aboutToCancel = false;

        // three ghosts along the shot, two arrow segments with their head, the rotation arcs
        r.readyToShoot = true;
        r.shootingX = 0.3f;
        r.shootingY = 0.4f;
        assertEquals(49 + 6, frame(r));
        r.arrowReady = true;
        r.showArrows = true;
        r.arrowCount = 2;
        r.arrowLen[0] = r.arrowLen[1] = 0.2f;
        assertEquals(49 + 6 + 3, frame(r));
        r.readyToShoot = r.arrowReady = r.shootingMode = false;
        r.showArcs = true;
        assertEquals(49 + 6, frame(r));

        r.onSurfaceChanged(null, 1920, 1080);
        assertEquals(1080f, r.screenHeight, 0f);
        frame(r);
    }

    @Test
    public void tuteRendererDrawsTheFingersOverTheScene() {
        TuteRenderer r = new TuteRenderer(RuntimeEnvironment.getApplication());
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 720, 1280);
        r.initView();
        r.updateEye(0, 0, 0, 0);
        for (int i = 0; i < 20; i++) r.presents[i] = 4;
        assertEquals(51 + 2, frame(r));
        r.finger2 = true;
        assertEquals(51 + 4, frame(r));
    }
}
