/*
 * Opens a full-screen GL gallery when the reader taps a gallery block or an interactive image on
 * the current page, or puts two fingers on the same one. While the gallery is closed, onTouch
 * calls tryOpenGallery. That method hit-tests the page, records the target in pendingTarget, draws
 * the page into a background bitmap, and shows a GlGallery inside a BalloonDialog inside a modal
 * session. Once the gallery is open, each touch goes to the gallery until its listener reports
 * onDestroyed, which undoes the opening steps. GalleryAdapter turns the HitTarget into
 * GalleryItems: one per gallery cell, or a single item for an interactive image, each placed over
 * its page rectangle.
 */
package com.syteria.reader.ui.reading.gesture;

import android.graphics.Color;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedActivity;
import com.syteria.core.ui.DragHandler;
import com.syteria.core.ui.ReadingItem;
import com.syteria.reader.common.cache.BitmapCache;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.PageDrawable;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.ui.general.BalloonDialog;
import com.syteria.reader.ui.general.BitmapBackground;
import com.syteria.reader.ui.general.GalleryItem;
import com.syteria.reader.ui.general.GalleryItemHost;
import com.syteria.reader.ui.general.GlGallery;
import com.syteria.reader.ui.general.TextDrawable;
import com.syteria.reader.ui.general.Transform;
import com.syteria.reader.ui.reading.IdListDrawFilter;
import com.syteria.reader.ui.reading.ReadingFeature;

public class GalleryTouchHandler extends ReadingItem {

	private static enum HitType {
		Unknown, Gallery, InteractiveImage
	}

	/**
	 * Adapter bound to a single HitTarget, fixed when the gallery is opened.
	 */
	private class GalleryAdapter extends GlGallery.GalleryAdapter {
		private GalleryTouchHandler.HitTarget target;

		public GalleryAdapter(HitTarget hittarget) {
			this.target = hittarget;
		}

		/**
		 * An invalid target gives 0 items, a gallery gives its cell count, and an interactive
		 * image gives 1.
		 */
		@Override
		public int getCount() {
			if (!target.isValid())
				return 0;
			if (target.isGallery()) {
				GalleryData gallerydata = target.getGallery();
				return gallerydata.getCellCount();
			}
			if (target.isInteractiveImage())
				return 1;
			else
				return 0;
		}

		/**
		 * Returns null when no page item is found, which is the case for a gallery cell whose kind
		 * is not 0. With the flag set, the item gets an immutable ARGB_8888 copy of the bitmap
		 * instead of the page item's own bitmap.
		 */
		@Override
		public GalleryItem createItem(final int i, GalleryItemHost galleryitemhost, boolean flag) {
			PageItem pageItem = null;
			Rect bounds = null;
			GalleryData gallerydata;
			if (target.isInteractiveImage()) {
				pageItem = target.layout.getLinkAt(target.index);
				bounds = target.layout.getImageRect(target.index);
			} else {
				if (target.isGallery()) {
					gallerydata = target.getGallery();
					if (gallerydata.getCellKind(i) == 0) {
						pageItem = gallerydata.getCell(i);
						Rect rect1 = gallerydata.getCellRect(i);
						Rect rect2 = target.layout.getBlockRect(target.index);
						// The cell rect is relative to its block, so it is shifted by the block's
						// top-left corner. A cell (10, 20, 110, 120) in a block at left 50, top
						// 200 gives (60, 220, 160, 320).
						bounds = new Rect(rect1.left + rect2.left, rect1.top
								+ rect2.top, rect1.right + rect2.left,
								rect1.bottom + rect2.top);
					}
				}
			}
			if (pageItem == null)
				return null;
			Bitmap bitmap;
			if (flag)
				bitmap = pageItem.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
			else
				bitmap = pageItem.getBitmap();
			// The scale maps the bitmap width onto the on-page width; bounds 300 wide and a bitmap
			// 600 wide give 0.5, applied to both axes around the bounds centre.
			float f = (float) bounds.width() / (float) bitmap.getWidth();
			Transform transform = new Transform(new float[] {
					bounds.centerX(), bounds.centerY(), 0.0f }, 0.0f, f, f);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inScaled = false;
			Bitmap alpha = BitmapCache.decodeResource(
					GalleryTouchHandler.this.activity,
					R.drawable.reading__shared__pic_shadow_pressed, options);
			BitmapBackground bitmapbackground = new BitmapBackground(bitmap,
					alpha);
			return new GalleryItem(activity, bitmapbackground, transform,
					galleryitemhost) {
				@Override
				public Bitmap createTitleBitmap(int i1, int j1, int k1) {
					PageItem pageitem = getPageItem();
					int l1 = i1 - k1 * 2;
					// With no main title and no subtitle, there is no title bitmap.
					if (TextUtils.isEmpty(pageitem.getStyle().getMainTitle())
							&& TextUtils.isEmpty(pageitem.getStyle().getSubTitle()))
						return null;
					TextDrawable textdrawable = createTitleDrawable(pageitem
							.getStyle().getMainTitle(), l1, true);
					TextDrawable textdrawable1 = createTitleDrawable(pageitem
							.getStyle().getSubTitle(), l1, false);
					int i2 = GalleryTouchHandler.this.titleShadow
							.getIntrinsicHeight();
					int j2 = Math.max(textdrawable.getIntrinsicHeight()
							+ textdrawable1.getIntrinsicHeight(), k1 * 2);
					int k2 = i2 + j2;
					Bitmap bitmap1 = BitmapCache.createBitmap(i1, k2,
							android.graphics.Bitmap.Config.ARGB_8888);
					android.graphics.Canvas canvas = new android.graphics.Canvas(
							bitmap1);
					// The shadow fills the top strip, and the background fills the rest below it.
					GalleryTouchHandler.this.titleBackground.setBounds(0, i2,
							i1, k2);
					GalleryTouchHandler.this.titleBackground.draw(canvas);
					GalleryTouchHandler.this.titleShadow.setBounds(0, 0, i1, i2);
					GalleryTouchHandler.this.titleShadow.draw(canvas);
					canvas.save();
					canvas.translate(k1, i2);
					textdrawable.setBounds(0, 0, l1, textdrawable
							.getIntrinsicHeight());
					textdrawable.draw(canvas);
					canvas.restore();
					canvas.save();
					// The subtitle starts directly below the main title's intrinsic height, inside
					// the side padding.
					canvas.translate(k1, i2
							+ textdrawable.getIntrinsicHeight());
					textdrawable1.setBounds(0, 0, l1, j2);
					textdrawable1.draw(canvas);
					canvas.restore();
					return bitmap1;
				}

				// Looks up the page item again from the target on each call, by cell index for a
				// gallery and by the target index otherwise.
				public PageItem getPageItem() {
					if (GalleryTouchHandler.GalleryAdapter.this.target.isGallery())
						return GalleryTouchHandler.GalleryAdapter.this.target
								.getGallery().getCell(i);
					else
						return GalleryTouchHandler.GalleryAdapter.this.target.layout
								.getLinkAt(GalleryTouchHandler.GalleryAdapter.this.target.index);
				}

				@Override
				public boolean isInteractive() {
					return GalleryTouchHandler.GalleryAdapter.this.target.isInteractiveImage();
				}
			};
		}

