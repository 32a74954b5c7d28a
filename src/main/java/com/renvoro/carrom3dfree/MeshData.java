package com.renvoro.carrom3dfree;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Builds the game meshes as direct float buffers on the renderer: the board frame and face, the
 * piece cylinder and striker disk, the arrow tail box (also the cancel cross and the table legs),
 * the arrow head prism, the floor grid (also the walls), the rotation arc, and the per-vertex
 * colours of the overlay pass.
 *
 * World units are the game's: x is game x, y is up and z is minus game y. Every triangle is
 * counter-clockwise seen from outside, since the textured pass culls back faces. Texture
 * coordinates have v = 0 at the top of the image.
 */
public class MeshData{

    // The walls stop a body's centre at 0.9 minus its radius, so the playing surface spans ±0.9.
    static final float BOARD_HALF=0.9f;
    static final float FRAME_HALF=1.0f;
    // The table legs reach up to y = 0, GameEngine intersects touches with the plane y = 0.11,
    // and the frame rises 0.04 above that plane.
    static final float BOARD_BOTTOM=0.0f;
    static final float BOARD_SURFACE=0.11f;
    static final float FRAME_TOP=0.15f;

    static final int CIRC_SEGMENTS=64;
    static final float PIECE_RADIUS=0.045f;
    static final float DISK_RADIUS=0.063f;
    // Pieces are drawn with their centre at y = 0.125, so a half height of 0.015 puts the base on
    // the 0.11 surface.
    static final float PIECE_HALF_HEIGHT=0.015f;

    // The floor is drawn from (-6, -1, -6), so it spans 12 x 12 in 6 x 6 tiles.
    static final int FLOOR_TILES=6;
    static final float FLOOR_SIZE=12.0f;

    // The arc heads sit at radius 0.29925, 128.5 degrees apart, pointing away from each other.
    static final int ARC_SEGMENTS=69;
    static final float ARC_RADIUS=0.29925f;
    static final float ARC_SWEEP=128.5f*(float)Math.PI/180.0f;
    // A third of the heads' 0.04 width, as the arrow tail is a third of the arrow head.
    static final float ARC_HALF_WIDTH=0.04f/6.0f;

    // The overlays are blended additively (GL_ONE, GL_ONE), so a mid grey lightens what lies under
    // the ghost disks, the arrows and the arc.
    static final float[] OVERLAY_COLOR={0.35f, 0.35f, 0.35f, 1.0f};

