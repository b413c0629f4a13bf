/*
 * Draws one flat white quad over the renderer's page area from a direct float buffer; each draw
 * call refills the buffer from the rectangle, then renders it as a triangle strip.
 */
package com.syteria.reader.ui.reading.curlpage;

import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One page of the page-curl renderer: a page-sized quad drawn flat over the renderer's page
 * area, in white.
 */
public class CurlPage {
	private final RectF rect = new RectF(-1f, 1f, 1f, -1f);
	/**
	 * Four vertices of three floats at four bytes each; native byte order lets GL read the direct
	 * buffer as it is.
	 */
	private final FloatBuffer vertices = ByteBuffer.allocateDirect(4 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final float[] color = {1f, 1f, 1f, 1f};

	public synchronized void draw(GL10 gl) {
		vertices.position(0);
		// This corner order makes the strip's two triangles cover the whole rectangle.
		vertices.put(new float[]{rect.left, rect.top, 0f, rect.left, rect.bottom, 0f, rect.right, rect.top, 0f, rect.right, rect.bottom, 0f});
		vertices.position(0);
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
