/*
 * Loads GLSL source from assets, compiles and links it into a GLES 2 program, and uploads the
 * group's first bitmap as a 2D texture. Both createShaderProgram and loadTexture issue GL calls,
 * so they need a current GLES 2 context on the GL thread. SphereRenderer calls them from
 * onSurfaceChanged.
 */
package com.syteria.reader.ui.reading.panoramicview;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.syteria.reader.domain.book.PageGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShaderUtils {

    /**
     * Asset-relative paths. They are public and mutable, so changing them before
     * createShaderProgram selects other shader files.
     */
    public static String vertexShaderPath = "vertex.glsl";
    public static String fragmentShaderPath = "fragment.glsl";

    /**
     * 创建需要使用的program
     *
     * @return program_id
     */
    public static int createShaderProgram(Context context) {
        //获取Vertex Shader和Fragment Shader文件中的源码
        String vertexSource = readAssetText(context, vertexShaderPath);
        String fragmentSource = readAssetText(context, fragmentShaderPath);
        // Compiles and links the two sources and returns the new program handle.
        return buildProgram(vertexSource, fragmentSource);
    }

    /**
     * 编译
     */
    public static int buildProgram(String vertex, String fragment) {
        // The sources are compiled and linked, and the program handle is returned without any
        // status being read.
        int mProgram = GLES20.glCreateProgram();
        // mFragmentShader
        int mFragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        // Vertex
        int mVertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(mVertexShader, vertex);
        GLES20.glShaderSource(mFragmentShader, fragment);
        // 编译
        GLES20.glCompileShader(mVertexShader);
        GLES20.glCompileShader(mFragmentShader);

        GLES20.glAttachShader(mProgram, mVertexShader);
        GLES20.glAttachShader(mProgram, mFragmentShader);
        GLES20.glLinkProgram(mProgram);
        // Deleting after linking only flags the shaders. They stay attached to the program until
        // it is deleted, which is why SphereRenderer can still find them with
        // glGetAttachedShaders.
        GLES20.glDeleteShader(mVertexShader);
        GLES20.glDeleteShader(mFragmentShader);
        return mProgram;
    }

    /**
     * 使用InputStreamReader读取glsl文件中内容
     *
     * @return glsl文件内容
     */
    public static String readAssetText(Context context, String path) {
        StringBuffer sb = new StringBuffer();
        try (InputStreamReader isr = new InputStreamReader(context.getAssets().open(path));
             BufferedReader br = new BufferedReader(isr)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Line breaks are dropped, so the shader files must not use // comments or
                // preprocessor lines, which depend on line ends.
                sb.append(line);
            }
        } catch (IOException e) {
            // On a read error, whatever was read so far is returned, which may be an empty string.
            e.printStackTrace();
        }

        return sb.toString();

    }

    /**
     * 加载纹理的方法
     * 需要放在GLThread中运行
     */
    public static int loadTexture(Context context, PageGroup source) {
        // Uses only item 0 of the group. The new texture is left bound to GL_TEXTURE_2D.
        final int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        final int textureId = textureIds[0];
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        //过滤方式
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //边界填充方式
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source.getItem(0).getBitmap(), 0);
        return textureId;
    }
}