    public static void initData(GameRenderer renderer){
        // 13 frame quads (vertices 0-77) and the board face quad (78-83), 6 vertices of 3 floats
        // each per quad, and 6 vertices of 2 floats for its texture coordinates.
        float[] cubeVertices=new float[14*18];
        float[] cubeTextureCoordinates=new float[14*12];
        int j=0;
        int k=0;

        float b=BOARD_HALF;
        float f=FRAME_HALF;

        // frame top: two full-width strips at the far and near ends and two between them
        j=putHorizontal(cubeVertices, j, FRAME_TOP, -f, f, -f, -b, true);
        j=putHorizontal(cubeVertices, j, FRAME_TOP, -f, f, b, f, true);
        j=putHorizontal(cubeVertices, j, FRAME_TOP, -f, -b, -b, b, true);
        j=putHorizontal(cubeVertices, j, FRAME_TOP, b, f, -b, b, true);
        // cushions: the inner faces, from the playing surface up to the frame top, facing the
        // centre
        j=putVertical(cubeVertices, j, -b, -b, b, -b, BOARD_SURFACE, FRAME_TOP);
        j=putVertical(cubeVertices, j, b, b, -b, b, BOARD_SURFACE, FRAME_TOP);
        j=putVertical(cubeVertices, j, -b, b, -b, -b, BOARD_SURFACE, FRAME_TOP);
        j=putVertical(cubeVertices, j, b, -b, b, b, BOARD_SURFACE, FRAME_TOP);
        // outer sides, from the bottom up to the frame top, facing out
        j=putVertical(cubeVertices, j, f, -f, -f, -f, BOARD_BOTTOM, FRAME_TOP);
        j=putVertical(cubeVertices, j, -f, f, f, f, BOARD_BOTTOM, FRAME_TOP);
        j=putVertical(cubeVertices, j, -f, -f, -f, f, BOARD_BOTTOM, FRAME_TOP);
        j=putVertical(cubeVertices, j, f, f, f, -f, BOARD_BOTTOM, FRAME_TOP);
        // underside
        j=putHorizontal(cubeVertices, j, BOARD_BOTTOM, -f, f, -f, f, false);
        for(int q=0;q<13;q++)
            k=putQuadTexture(cubeTextureCoordinates, k, 0, 0, 1, 1);

        // board face, vertex 78: the whole playing surface, the pockets being part of its
        // texture. The far end (game y = +0.9) gets the top of the image.
        j=putHorizontal(cubeVertices, j, BOARD_SURFACE, -b, b, -b, b, true);
        k=putQuadTexture(cubeTextureCoordinates, k, 0, 0, 1, 1);

        // Pieces and the disk share one layout: 64 rim quads (vertices 0-383) and then 64 top fan
        // triangles (384-575). They are drawn translated to their centre, without scaling, so the
        // radii are in world units. There is no bottom, which always faces the board.
        float[] cylinderVertices=new float[CIRC_SEGMENTS*18+CIRC_SEGMENTS*9];
        float[] diskVertices=new float[CIRC_SEGMENTS*18+CIRC_SEGMENTS*9];
        float[] cylinderTextureCoordinates=new float[CIRC_SEGMENTS*12+CIRC_SEGMENTS*6];
        putCylinder(cylinderVertices, PIECE_RADIUS);
        putCylinder(diskVertices, DISK_RADIUS);

        int rim=0;
        int top=CIRC_SEGMENTS*12;
        for(int i=0;i<CIRC_SEGMENTS;i++){
            float angle1=(float)(2.0*Math.PI*i/CIRC_SEGMENTS);
            float angle2=(float)(2.0*Math.PI*(i+1)/CIRC_SEGMENTS);
            // The border texture wraps once around the rim.
            rim=putQuadTexture(cylinderTextureCoordinates, rim,
                    (float)i/CIRC_SEGMENTS, 0, (float)(i+1)/CIRC_SEGMENTS, 1);
            // The top maps the texture's inscribed circle, its top towards game y.
            cylinderTextureCoordinates[top++]=0.5f;
            cylinderTextureCoordinates[top++]=0.5f;
            cylinderTextureCoordinates[top++]=0.5f+0.5f*(float)Math.cos(angle1);
            cylinderTextureCoordinates[top++]=0.5f-0.5f*(float)Math.sin(angle1);
            cylinderTextureCoordinates[top++]=0.5f+0.5f*(float)Math.cos(angle2);
            cylinderTextureCoordinates[top++]=0.5f-0.5f*(float)Math.sin(angle2);
        }

        // Arrow tail: a unit box with x from 0 to 1 (the arrow runs along x from its start) and y
        // and z from -0.5 to 0.5, scaled per draw. The first 30 vertices are the top and four
        // sides, which the arrows and the cancel cross draw; the bottom comes last, for the table
        // legs, which draw all 36.
        float[] arrowTailVertices=new float[6*18];
        float[] arrowTailTextureCoordinates=new float[6*12];
        j=0;
        j=putHorizontal(arrowTailVertices, j, 0.5f, 0, 1, -0.5f, 0.5f, true);
        j=putVertical(arrowTailVertices, j, 0, 0.5f, 1, 0.5f, -0.5f, 0.5f);
        j=putVertical(arrowTailVertices, j, 1, -0.5f, 0, -0.5f, -0.5f, 0.5f);
        j=putVertical(arrowTailVertices, j, 1, 0.5f, 1, -0.5f, -0.5f, 0.5f);
        j=putVertical(arrowTailVertices, j, 0, -0.5f, 0, 0.5f, -0.5f, 0.5f);
        j=putHorizontal(arrowTailVertices, j, -0.5f, 0, 1, -0.5f, 0.5f, false);
        k=0;
        for(int q=0;q<6;q++)
            k=putQuadTexture(arrowTailTextureCoordinates, k, 0, 0, 1, 1);

        // Arrow head: a wedge with its base on x = 0 (z from -0.5 to 0.5) and its tip at x = 1,
        // y from -0.5 to 0.5. 7 triangles: the top, then the base and the two slanted sides as
        // quads. It is only drawn with culling off, so it has no bottom.
        float[] arrowHeadVertices=new float[7*9];
        j=0;
        j=putTriangle(arrowHeadVertices, j, 0, 0.5f, 0.5f, 1, 0.5f, 0, 0, 0.5f, -0.5f);
        j=putVertical(arrowHeadVertices, j, 0, -0.5f, 0, 0.5f, -0.5f, 0.5f);
        j=putVertical(arrowHeadVertices, j, 0, 0.5f, 1, 0, -0.5f, 0.5f);
        j=putVertical(arrowHeadVertices, j, 1, 0, 0, -0.5f, -0.5f, 0.5f);

        // Floor: 6 x 6 tiles of 2 x 2 on y = 0, from (0, 0) to (12, 12), each showing the whole
        // texture. 36 quads, 216 vertices; the walls are this mesh rotated.
        float[] floorVertices=new float[FLOOR_TILES*FLOOR_TILES*18];
        float[] floorTextureCoordinates=new float[FLOOR_TILES*FLOOR_TILES*12];
        float tile=FLOOR_SIZE/FLOOR_TILES;
        j=0;
        k=0;
        for(int row=0;row<FLOOR_TILES;row++){
            for(int col=0;col<FLOOR_TILES;col++){
                j=putHorizontal(floorVertices, j, 0, col*tile, (col+1)*tile, row*tile, (row+1)*tile, true);
                k=putQuadTexture(floorTextureCoordinates, k, 0, 0, 1, 1);
            }
        }

        // Arc: a flat band on the playing surface, centred on radius 0.29925, from game angle 0
        // to 128.5 degrees counter-clockwise, where the two heads sit. 69 quads, 414 vertices; it
        // is drawn only rotated about y.
        float[] arcVertices=new float[ARC_SEGMENTS*18];
        float inner=ARC_RADIUS-ARC_HALF_WIDTH;
        float outer=ARC_RADIUS+ARC_HALF_WIDTH;
        j=0;
        for(int i=0;i<ARC_SEGMENTS;i++){
            float angle1=ARC_SWEEP*i/ARC_SEGMENTS;
            float angle2=ARC_SWEEP*(i+1)/ARC_SEGMENTS;
            float cos1=(float)Math.cos(angle1);
            float sin1=(float)Math.sin(angle1);
            float cos2=(float)Math.cos(angle2);
            float sin2=(float)Math.sin(angle2);
            j=putQuad(arcVertices, j,
                    inner*cos1, BOARD_SURFACE, -inner*sin1,
                    outer*cos1, BOARD_SURFACE, -outer*sin1,
                    outer*cos2, BOARD_SURFACE, -outer*sin2,
                    inner*cos2, BOARD_SURFACE, -inner*sin2);
        }

        // One rgba per vertex, enough for the longest colour draw: the 576 vertices of a ghost
        // disk. The arrows (30 and 21) and the arc (414) use the start of it.
        float[] objectColors=new float[(CIRC_SEGMENTS*6+CIRC_SEGMENTS*3)*4];
        for(int i=0;i<objectColors.length;i++)
            objectColors[i]=OVERLAY_COLOR[i%4];

        renderer.mCubePositions=toBuffer(cubeVertices);
        renderer.mCubeTextureCoordinates=toBuffer(cubeTextureCoordinates);
        renderer.mCylinderPositions=toBuffer(cylinderVertices);
        renderer.mDiskPositions=toBuffer(diskVertices);
        renderer.mCylinderTextureCoordinates=toBuffer(cylinderTextureCoordinates);
        renderer.mArrowTailPositions=toBuffer(arrowTailVertices);
        renderer.mArrowTailTextureCoordinates=toBuffer(arrowTailTextureCoordinates);
        renderer.mArrowHeadPositions=toBuffer(arrowHeadVertices);
        renderer.mFloorPositions=toBuffer(floorVertices);
        renderer.mFloorTextureCoordinates=toBuffer(floorTextureCoordinates);
        renderer.mArcPositions=toBuffer(arcVertices);
        renderer.mObjectColors=toBuffer(objectColors);
    }

