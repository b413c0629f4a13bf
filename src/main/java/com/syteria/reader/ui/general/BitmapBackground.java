/*
 * Draws one bitmap in GL as a textured quad centred on the layer's origin, sized in the bitmap's
 * pixel units, with an optional second bitmap drawn first as a slightly larger quad beneath it.
 * onAttach builds the shader program and uploads the textures, so it needs a current GL context
 * and must run before onDraw. onDraw multiplies the model and transform matrices, sets blending
 * and the alpha uniform, then draws the shadow quad and then the image quad. onDetach frees the
 * textures and the program. The thumbnail is the image drawn on top and the bitmap is the shadow
 * beneath it.
 */
package com.syteria.reader.ui.general;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

/**
 * A GL layer that draws an image centred on its transform's origin at the image's pixel size,
 * over an optional shadow image stretched a little beyond it.
 */
public class BitmapBackground extends GlLayer {
	private static final String VERTEX_SHADER = "uniform mat4 uMatrix;attribute vec2 aPosition;attribute vec2 aTexCoord;varying vec2 vTexCoord;"
			+ "void main(){gl_Position=uMatrix*vec4(aPosition,0.0,1.0);vTexCoord=aTexCoord;}";
	/**
	 * Scaling all four channels by uAlpha suits the GL_ONE, GL_ONE_MINUS_SRC_ALPHA blend in
	 * onDraw, which expects colour already multiplied by alpha.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float;uniform sampler2D uTexture;uniform float uAlpha;varying vec2 vTexCoord;"
			+ "void main(){gl_FragColor=texture2D(uTexture,vTexCoord)*uAlpha;}";
	/**
	 * Fraction of the image size the shadow extends past each edge: a 100 px wide image gets a 108
	 * px wide shadow, 4 px on each side.
	 */
	private static final float SHADOW_MARGIN = 0.04f;

	private final Bitmap thumbnail;
	private final Bitmap bitmap;
	private int program = 0;
	private int imageTexture = 0;
	private int shadowTexture = 0;
	/**
	 * One set of corner texture coordinates, shared by every quad this layer draws, so it is built
	 * only once.
	 */
	private final FloatBuffer texCoords = GlUtil.toFloatBuffer(new float[] { 0, 1, 1, 1, 1, 0, 0, 0 });

	public BitmapBackground(Bitmap thumbnail) {
		this(thumbnail, null);
	}

	public BitmapBackground(Bitmap thumbnail, Bitmap bitmap) {
		this.thumbnail = thumbnail;
		this.bitmap = bitmap;
	}

	/** The image. */
	public Bitmap getThumbnail() {
		return thumbnail;
	}

	/** The shadow drawn under the image, or null. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onAttach() {
		program = GLES20.glCreateProgram();
		final int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
		final int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		// Deleting right after linking only flags the shaders; GL frees them together with the
		// program.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		imageTexture = upload(thumbnail);
		shadowTexture = bitmap == null ? 0 : upload(bitmap);
	}

	@Override
	protected void onDetach() {
		// Both names go in one call; without a shadow its name is 0, which glDeleteTextures
		// ignores.
		GLES20.glDeleteTextures(2, new int[] { imageTexture, shadowTexture }, 0);
		GLES20.glDeleteProgram(program);
	}

	@Override
	protected void onDraw() {
		final float[] matrix = new float[16];
		// The result is model times transform, so the transform applies to the vertices first and
		// the model matrix second.
		Matrix.multiplyMM(matrix, 0, getModelMatrix(), 0, getTransformMatrix(), 0);
		GLES20.glUseProgram(program);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), getAlpha());
		final float w = thumbnail.getWidth();
		final float h = thumbnail.getHeight();
		// The shadow is drawn first so the image covers its middle, leaving only the margin
		// visible around the image.
		if (shadowTexture != 0) {
			drawQuad(shadowTexture, w * (1 + 2 * SHADOW_MARGIN), h * (1 + 2 * SHADOW_MARGIN));
		}
		drawQuad(imageTexture, w, h);
	}

	/**
	 * Builds a fresh vertex buffer for a w by h quad on each call, binds the texture to unit 0 and
	 * draws it as a fan of four corners.
	 */
	private void drawQuad(int texture, float w, float h) {
		final float[] vertices = new float[8];
		GlUtil.putQuadVertices(vertices, 0, -w / 2, -h / 2, w, h);
		final int position = GLES20.glGetAttribLocation(program, "aPosition");
		final int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, GlUtil.toFloatBuffer(vertices));
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	}

	/**
	 * Returns the compiled shader name; the caller attaches it and may delete it once the program
	 * is linked.
	 */
	private static int compile(int type, String source) {
		final int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Creates and binds a texture with linear filtering, no mipmaps and edge clamping, then copies
	 * the bitmap into level 0; the texture is left bound.
	 */
	private static int upload(Bitmap image) {
		final int texture = GlUtil.createTexture();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
		return texture;
	}
}
