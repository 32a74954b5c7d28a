/*
 * Builds a rounded, tapered mesh once and stores it in four direct float buffers on the renderer.
 * The side buffer holds triangles for a stretched sphere cut near its top, a two-half tube wall
 * tapering from radius 1.0 at x=0 to 1.2 at x=LENGTH, and a cap closing the far end. The top
 * buffer holds a fan closing the cut face of the sphere and a flat face along the tube. Every quad
 * is two triangles of x,y,z vertices with one u,v pair each, written through running cursors that
 * must end exactly at the precomputed array lengths.
 */
package com.renvoro.carrom3dfree;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TuteMeshData{

    /**
     * Each curved sweep is cut into this many steps, and every array size below depends on it.
     */
    static final int CIRC_SEGMENTS=32;
    static final float RADIUS=1.0f;
    /**
     * Extent of the tube and flat top along x.
     */
    static final float LENGTH=9.0f;
    static final float FINGER_CIRCLE_PORTION=2.0f/3.0f;

    public static void initData(TuteRenderer renderer){
        // 18 floats per quad (2 triangles × 3 vertices × 3): 32×32 sphere quads, 2×32 for the two
        // tube halves and 32 for the end cap, 20,160 floats in all.
        float[] sideVertices=new float[CIRC_SEGMENTS*CIRC_SEGMENTS*18+2*CIRC_SEGMENTS*18+CIRC_SEGMENTS*18];
        // 12 floats per quad (6 vertices × u,v), in the same order as the side vertices: 13,440
        // floats.
        float[] sideTextureCoordinates=new float[CIRC_SEGMENTS*CIRC_SEGMENTS*12+2*CIRC_SEGMENTS*12+CIRC_SEGMENTS*12];
        // One fan triangle (9 floats) per horizontal step plus two triangles (18) for the flat
        // face: 306 position floats and 204 texture floats.
        float[] topVertices=new float[CIRC_SEGMENTS*9+18];
        float[] topTextureCoordinates=new float[CIRC_SEGMENTS*6+12];

        //horizontal angle, starts at pi/2 and advances by pi/32
        float angle2=1.5707964f;

        // Write cursors: `j` for side positions, `k` for side texture coordinates, `m` for top
        // positions and `n` for top texture coordinates; each carries on across sections.
        int j=0;
        int k=0;
        int m=0;
        int n=0;
        // Height and radius of the sphere at its cut, set by the latitude loop and reused for both
        // top faces.
        float lastY=0.0f;
        float lastR=0.0f;

        //field: stretched partial sphere
        for(int i=0;i<CIRC_SEGMENTS;i++){
            // Declared outside the inner loop so the upper ring of the last latitude band survives
            // for the fan triangle below.
            float ringZ=0.0f;
            float start1=-1.5707964f;
            float ringX=0.0f;
            float nextX=0.0f;
            float nextZ=0.0f;
            // Latitude climbs from -π/2 in steps of π/48 (0.06544985); after 32 steps it reaches
            // -π/2+2π/3 = π/6, so the sphere is cut at y = sin(π/6) = 0.5.
            for(int l=0;l<CIRC_SEGMENTS;l++){
                float lowerY=(float)Math.sin(start1)*RADIUS;
                float lowerR=(float)Math.cos(start1)*RADIUS;
                // x is stretched by 1.4 relative to z. Across the outer loop `angle2` runs from
                // π/2 to 3π/2, where cos is never positive, so only the x ≤ 0 half is built, and
                // it meets the tube at x = 0 with z radius 1.0.
                float x1=(float)Math.cos(angle2)*lowerR*1.4f;
                float z1=(float)Math.sin(angle2)*lowerR;
                float x2=(float)Math.cos(angle2+0.09817477f)*lowerR*1.4f;
                float z2=lowerR*(float)Math.sin(angle2+0.09817477f);

                start1+=0.06544985f;
                float upperY=(float)Math.sin(start1)*RADIUS;
                float upperR=(float)Math.cos(start1)*RADIUS;
                ringX=(float)Math.cos(angle2)*upperR*1.4f;
                ringZ=(float)Math.sin(angle2)*upperR;
                nextX=(float)Math.cos(angle2+0.09817477f)*upperR*1.4f;
                nextZ=upperR*(float)Math.sin(angle2+0.09817477f);

                //1st tri
                sideVertices[j++]=x1;
                sideVertices[j++]=lowerY;
                sideVertices[j++]=-z1;
                sideVertices[j++]=nextX;
                sideVertices[j++]=upperY;
                sideVertices[j++]=-nextZ;
                sideVertices[j++]=ringX;
                sideVertices[j++]=upperY;
                sideVertices[j++]=-ringZ;

                //2nd tri
                sideVertices[j++]=x1;
                sideVertices[j++]=lowerY;
                sideVertices[j++]=-z1;
                sideVertices[j++]=x2;
                sideVertices[j++]=lowerY;
                sideVertices[j++]=-z2;
                sideVertices[j++]=nextX;
                sideVertices[j++]=upperY;
                sideVertices[j++]=-nextZ;

                // Each quad maps the full texture: (0,1),(1,0),(0,0) and then (0,1),(1,1),(1,0),
                // matching its six vertices in order.
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=0;
            }
            // Equal on every outer pass: y = 0.5 and r ≈ 0.866 at latitude π/6.
            lastY=RADIUS*(float)Math.sin(start1);
            lastR=RADIUS*(float)Math.cos(start1);
            angle2+=0.09817477f;

            //calc for top new surface
            topVertices[m++]=0;
            topVertices[m++]=lastY;
            topVertices[m++]=0;
            topVertices[m++]=ringX;
            topVertices[m++]=lastY;
            topVertices[m++]=-ringZ;
            topVertices[m++]=nextX;
            topVertices[m++]=lastY;
            topVertices[m++]=-nextZ;

            topTextureCoordinates[n++]=0;
            topTextureCoordinates[n++]=1;
            topTextureCoordinates[n++]=1;
            topTextureCoordinates[n++]=0;
            topTextureCoordinates[n++]=0;
            topTextureCoordinates[n++]=0;
        }

        //calc for end
        for(int q=0;q<2;q++){
            // The two passes build the two halves of the tube wall. `q`=1 joins the z ≤ 0 profile
            // of radius 1.0 at x=0 to radius 1.2 at x=LENGTH; `q`=0 mirrors it onto z ≥ 0 by
            // swapping the ends and negating the scales.
            float xc=LENGTH;
            float xa;
            float scaleA;
            float scaleB;
            float xd;
            float xb;
            if(q==1){
                xa=LENGTH;
                xd=0.0f;
                xb=0.0f;
                scaleA=1.2f;
                scaleB=1.0f;
            }
            else{
                xa=0.0f;
                xd=LENGTH;
                xb=LENGTH;
                xc=0.0f;
                scaleA=-1.0f;
                scaleB=-1.2f;
            }
            // Same latitude sweep as the sphere, -π/2 to π/6, so at x=0 the wall's profile lines
            // up with the sphere's edge.
            float angle1=-1.5707964f;
            for(int i1=0;i1<CIRC_SEGMENTS;i1++){
                float y1=(float)Math.sin(angle1)*RADIUS;
                float za=(float)Math.cos(angle1)*scaleA;
                float zb=(float)Math.cos(angle1)*scaleB;
                angle1+=0.06544985f;
                float y2=(float)Math.sin(angle1)*RADIUS;
                float za2=(float)Math.cos(angle1)*scaleA;
                float zb2=(float)Math.cos(angle1)*scaleB;

                sideVertices[j++]=xa;
                sideVertices[j++]=y1;
                sideVertices[j++]=-za;
                sideVertices[j++]=xb;
                sideVertices[j++]=y2;
                sideVertices[j++]=-zb2;
                sideVertices[j++]=xc;
                sideVertices[j++]=y2;
                sideVertices[j++]=-za2;

                sideVertices[j++]=xa;
                sideVertices[j++]=y1;
                sideVertices[j++]=-za;
                sideVertices[j++]=xd;
                sideVertices[j++]=y1;
                sideVertices[j++]=-zb;
                sideVertices[j++]=xb;
                sideVertices[j++]=y2;
                sideVertices[j++]=-zb2;

                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=0;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=1;
                sideTextureCoordinates[k++]=0;
            }
        }

        //calc for surfaces
        float inner=-lastR;
        float outer=inner-0.2f;
        topVertices[m++]=0;
        topVertices[m++]=lastY;
        topVertices[m++]=-inner;

        topVertices[m++]=LENGTH;
        topVertices[m++]=lastY;
        topVertices[m++]=-(lastR+0.2f);

        topVertices[m++]=0;
        topVertices[m++]=lastY;
        topVertices[m++]=inner;

        topVertices[m++]=0;
        topVertices[m++]=lastY;
        topVertices[m++]=-inner;

        topVertices[m++]=LENGTH;
        topVertices[m++]=lastY;
        topVertices[m++]=-outer;

        topVertices[m++]=LENGTH;
        topVertices[m++]=lastY;
        topVertices[m++]=-(lastR+0.2f);

        topTextureCoordinates[n++]=0;
        topTextureCoordinates[n++]=1;
        topTextureCoordinates[n++]=1;
        topTextureCoordinates[n++]=0;
        topTextureCoordinates[n++]=0;
        topTextureCoordinates[n++]=0;
        topTextureCoordinates[n++]=0;
        topTextureCoordinates[n++]=1;
        topTextureCoordinates[n++]=1;
        topTextureCoordinates[n++]=1;
        topTextureCoordinates[n++]=1;
        topTextureCoordinates[n++]=0;

        //calc for side mount
        float angle1=-1.5707964f;
        // End cap at x=LENGTH: each step fills a horizontal strip from z = -1.2·cos to +1.2·cos
        // between two latitudes, covering the tube's radius-1.2 end from the bottom up to π/6.
        for(int i2=0;i2<CIRC_SEGMENTS;i2++){
            float y=(float)Math.sin(angle1)*RADIUS;
            float z=(float)Math.cos(angle1)*-1.2f;
            angle1+=0.06544985f;
            float y1=(float)Math.sin(angle1)*RADIUS;
            float z1=(float)Math.cos(angle1)*-1.2f;

            sideVertices[j++]=LENGTH;
            sideVertices[j++]=y;
            sideVertices[j++]=z;

            sideVertices[j++]=LENGTH;
            sideVertices[j++]=y1;
            sideVertices[j++]=-z1;

            sideVertices[j++]=LENGTH;
            sideVertices[j++]=y1;
            sideVertices[j++]=z1;

            sideVertices[j++]=LENGTH;
            sideVertices[j++]=y;
            sideVertices[j++]=z;

            sideVertices[j++]=LENGTH;
            sideVertices[j++]=y;
            sideVertices[j++]=-z;

            sideVertices[j++]=LENGTH;
            sideVertices[j++]=y1;
            sideVertices[j++]=-z1;

            sideTextureCoordinates[k++]=0;
            sideTextureCoordinates[k++]=1;
            sideTextureCoordinates[k++]=1;
            sideTextureCoordinates[k++]=0;
            sideTextureCoordinates[k++]=0;
            sideTextureCoordinates[k++]=0;
            sideTextureCoordinates[k++]=0;
            sideTextureCoordinates[k++]=1;
            sideTextureCoordinates[k++]=1;
            sideTextureCoordinates[k++]=1;
            sideTextureCoordinates[k++]=1;
            sideTextureCoordinates[k++]=0;
        }

        //4 bytes per float
        renderer.mSidePositions=ByteBuffer.allocateDirect(sideVertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)renderer.mSidePositions.put(sideVertices)).position(0);

        // Like the side positions above, each buffer is direct memory in native byte order, sized
        // at 4 bytes per float. After `put`, which leaves the position at the end, it is rewound
        // to 0 so reading starts at the first value. The Buffer cast binds `position` to the
        // base-class method that every Java version has.
        renderer.mSideTextureCoordinates=ByteBuffer.allocateDirect(sideTextureCoordinates.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)renderer.mSideTextureCoordinates.put(sideTextureCoordinates)).position(0);

        renderer.mTopPositions=ByteBuffer.allocateDirect(topVertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)renderer.mTopPositions.put(topVertices)).position(0);

        renderer.mTopTextureCoordinates=ByteBuffer.allocateDirect(topTextureCoordinates.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer)renderer.mTopTextureCoordinates.put(topTextureCoordinates)).position(0);

    }

}