    /**
     * Rim quads first, then the top fan, as drawCylinder expects.
     */
    private static void putCylinder(float[] vertices, float radius){
        int rim=0;
        int top=CIRC_SEGMENTS*18;
        float h=PIECE_HALF_HEIGHT;
        for(int i=0;i<CIRC_SEGMENTS;i++){
            float angle1=(float)(2.0*Math.PI*i/CIRC_SEGMENTS);
            float angle2=(float)(2.0*Math.PI*(i+1)/CIRC_SEGMENTS);
            float x1=radius*(float)Math.cos(angle1);
            float z1=-radius*(float)Math.sin(angle1);
            float x2=radius*(float)Math.cos(angle2);
            float z2=-radius*(float)Math.sin(angle2);
            rim=putVertical(vertices, rim, x1, z1, x2, z2, -h, h);
            top=putTriangle(vertices, top, 0, h, 0, x1, h, z1, x2, h, z2);
        }
    }

    private static int putTriangle(float[] v, int j, float ax, float ay, float az,
            float bx, float by, float bz, float cx, float cy, float cz){
        v[j++]=ax;
        v[j++]=ay;
        v[j++]=az;
        v[j++]=bx;
        v[j++]=by;
        v[j++]=bz;
        v[j++]=cx;
        v[j++]=cy;
        v[j++]=cz;
        return j;
    }

