/*
 * Draws a set of GlLayer objects on a translucent, top-most OpenGL ES 2.0 surface, each placed by
 * an AnimationValue that a Transition can drive. Main-thread calls such as addNode, removeNode,
 * setTransform and setAnimation never touch state directly; they queue tasks through the
 * overridden post, which runs each batch on the main looper while holding the entries lock. Every
 * frame, the render thread takes the same lock to detach removed layers, attach new ones, advance
 * animations and render all entries in insertion order.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.AnimationUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlView extends GLSurfaceView {
	private int backgroundColor = Color.argb(0, 0, 0, 0);
	/**
	 * Filled by removeNode and drained at the start of the next frame, so detach runs on the
	 * render thread.
	 */
	private LinkedList<GlLayer> pendingDetach = new LinkedList<GlLayer>();
	private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
	/**
	 * Iteration order is render order. The map is also the lock that keeps a main-thread task
	 * batch and a frame from interleaving.
	 */
	private LinkedHashMap<GlLayer, RenderEntry> entries = new LinkedHashMap<GlLayer, GlView.RenderEntry>();
	private LayerUpdateListener listener;

	private static class RenderEntry {
		public Transition animation = null;
		public AnimationValue transform = null;
	}

	private class GlRenderer implements Renderer {
		private float[] matrix = new float[16];

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			float[] projection = new float[16];
			// Centred orthographic box: for an 800x600 surface, x spans -400..400 and y spans
			// -300..300.
			float left = (-width) / 2.f;
			float top = (height) / 2.f;
			float right = width / 2.f;
			float bottom = (-height) / 2.f;
			float depthNear = 0;
			float depthFar = Integer.MAX_VALUE;
			Matrix.orthoM(projection, 0, left, right, bottom, top, depthNear,
					depthFar);

			float[] m = new float[16];
			Matrix.setIdentityM(m, 0);
			// The rotation negates y, then the translation moves the origin, so pixel (0,0) lands
			// at (-400,300), the top-left, and (800,600) at (400,-300), the bottom-right: layers
			// work in top-left, y-down pixels.
			Matrix.translateM(m, 0, left, top, 0.0f);
			Matrix.rotateM(m, 0, 180.f, 1.0f, 0.0f, 0.0f);
			Matrix.multiplyMM(matrix, 0, projection, 0, m, 0);

			synchronized (entries) {
				Iterator<Map.Entry<GlLayer, RenderEntry>> iter = entries
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<GlLayer, RenderEntry> entry = iter.next();
					// Each layer is attached again so it picks up the matrix for the new size.
					entry.getKey().attach(matrix);
				}
			}
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			// Channels are scaled from 0..255 to GL's 0..1; the default colour is fully
			// transparent.
			GLES20.glClearColor(Color.red(backgroundColor) / 255.0f,
					Color.green(backgroundColor) / 255.0f,
					Color.blue(backgroundColor) / 255.0f,
					Color.alpha(backgroundColor) / 255.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			synchronized (entries) {
				Iterator<GlLayer> iter = pendingDetach.iterator();
				while (iter.hasNext()) {
					GlLayer node = iter.next();
					node.detach();
				}
				pendingDetach.clear();

				Iterator<Map.Entry<GlLayer, RenderEntry>> iter2 = entries
						.entrySet().iterator();
				while (iter2.hasNext()) {
					Map.Entry<GlLayer, RenderEntry> entry = iter2.next();
					GlLayer layer = entry.getKey();
					RenderEntry state = entry.getValue();
					// Layers added since the last frame are attached here, on the render thread,
					// with the current matrix.
					if (!layer.isAttached())
						layer.attach(matrix);

					if (state.animation != null) {
						// A transition without a start begins from the layer's current transform,
						// so a new animation continues from wherever the layer is.
						if (state.animation.getStart() == null)
							state.animation.setStart(state.transform);
						state.animation.advance(AnimationUtils
								.currentAnimationTimeMillis());
						state.transform = state.animation.computeValue();
						// A finished animation is dropped, leaving its final value as the static
						// transform.
						if (state.animation.isFinished())
							state.animation = null;
					}
					layer.setTransformMatrix(state.transform.toMatrix());
					layer.setAlpha(state.transform.getAlpha());
					layer.render();
				}
			}
		}
	}

	public GlView(Context context, LayerUpdateListener listener) {
		super(context);
		this.listener = listener;

		setEGLContextClientVersion(2);
		setZOrderOnTop(true);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setRenderer(new GlRenderer());
	}

	public GlView(Context context) {
		this(context, null);
	}

	public void setGlViewListener(LayerUpdateListener listener) {
		this.listener = listener;
	}

	public AnimationValue getTransform(GlLayer layer) {
		synchronized (entries) {
			RenderEntry state = entries.get(layer);
			return state != null ? state.transform : null;
		}
	}

	public void addNode(final GlLayer layer, final AnimationValue transform) {
		assert isOnMainThread();
		post(new Runnable() {
			@Override
			public void run() {
				RenderEntry state = new RenderEntry();
				state.transform = transform;
				state.animation = null;
				entries.put(layer, state);
			}
		});
	}

	public void removeNode(final GlLayer layer) {
		assert isOnMainThread();
		post(new Runnable() {
			@Override
			public void run() {
				RenderEntry state = entries.get(layer);
				assert (state != null);
				if (state.animation != null) {
					state.animation.cancel();
					state.animation = null;
				}

				entries.remove(layer);
				// The layer is only queued here; its GL resources are released on the next frame.
				pendingDetach.add(layer);
				notifyDetached(layer);
			}
		});
	}

	public void setTransform(final GlLayer layer,
			final AnimationValue transform) {
		assert isOnMainThread();
		assert transform != null;
		post(new Runnable() {
			@Override
			public void run() {
				RenderEntry state = entries.get(layer);
				assert (state != null);
				// An explicit transform cancels a running animation so the next frame does not
				// overwrite it.
				if (state.animation != null) {
					state.animation.cancel();
					state.animation = null;
				}

				state.transform = transform;
			}
		});
	}

	public void setAnimation(final GlLayer layer, final Transition animation) {
		assert isOnMainThread();
		assert animation != null;
		post(new Runnable() {
			@Override
			public void run() {
				RenderEntry state = entries.get(layer);
				assert (state != null);
				// Only one animation runs per layer; the old one is cancelled before the new one
				// takes over.
				if (state.animation != null) {
					state.animation.cancel();
					state.animation = null;
				}

				state.animation = animation;
			}
		});
	}

	@Override
	public void setBackgroundColor(int color) {
		// Only stored as the renderer's clear colour; the view's own background is left unchanged.
		backgroundColor = color;
	}

	@Override
	public boolean post(Runnable task) {
		// The first task of an empty batch schedules one main-looper message; later tasks join the
		// queue and run in that same message, in order. Always reports success.
		if (pendingTasks.size() == 0) {
			Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					synchronized (entries) {
						// Tasks run under the entries lock, so no frame sees a batch half-applied.
						while (!pendingTasks.isEmpty()) {
							Runnable task = pendingTasks.poll();
							task.run();
						}
					}
					pendingTasks.clear();
					return true;
				}
			});
			handler.sendEmptyMessage(0);
		}
		pendingTasks.add(task);
		return true;
	}

	private void notifyDetached(GlLayer layer) {
		LayerUpdateListener current = listener;
		if (current != null)
			current.onUpdate(this, layer);
	}

	private boolean isOnMainThread() {
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
