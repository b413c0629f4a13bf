/*
 * Lifecycle, key and result callbacks go first to ManagedApplication, except onDestroy, which
 * calls the root page directly. getEventHandler returns null until setRootPage is given a page.
 * The activity also tracks screen rotation for its listeners and keeps the screen on while a
 * MANUAL dismiss mode is registered. It locks orientation across nested modal sessions and adjusts
 * font scale, brightness and system bars. Component lookup and registration are passed to a
 * ComponentStack.
 */
package com.syteria.core.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.EnumSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An activity that hosts a tree of PageNodes. It is the root NodeHost of its root page and a
 * ComponentHost for the pages' contexts. Every callback goes to the ManagedApplication, which
 * tells its listeners and then this activity's event handler, which passes it on to the root page.
 */
public class ManagedActivity extends Activity implements NodeHost, ComponentHost {

	/** Hears the screen's rotation in degrees (0, 90, 180, 270). */
	public interface OnScreenRotationChangedListener {
		void onScreenRotationChanged(int rotation);
	}

	/** Passes the activity's callbacks on to the root page. */
	public final class EventHandler {
		public void onCreate(ManagedActivity activity, Bundle savedInstanceState) {
			rootPage.onActivityCreate(activity, savedInstanceState);
		}

		public void onResume(ManagedActivity activity) {
			rootPage.onActivityResume(activity);
		}

		public void onPause(ManagedActivity activity) {
			rootPage.onActivityPause(activity);
		}

		/** The pages stopped when the activity paused. */
		public void onStop(ManagedActivity activity) {
		}

		public void onConfigurationChanged(ManagedActivity activity, Configuration newConfig) {
			rootPage.onActivityConfigurationChanged(activity, newConfig);
		}

		public void onWindowFocusChanged(ManagedActivity activity, boolean hasFocus) {
			// Losing window focus is passed to the root page as hidden = true.
			rootPage.onActivityHiddenChanged(activity, !hasFocus);
		}

		public void onActivityResult(ManagedActivity activity, int requestCode, int resultCode, Intent data) {
			rootPage.onActivityResult(activity, requestCode, resultCode, data);
		}

		public boolean onKeyDown(ManagedActivity activity, int keyCode, KeyEvent event) {
			return rootPage.onActivityKeyDown(activity, keyCode, event);
		}

		public boolean onKeyUp(ManagedActivity activity, int keyCode, KeyEvent event) {
			return rootPage.onActivityKeyUp(activity, keyCode, event);
		}

		public boolean onBackPressed(ManagedActivity activity) {
			return rootPage.onActivityBackPressed(activity);
		}
	}

	private final ComponentStack componentStack = new ComponentStack();
	/**
	 * Copy-on-write, so a listener may add or remove listeners while onConfigurationChanged
	 * iterates; the loop sees a snapshot.
	 */
	private final CopyOnWriteArrayList<OnScreenRotationChangedListener> rotationListeners = new CopyOnWriteArrayList<OnScreenRotationChangedListener>();
	/**
	 * An EnumSet keeps no counts, so registering a mode twice and removing it once clears it.
	 */
	private final EnumSet<DismissMode> appCallbacks = EnumSet.noneOf(DismissMode.class);
	private PageNode rootPage;
	private EventHandler eventHandler;
	private int rotation;
	/**
	 * Nesting depth of modal sessions.
	 */
	private int modalSessions;
	private int savedOrientation;
	private int pageIndex;

	/**
	 * Each call makes a new EventHandler, and null clears both. The host is set before the content
	 * view is read; if the page has no content view, the current one stays.
	 */
	public final void setRootPage(PageNode page) {
		rootPage = page;
		eventHandler = page == null ? null : new EventHandler();
		if (page != null) {
			page.setHost(this);
			if (page.getContentView() != null)
				setContentView(page.getContentView());
		}
	}

	public final EventHandler getEventHandler() {
		return eventHandler;
	}

