/*
 * Holds the yaw, pitch and roll angles that touch handling writes and subclasses read when
 * drawing. Its three GLSurfaceView callbacks do nothing until a subclass overrides them.
 */
package com.syteria.reader.ui.reading.panoramicview;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BaseRenderer implements GLSurfaceView.Renderer {
    //偏航
    public float yaw;
    //俯仰
    public float pitch;
    //横滚
    public float roll;


    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {

    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int i, int i1) {

    }

    @Override
    public void onDrawFrame(GL10 gl10) {

    }
}