		/**
		 * Main titles use size 18 and subtitles size 14, white and wrapped to the given width.
		 */
		private TextDrawable createTitleDrawable(String s, int i, boolean flag) {
			TextDrawable textdrawable = new TextDrawable(activity);
			textdrawable.setText(s);
			textdrawable.setTextColor(Color.WHITE);
			float textSize;
			if (flag)
				textSize = 18;
			else
				textSize = 14;
			textdrawable.setTextSize(textSize);
			textdrawable.setLayoutWidth(i);
			return textdrawable;
		}
	}

	/**
	 * Names what a touch hit: the index of a block or page in the page layout, and whether that is
	 * a gallery or an interactive image.
	 */
	private class HitTarget {
		private int index;
		private GalleryTouchHandler.HitType type;
		private PageDrawable layout;

		/**
		 * A negative index or the Unknown type makes the target invalid, and an invalid target
		 * yields no gallery items.
		 */
		public boolean isValid() {
			boolean flag;
			if (index >= 0 && type != HitType.Unknown)
				flag = true;
			else
				flag = false;
			return flag;
		}

		/**
		 * Compares only type and index, not layout; used to check that two fingers landed on the
		 * same target.
		 */
		public boolean isSameAs(GalleryTouchHandler.HitTarget hittarget) {
			boolean flag;
			if (hittarget == null)
				flag = false;
			else if (type == hittarget.type && index == hittarget.index)
				flag = true;
			else
				flag = false;
			return flag;
		}

		public boolean isGallery() {
			boolean flag;
			if (type == HitType.Gallery)
				flag = true;
			else
				flag = false;
			return flag;
		}

		public boolean isInteractiveImage() {
			boolean flag;
			if (type == HitType.InteractiveImage)
				flag = true;
			else
				flag = false;
			return flag;
		}

		public GalleryData getGallery() {
			return layout.getTextRun(index);
		}

		/**
		 * The gallery opens on the block's active cell, or on item 0 for an interactive image.
		 */
		public int getDefaultIndex() {
			int i;
			if (isInteractiveImage())
				i = 0;
			else
				i = getGallery().getActiveCell();
			return i;
		}

		public HitTarget(PageDrawable drawable, int i, GalleryTouchHandler.HitType hittype) {
			index = i;
			type = hittype;
			layout = drawable;
		}
	}

