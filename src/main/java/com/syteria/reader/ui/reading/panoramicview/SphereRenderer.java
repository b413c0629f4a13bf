/*
 * Draws one page bitmap on the inside of a textured sphere, for single-item panoramas. The
 * constructor builds a 36 by 36 grid of quads, each as two triangles, into direct position and
 * texture buffers. onSurfaceCreated clears stale GL handles. onSurfaceChanged then sets the
 * projection, builds the program, uploads the texture and binds both attribute arrays, and it must
 * run before the first onDrawFrame. Each frame starts from an identity model matrix, rotates it by
 * the inherited pitch, yaw and roll, and multiplies it with the projection. getMvpMatrix then
 * resets the model matrix, so the angles are absolute and do not add up across frames.
 */
package com.syteria.reader.ui.reading.panoramicview;

import static java.lang.Math.cos;
import static java.lang.Math.sin;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.syteria.reader.domain.book.PageGroup;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//单张全景处理类
public class SphereRenderer extends BaseRenderer {
    private PageGroup source;
    private int program;
    private int positionAttrib;
    private int mvpUniform;
    private int texCoordAttrib;
    /**
     * 36 stacks x 36 slices x 6 vertices = 7776.
     */
    private int vertexCount;//球面顶点个数
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int textureId;


    // 投影矩阵
    private final float[] projectionMatrix = new float[16];
    // 模型矩阵
    final float[] modelMatrix = new float[16];
    // 最后起作用的 4x4 矩阵,由modelMatrix与projectionMatrix相乘而得
    final float[] mvpMatrix = new float[16];
    Context context;


    public SphereRenderer(Context context, PageGroup pageGroup) {
        this.context = context;
        this.source = pageGroup;
        buildSphereMesh();
    }