    /**
     * Corners a, b, c, d counter-clockwise seen from the front, a being the bottom left. Written
     * as the triangles a, b, c and a, c, d.
     */
    private static int putQuad(float[] v, int j, float ax, float ay, float az, float bx, float by, float bz,
            float cx, float cy, float cz, float dx, float dy, float dz){
        j=putTriangle(v, j, ax, ay, az, bx, by, bz, cx, cy, cz);
        return putTriangle(v, j, ax, ay, az, cx, cy, cz, dx, dy, dz);
    }

    /**
     * A rectangle on the plane at height y, facing up or down. Facing up, its bottom left as seen
     * from above (with game y up) is (x1, z2).
     */
    private static int putHorizontal(float[] v, int j, float y, float x1, float x2, float z1, float z2, boolean up){
        if(up)
            return putQuad(v, j, x1, y, z2, x2, y, z2, x2, y, z1, x1, y, z1);
        return putQuad(v, j, x1, y, z1, x2, y, z1, x2, y, z2, x1, y, z2);
    }

    /**
     * An upright rectangle from (xl, zl) on its left to (xr, zr) on its right, as seen from its
     * front, and from y1 up to y2.
     */
    private static int putVertical(float[] v, int j, float xl, float zl, float xr, float zr, float y1, float y2){
        return putQuad(v, j, xl, y1, zl, xr, y1, zr, xr, y2, zr, xl, y2, zl);
    }

    /**
     * Texture coordinates of one putQuad: u1 on the left, u2 on the right, v1 at the top and v2
     * at the bottom.
     */
    private static int putQuadTexture(float[] t, int k, float u1, float v1, float u2, float v2){
        t[k++]=u1;
        t[k++]=v2;
        t[k++]=u2;
        t[k++]=v2;
        t[k++]=u2;
        t[k++]=v1;
        t[k++]=u1;
        t[k++]=v2;
        t[k++]=u2;
        t[k++]=v1;
        t[k++]=u1;
        t[k++]=v1;
        return k;
    }

    //4 bytes per float
    private static FloatBuffer toBuffer(float[] data){
        FloatBuffer buffer=ByteBuffer.allocateDirect(data.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)buffer.put(data)).position(0);
        return buffer;
    }
}