	private final Activity activity;
	private final ReadingFeature readingView;
	private final Drawable titleBackground;
	private BalloonDialog dialog;
	private final DragHandler gestureDetector;
	private GalleryTouchHandler.HitTarget pendingTarget;
	private final Drawable titleShadow;
	private GlGallery gallery;

	public GalleryTouchHandler(Activity activity1, ReadingFeature readingView) {
		gallery = null;
		activity = activity1;
		this.readingView = readingView;
		gestureDetector = new DragHandler();
		titleShadow = activity1.getResources().getDrawable(
				R.drawable.reading__shared__pic_title_shadow);
		titleBackground = activity1.getResources().getDrawable(
				R.drawable.reading__shared__pic_title_background);
	}

	/**
	 * An anchor under the point is a gallery candidate, which counts only when the point lies
	 * inside the active cell, shifted by the block origin, and that cell's kind is 0. A miss there
	 * returns null without trying the page index. With no anchor, a page index at the point makes
	 * an interactive-image target.
	 */
	private HitTarget hitTest(PageDrawable pagedrawable, float f, float f1) {
		if (pagedrawable == null)
			return null;
		Point point = new Point((int) f, (int) f1);
		int i = pagedrawable.getAnchorAt(point);
		if (i >= 0) {
			Rect rect = pagedrawable.getBlockRect(i);
			GalleryData gallerydata = pagedrawable.getTextRun(i);
			int j = gallerydata.getActiveCell();
			Rect rect1 = gallerydata.getCellRect(j);
			Rect rect2 = new Rect(rect1.left + rect.left, rect1.top + rect.top,
					rect1.right + rect.left, rect1.bottom + rect.top);
			if (rect2.contains(point.x, point.y)
					&& gallerydata.getCellKind(j) == 0)
				return new HitTarget(pagedrawable, i, HitType.Gallery);
			else
				return null;
		}
		i = pagedrawable.getPageIndexAt(point);
		if (i >= 0)
			return new HitTarget(pagedrawable, i, HitType.InteractiveImage);
		else
			return null;
	}

	/**
	 * A gallery that has never been created counts as Closed.
	 */
	private GlGallery.GalleryStatus getGalleryStatus() {
		GlGallery.GalleryStatus galleryStatus;
		if (gallery == null)
			galleryStatus = GlGallery.GalleryStatus.Closed;
		else
			galleryStatus = gallery.getGlGalleryStatus();
		return galleryStatus;
	}

