package com.syteria.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * A dialog that knows the dialogs shown with it over the same Activity: while it shows it is a
 * layer on the Activity's stack. Subclasses adjust the window before it shows and hear when it is
 * shown or hidden.
 */
public class LayeredDialog extends Dialog implements DialogLayer {
	private static final WeakHashMap<Activity, ArrayList<LayeredDialog>> LAYERS = new WeakHashMap<Activity, ArrayList<LayeredDialog>>();

	private final Window parentWindow;

	public LayeredDialog(Context context, int theme, Window parentWindow) {
		super(context, theme);
		this.parentWindow = parentWindow;
	}

	static DialogLayer getTopLayer(Activity activity) {
		final ArrayList<LayeredDialog> layers = LAYERS.get(activity);
		return layers == null || layers.isEmpty() ? null : layers.get(layers.size() - 1);
	}

	private ArrayList<LayeredDialog> layers() {
		ArrayList<LayeredDialog> layers = LAYERS.get(getHostActivity());
		if (layers == null) {
			layers = new ArrayList<LayeredDialog>();
			LAYERS.put(getHostActivity(), layers);
		}
		return layers;
	}

	@Override
	public final Activity getHostActivity() {
		return DensityUtil.getActivity(getContext());
	}

	/** Below this layer while it shows; the top layer while it does not. */
	@Override
	public DialogLayer getLowerLayer() {
		final ArrayList<LayeredDialog> layers = layers();
		final int index = layers.indexOf(this);
		if (index < 0) {
			return layers.isEmpty() ? null : layers.get(layers.size() - 1);
		}
		return index == 0 ? null : layers.get(index - 1);
	}

	/** The dialog shown below this one, if that is a layered dialog too. */
	public LayeredDialog getParentDialog() {
		final DialogLayer lower = getLowerLayer();
		return lower instanceof LayeredDialog ? (LayeredDialog) lower : null;
	}

	@Override
	public void show() {
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		adjustWindowParams(params);
		getWindow().setAttributes(params);
		super.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		final ArrayList<LayeredDialog> layers = layers();
		layers.remove(this);
		layers.add(this);
		onShown();
	}

	@Override
	protected void onStop() {
		layers().remove(this);
		onHidden();
		super.onStop();
	}

	protected void adjustWindowParams(WindowManager.LayoutParams params) {
		params.softInputMode = parentWindow != null ? parentWindow.getAttributes().softInputMode : params.softInputMode;
	}

	protected void onShown() {
	}

	protected void onHidden() {
	}
}