    /**
     * 球面的坐标
     * <p>
     * 原始的OpenGL是没有绘制球体的函数，所以我们要利用球面参数方程获得球面上各个点
     */
    public void buildSphereMesh() {

        // Slices split the sphere around the axis and stacks split it from pole to pole. More of
        // either gives a smoother sphere and more vertices.
        int DEFAULT_SLICES = 36;//球截取的面数，个数越多越接近球面
        int DEFAULT_STACKS = 36;
        float radius = 1;
        // 2π/36, that is 10 degrees per slice. It is halved for latitude, so the stacks step 5
        // degrees from 0 to π.
        double angelY = 2 * Math.PI / DEFAULT_SLICES;
        // Texture step of 1/36, used for both u and v. u runs 0..1 across the slices and v runs
        // 0..1 from pole to pole.
        double angelZ = 1.0f / DEFAULT_STACKS;
        ArrayList<Float> list = new ArrayList<Float>();//記錄球面上各个点的坐标
        ArrayList<Float> t2 = new ArrayList<Float>();//記錄球面上各个点映射纹理的坐标
        //根據球面參數方程求出各個點，從而生成球面
        for (int Z_index = 0; Z_index < DEFAULT_STACKS; Z_index++) {
            for (int Y_index = 0; Y_index < DEFAULT_SLICES; Y_index++) {
                //纹理坐标
                float t2x = (float) (Y_index * angelZ);
                float t2y = (float) (Z_index * angelZ);
                float t2x1 = (float) (Y_index * angelZ);
                float t2y1 = (float) ((Z_index + 1) * angelZ);
                float t2x2 = (float) ((Y_index + 1) * angelZ);
                float t2y2 = (float) ((Z_index + 1) * angelZ);
                t2.add(t2x);
                t2.add(t2y);
                t2.add(t2x1);
                t2.add(t2y1);
                t2.add(t2x2);
                t2.add(t2y2);
                t2.add(t2x2);
                t2.add(t2y2);
                t2.add(t2x2);
                t2.add(t2y);
                t2.add(t2x);
                t2.add(t2y);
                //计算球面上各个点的坐标
                float ltpX = (float) (radius * sin(Z_index * angelY / 2) * cos(Y_index * angelY));
                float ltpY = (float) (radius * sin(Z_index * angelY / 2) * sin(Y_index * angelY));
                float ltpZ = (float) (radius * cos(Z_index * angelY / 2));
                float lbpX = (float) (radius * sin((Z_index + 1) * angelY / 2) * cos(Y_index * angelY));
                float lbpY = (float) (radius * sin((Z_index + 1) * angelY / 2) * sin(Y_index * angelY));
                float lbpZ = (float) (radius * cos((Z_index + 1) * angelY / 2));
                float rbpX = (float) (radius * sin((Z_index + 1) * angelY / 2) * cos((Y_index + 1) * angelY));
                float rbpY = (float) (radius * sin((Z_index + 1) * angelY / 2) * sin((Y_index + 1) * angelY));
                float rbpZ = (float) (radius * cos((Z_index + 1) * angelY / 2));
                float rtpX = (float) (radius * sin(Z_index * angelY / 2) * cos((Y_index + 1) * angelY));
                float rtpY = (float) (radius * sin(Z_index * angelY / 2) * sin((Y_index + 1) * angelY));
                float rtpZ = (float) (radius * cos(Z_index * angelY / 2));
                // The second and third components are swapped (X, Z, Y), so the poles lie on the
                // GL y axis. Each quad becomes two triangles that share the left-top and
                // right-bottom corners.
                list.add(ltpX);
                list.add(ltpZ);
                list.add(ltpY);
                list.add(lbpX);
                list.add(lbpZ);
                list.add(lbpY);
                list.add(rbpX);
                list.add(rbpZ);
                list.add(rbpY);
                list.add(rbpX);
                list.add(rbpZ);
                list.add(rbpY);
                list.add(rtpX);
                list.add(rtpZ);
                list.add(rtpY);
                list.add(ltpX);
                list.add(ltpZ);
                list.add(ltpY);
            }
        }
        // Positions have 3 floats per vertex and texture coordinates 2, so both arrays below match
        // vertexCount.
        vertexCount = list.size() / 3;
        float[] tempData = new float[vertexCount * 2];
        for (int i = 0; i < tempData.length; i++) {
            tempData[i] = t2.get(i);
        }
        // GL reads the arrays straight from these direct, native-order buffers on every draw call.
        // They are fields so they stay alive between frames.
        texCoordBuffer = ByteBuffer.allocateDirect(tempData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.put(tempData);
        texCoordBuffer.position(0);


        float[] data = new float[vertexCount * 3];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        vertexBuffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(data);
        vertexBuffer.position(0);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {

        // modelMatrix is identity here, either from onSurfaceChanged or from the previous
        // getMvpMatrix. The rotations are applied in the order pitch, yaw, negated roll.
        Matrix.rotateM(modelMatrix, 0, pitch, 1.0f, 0.0f, 0.0f);
        // 绕y轴旋转
        Matrix.rotateM(modelMatrix, 0, yaw, 0.0f, 1.0f, 0.0f);
        // 绕z轴旋转
        Matrix.rotateM(modelMatrix, 0, -roll, 0.0f, 0.0f, 1.0f);
        // 背景颜色设定
        GLES20.glClearColor(1.0F, 1.0F, 1.0F, 1.0F);
        //设置缓冲区的值
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // 激活指定纹理单元
        GLES20.glActiveTexture (GLES20.GL_TEXTURE0);
        // 绑定纹理ID到纹理单元
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // 将矩阵值传递给 shader
        GLES20.glUniformMatrix4fv(mvpUniform, 1, false, getMvpMatrix (), 0);
        //开始绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }

    /**
     * 投影和模型矩阵编写
     *
     * @return 投影矩阵与模型矩阵相乘后的矩阵
     */
    public float[] getMvpMatrix() {
        // The result is projection times model. Resetting the model afterwards keeps the next
        // frame's rotations from adding to this one.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, modelMatrix, 0);
        // 恢复模型矩阵为单位阵
        Matrix.setIdentityM(modelMatrix, 0);
        return mvpMatrix;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // 新的渲染环境中旧的句柄已失效
        program = 0;
        textureId = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        //设置视口大小
        GLES20.glViewport(0, 0, width, height);
        //开启表面裁剪
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        float ratio = (float) width / height;
        // 设置视锥体
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -1, 1, 1, 20);

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);
        // 移动变换
        Matrix.translateM(projectionMatrix, 0, 0, 0, -2);
        // 缩放
        Matrix.scaleM(projectionMatrix, 0, 4, 4, 4);
        //程序加载到渲染环境中
        if (program != 0) {
            int[] shaderCount = new int[1];
            int[] shaders = new int[2];
            GLES20.glGetAttachedShaders(program, shaders.length, shaderCount, 0, shaders, 0);
            for (int i = 0; i < shaderCount[0]; i++) {
                GLES20.glDeleteShader(shaders[i]);
            }
            GLES20.glDeleteProgram(program);
        }
        program = ShaderUtils.createShaderProgram(context);
        // The program stays current, so onDrawFrame can set the uniform without binding it again.
        GLES20.glUseProgram(program);
        // 绑定顶点的attribute并把顶点赋值给它
        positionAttrib = GLES20.glGetAttribLocation(program, "aPosition");
        // 矩阵变量赋值
        mvpUniform = GLES20.glGetUniformLocation(program, "uProjectMatrix");
        // 纹理的attribute并把纹理赋值给它
        texCoordAttrib = GLES20.glGetAttribLocation(program, "aTextureCoord");
        // 加载纹理
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = ShaderUtils.loadTexture(context, source);

        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        // 允许操作
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
    }
}
