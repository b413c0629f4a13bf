package com.syteria.reader.ui.reading.panoramicview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.syteria.reader.domain.book.PageGroup;
import com.syteria.reader.domain.book.PageItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 6张图片全景处理类
 *
 */

public class CubeMapRenderer extends BaseRenderer {

    /**
     * Static, so all instances share these bitmaps; each renderer draws its own copies in
     * faceBitmaps, where faceBitmaps[i] comes from page item i and is drawn with faceRotations[i].
     */
    public static Bitmap[] faces = new Bitmap[6];//2D bitmaps that will make up the 6 faces of a cube
    private Bitmap[] faceBitmaps = new Bitmap[6];//this renderer's own face bitmaps
    public boolean ready = true;
    //顶点坐标，
    private float[] vertices = {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };
    //纹理坐标
    private float[] texCoords = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Only one texture name is used, and onDrawFrame uploads each face into it just before drawing
     * that face.
     */
    private int[] textureIds = new int[1];//Texture name array for storing texture name for binding
    private PageGroup source;
    //每个面的旋转角度
    private float[] faceRotations = {
            180f,
            0f,
            270f,
            90f,
            270f,
            90f
    };

    /**
     * Direct buffers in native byte order are needed because GL reads the data outside the Java
     * heap.
     */
    public CubeMapRenderer(PageGroup pageGroup) {
        source = pageGroup;
        // The vertex buffer (4 bytes per float, and 3 floats per vertex)
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuf.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);

        // The texture coordinate buffer (4 bytes per float, and 2 floats per coordinate)
        byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        texCoordBuffer = byteBuf.asFloatBuffer();
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clear the color and the depth buffer
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Load the identity matrix
        gl.glLoadIdentity();

        // Enable the vertex and texture coordinate arrays
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        //Point to our vertex buffer
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

        gl.glTranslatef(0, 0, 0);

        //Rotate up
        gl.glRotatef(pitch, 1f, 0, 0);

        //Rotate around
        gl.glRotatef(yaw, 0, 1f, 0);

        // Draw each face
        //绘制每个面
        for (int i = 0; i < 6; i++) {
            // Face i is uploaded into the single bound texture on every frame, which costs six
            // uploads per frame.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, faceBitmaps[i], 0);
            // Faces 0-3 turn about the y axis to form the walls, and faces 4-5 turn about the x
            // axis for top and bottom. Each face is then pushed out 1 unit, so the 2x2 quad
            // becomes one side of a cube around the camera.
            gl.glPushMatrix();
            //Rotate the current face
            if (i < 4) {
                gl.glRotatef(faceRotations[i], 0, 1f, 0);
            } else {
                gl.glRotatef(faceRotations[i], 1f, 0, 0);
            }

            gl.glTranslatef(0, 0, 1f);

            //Draw the plane with the loaded texture
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            // Restores the pitch and yaw matrix for the next face.
            gl.glPopMatrix();
        }
        //关闭指定的功能
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Sets the current viewport of the GLSurface
        gl.glViewport(0, 0, width, height);

        // Select the Projection Matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);

        // Load the identity matrix
        gl.glLoadIdentity();

        // Set up the perspective projection
        GLU.gluPerspective(gl, 90f, (float) width / (float) height, 0.1f, 50.0f);

        // Select the Model View Matrix
        gl.glMatrixMode(GL10.GL_MODELVIEW);

        // Load the identity matrix
        gl.glLoadIdentity();
    }

    @Override
    //初始化加载6张图片，然后保存在faces数组里
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The browser creates this renderer only for groups of 6 items, which matches the six
        // slots of faces.
        for (int i = 0; i < source.getSize(); i++) {
            PageItem item = source.getItem(i);
            Matrix m = new Matrix();
            // Each bitmap is copied with the flip and with filtering on; the flips, texCoords and
            // faceRotations must be changed together.
            if (i < 4) { // 4张图片渲染需做水平翻转
                m.setScale(-1, 1);
            } else {// 2张图片渲染需做垂直翻转
                m.setScale(1, -1);
            }
            int w = item.getWidth();
            int h = item.getHeight2();
            Bitmap temp = Bitmap.createBitmap(item.getBitmap(), 0, 0, w, h, m, true);
            faceBitmaps[i] = temp;
            faces[i] = temp;
        }

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        // Set the background's color to white
        gl.glClearColor(1f, 1f, 1f, 1f);

        // Enable Smooth Shading, default not really needed.
        gl.glShadeModel(GL10.GL_SMOOTH);

        // Depth buffer setup.
        gl.glClearDepthf(1.0f);

        // Enables depth testing.
        gl.glEnable(GL10.GL_DEPTH_TEST);

        // The type of depth testing to do.
        gl.glDepthFunc(GL10.GL_LEQUAL);

        //初始化纹理图片
        gl.glEnable(GL10.GL_TEXTURE_2D);
        // Create the Texture name array
        gl.glGenTextures(1, textureIds, 0);
        // Bind the current texture name (we only have one) to be the currently active texture in OpenGL.
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
        //缩小后的处理方式：线性过滤
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        // 放大后的处理方式
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

        // Face 0 is uploaded once so the texture has storage before the first frame; onDrawFrame
        // replaces it for each face.
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, faceBitmaps[0], 0);

    }
}