	/**
	 * Checks in order: a non-empty current position, a page drawable with at least one section or
	 * page, and at most two pointers. Any failure turns detection off. Only after all of them is a
	 * hit target searched for.
	 */
	private boolean tryOpenGallery(
			final View view,
			final MotionEvent event,
			final boolean handled,
			final ReadingItem.TouchListener touchListener) {
		BookRange bookrange = readingView.getCurrentPosition();
		if (bookrange == null || bookrange.isEmpty()) {
			setDetecting(false);
			return false;
		}
		PageDrawable pagedrawable = readingView.getPageDrawable();
		if (pagedrawable.getSectionCount() < 1
				&& pagedrawable.getTotalPages() < 1) {
			setDetecting(false);
			return false;
		}
		if (event.getPointerCount() > 2) {
			setDetecting(false);
			return false;
		}
		HitTarget hittarget;
		final boolean[] handled2 = new boolean[1];
		// With two fingers, only action code 5 is accepted, and both pointers must hit the same
		// valid target.
		if (event.getPointerCount() == 2) {
			if (event.getActionMasked() != 5) {
				setDetecting(false);
				return false;
			}

			hittarget = hitTest(pagedrawable, event.getX(0), event.getY(0));
			if (hittarget == null
					|| !hittarget.isValid()
					|| !hittarget.isSameAs(hitTest(pagedrawable, event.getX(1), event
							.getY(1)))) {
				setDetecting(false);
				return false;
			}
		}
		else {
			// all other cases falls on isolate finger providing input
			assert event.getPointerCount() == 1;

			// A single finger opens the gallery only when the DragHandler reports a tap during
			// this very event; the one-element array lets the listener set the flag.
			handled2[0] = false;
			gestureDetector.detect(view, event, handled,
					new DragHandler.DragListener() {
						@Override
						public void onTap(ReadingItem readingitem, View view1,
								PointF pointf) {
							handled2[0] = true;
						}

						@Override
						public void onTouchDown(View view1, PointF pointf) {
						}

						@Override
						public void onTouchUp(View view1, PointF pointf) {
						}

						@Override
						public void onTouchCancel(View view1, PointF pointf) {
						}
					});
			if (!handled2[0])
				return false;

			hittarget = hitTest(pagedrawable, event.getX(0), event.getY(0));
			if (hittarget == null
					|| !hittarget.isValid())
				return false;
		}

		if (hittarget == null || !hittarget.isValid())
			return false;

		((ManagedActivity) activity).beginModalSession();

		// rebuild gallery.
		pendingTarget = hittarget;
		// an isolate bitmap representing backgound
		int i = readingView.getReadingWidth();
		int j = readingView.getReadingHeight();

		// Snapshot of the page view at the centre of the reading area, used as the gallery
		// background. The filter gets the target index as an excluded id for a gallery and as an
		// allowed id for an image.
		Bitmap bitmap = BitmapCache.createBitmap(i,
				j,
				android.graphics.Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		IdListDrawFilter idlistdrawfilter = new IdListDrawFilter();
		if (hittarget.isGallery())
			idlistdrawfilter.addExcludedId(hittarget.index);
		else
			idlistdrawfilter.addAllowedId(hittarget.index);
		canvas.setDrawFilter(idlistdrawfilter);
		readingView.getPageView(i / 2, j / 2).draw(canvas);

		// Rotation index times -90 degrees, passed to normalizeAngle with bounds 0 and 360;
		// rotation index 1 gives -90 before normalizing.
		float f = normalizeAngle(
				-1 * 90 * activity.getWindowManager().getDefaultDisplay().getRotation(),
				0, 360);
		dialog = new BalloonDialog(activity, true);

		gallery = new GlGallery(activity, new GlGallery.GalleryListener() {

			// Reverses the opening steps: dismiss the dialog, release holding and detection,
			// re-enable scrolling, and end the modal session.
			@Override
			public void onDestroyed() {
				dialog.dismiss();
				setHolding(false);
				setDetecting(false);
				readingView.enableScroll();
				((ManagedActivity) activity).endModalSession();
			}

			@Override
			public void onClosed(int i1, int j1) {
				// When the two indices differ, and the target is a gallery with the first index in
				// the cell range, the page's gallery view shows that cell.
				if (i1 == j1 || pendingTarget == null)
					return;
				if (!pendingTarget.isGallery())
					return;

				GalleryData gallerydata = pendingTarget.getGallery();
				if (i1 >= 0 && i1 < gallerydata.getCellCount()) {
					readingView.getPageView(10, 10)
							.getGalleryView(pendingTarget.index)
							.setShowingImageIndex(i1);
				}
			}
		}, readingView, f);

		// The dialog cannot be cancelled, so the back key is handled below: on release it closes
		// the gallery through its own animation, not by dismissing the dialog.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialoginterface, int l, KeyEvent keyevent) {
				if (keyevent.getAction() == KeyEvent.ACTION_UP && l == KeyEvent.KEYCODE_BACK) {
					gallery.close();
					return true;
				}
				return false;
			}
		});

		BitmapBackground bitmapbackground = new BitmapBackground(bitmap);
		gallery.setBackgroundModel(bitmapbackground);
		gallery.setAdapter(new GalleryAdapter(hittarget));
		gallery.setDefaultSelect(hittarget.getDefaultIndex());
		dialog.setContentView(gallery);
		dialog.show();
		readingView.disableScroll();
		// The item holds the touch stream and the gallery starts in Opening, so later events go to
		// the gallery in onTouch.
		setHolding(true);
		gallery.setGlGalleryStatus(GlGallery.GalleryStatus.Opening);
		return true;
	}

	@Override
	protected void onTouch(
			final View view, 
			final MotionEvent event, 
			final boolean handled, 
			final ReadingItem.TouchListener touchListener) {
		
		GlGallery.GalleryStatus galleryStatus;
		// This check fails only for a null listener, which turns detection off.
		if (!(touchListener instanceof ReadingItem.TouchListener)) {
			setDetecting(false);
			return;
		}

		galleryStatus = getGalleryStatus();
		// Events that arrive while the gallery is closing are dropped.
		if (galleryStatus == GlGallery.GalleryStatus.Closing) {
			return;
		}
		
		if (!readingView.getReadingHost().isReady())
			return;

		if (galleryStatus != GlGallery.GalleryStatus.Closed) {
			gallery.detectGesture(view, event, handled, touchListener);
		} else {
			// The event that opened the gallery is also handed to it at once.
			if(tryOpenGallery(view, event, handled, touchListener)) {
				gallery.detectGesture(view, event, handled, touchListener);
			}
		}
		
		return;
	}

	/**
	 * Both detectors restart. Holding stays on for as long as the gallery is in any state other
	 * than Closed.
	 */
	@Override
	protected void onVisibilityChanged(View view, boolean flag) {
		gestureDetector.restart(view, flag);
		if (gallery != null)
			gallery.restartGesture(view, flag);
		boolean flag1;
		if (getGalleryStatus() != GlGallery.GalleryStatus.Closed)
			flag1 = true;
		else
			flag1 = false;
		setHolding(flag1);
	}
}