	private ManagedApplication getManagedApplication() {
		return (ManagedApplication) getApplication();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before forwarding, so the first configuration change compares against the
		// rotation at creation.
		rotation = currentRotation();
		getManagedApplication().onCreate2(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		getManagedApplication().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getManagedApplication().onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getManagedApplication().onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (rootPage != null)
			rootPage.onActivityDestroy(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getManagedApplication().onConfigurationChanged(this, newConfig);
		int newRotation = currentRotation();
		// Listeners hear only real rotation changes, not other configuration changes.
		if (newRotation != rotation) {
			rotation = newRotation;
			for (OnScreenRotationChangedListener listener : rotationListeners)
				listener.onScreenRotationChanged(rotation);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getManagedApplication().onWindowFocusChanged(this, hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getManagedApplication().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Super runs only when the application did not consume the key.
		return getManagedApplication().onKeyDown(this, keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return getManagedApplication().onKeyUp(this, keyCode, event) || super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		if (!getManagedApplication().onBackPressed(this))
			super.onBackPressed();
	}

	private int currentRotation() {
		// Display rotation is 0 to 3, so ROTATION_270 (3) gives 270 degrees.
		return 90 * getWindowManager().getDefaultDisplay().getRotation();
	}

	public final void addOnScreenRotationChangedListener(OnScreenRotationChangedListener listener) {
		// A listener added twice is kept once, so it hears each change once.
		rotationListeners.addIfAbsent(listener);
	}

	public final void removeOnScreenRotationChangedListener(OnScreenRotationChangedListener listener) {
		rotationListeners.remove(listener);
	}

	/** The page shown now, as the reading frame last reported it. */
	public final void pageIndexChanged(int newPageIndex) {
		pageIndex = newPageIndex;
	}

	/** While a MANUAL dismiss mode is registered the screen stays on. */
	public final void addAppCallback(DismissMode mode) {
		appCallbacks.add(mode);
		updateKeepScreenOn();
	}

	public final void removeAppCallback(DismissMode mode) {
		appCallbacks.remove(mode);
		updateKeepScreenOn();
	}

	private void updateKeepScreenOn() {
		// Only MANUAL affects the flag; with only other modes registered it stays cleared.
		if (appCallbacks.contains(DismissMode.MANUAL))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public final void setFontScale(float scale) {
		// Works on a copy and skips the update when the scale is already equal.
		Configuration config = new Configuration(getResources().getConfiguration());
		if (Float.compare(config.fontScale, scale) == 0)
			return;
		config.fontScale = scale;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
	}

	/** 0..1, or a negative value for the system's brightness. */
	public final void setBrightness(float brightness) {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness = brightness;
		getWindow().setAttributes(attributes);
	}

	/** A modal page (a full-screen gallery) keeps the screen in its current orientation. */
	public final void beginModalSession() {
		// Only the first of nested sessions saves and locks the orientation. With begin, begin,
		// end the lock stays, and the second end restores the saved orientation.
		if (modalSessions++ == 0) {
			savedOrientation = getRequestedOrientation();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
	}

	public final void endModalSession() {
		// An end without a matching begin is ignored.
		if (modalSessions > 0 && --modalSessions == 0)
			setRequestedOrientation(savedOrientation);
	}

	public final void showControls() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	public final void hideControls() {
		// Sticky immersive mode hides the bars again after the user swipes them in.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	// ---- NodeHost: the root of its page tree

	@Override
	public ComponentHost getScope() {
		return this;
	}

	@Override
	public NodeHost getParent2() {
		// A null parent marks the top of the page tree.
		return null;
	}

	/** Going back from the root page closes the activity. */
	@Override
	public boolean handleBack(PageNode child) {
		// Finishes whatever the child is, because the page tree ends here.
		finish();
		return true;
	}

	@Override
	public boolean handleUp(PageNode child) {
		// There is nothing above the root to go up to.
		return false;
	}

	@Override
	public boolean canGoBack(PageNode child) {
		return false;
	}

	@Override
	public boolean isRoot() {
		return true;
	}

	// ---- ComponentHost

	@Override
	public <T> T getComponent(Class<T> type) {
		// A null type finds nothing.
		if (type == null)
			return null;
		// The raw Class cast fits findComponent's parameter, and the result is cast to T without a
		// check.
		return (T) componentStack.findComponent((Class) type);
	}

	@Override
	public boolean addComponent(LifecycleListener component) {
		return componentStack.addComponent(component);
	}

	@Override
	public boolean removeComponent(LifecycleListener component) {
		return componentStack.removeComponent(component);
	}
}
