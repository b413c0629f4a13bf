/*
 * Builds a gallery widget from a GalleryData model: a paged image area plus either a strip of
 * clickable thumbnails or a row of page dots. bind must be called first, because it creates the
 * children. The measure, layout and draw overrides then size and place those children at
 * rectangles taken from the model, not through RelativeLayout rules. When the user pages, the
 * ImagesView listener updates the model's active cell, moves the thumbnail highlight or dot,
 * scrolls an overflowing strip and attaches a GIF drawable for GIF cells. Thumbnail clicks come
 * back through setShowingImageIndex to page the image area.
 */
package com.syteria.reader.ui.reading;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.qanzone.readercore.R;
import com.syteria.core.ui.LinearScrollView;
import com.syteria.reader.FileUtils;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.GifPage;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.ui.general.FlowPagesView;
import com.syteria.reader.ui.general.PagesView;
import com.syteria.reader.ui.general.UiUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GalleryView extends RelativeLayout {
	private GalleryData model;
	private int currentIndex;
	private ImagesView imagesView;
	private LinearScrollView thumbnailStrip = null;
	private Context context = null;
	/**
	 * Set in bind when the strip's natural size exceeds the image area along its own axis; only
	 * then does a page change scroll the strip to the selected thumbnail.
	 */
	private boolean overflowsHorizontally, overflowsVertically;
	private Drawable inactiveDot, activeDot;
	private int dotPadding;
	/**
	 * Built only when the model has no thumbnails; otherwise thumbnailStrip is built instead, so
	 * after bind exactly one of the two is non-null.
	 */
	private DotIndicator dotIndicator;

	public GalleryView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Must run before the view is measured, laid out or drawn, because those overrides read model
	 * without a null check. The model is stored before ImagesView is created because that
	 * constructor reads it.
	 */
	public void bind(GalleryData model, int currentIndex) {
		this.model = model;
		this.currentIndex = currentIndex;
		this.inactiveDot = getResources().getDrawable(
				R.drawable.general__shared__jindu_02);
		this.activeDot = getResources().getDrawable(
				R.drawable.general__shared__jindu_01);
		this.dotPadding = UiUtils.dip2px(getContext(), 2);

		this.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		int thumbnailCount = model.getThumbnailCount();
		// With thumbnails, the strip marks the current image; with none, one dot per cell is used
		// instead.
		if (thumbnailCount > 0) {
			thumbnailStrip = new LinearScrollView(this.context);

			// 添加imagesView以及thumbnailStrip
			this.imagesView = new ImagesView(this.context);

			// 设定imagesView以及thumbnailStrip的id
			this.imagesView.setId(1234567890);
			thumbnailStrip.setId(123456789);

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			switch (model.thumbnailPosition) {
			case left:
			case right:
				addView(imagesView, layoutParams2);
				{
					thumbnailStrip.setOrientation(LinearLayout.VERTICAL);
					addThumbnails(thumbnailCount);
					addView(thumbnailStrip, layoutParams);
					// measure(0, 0) passes UNSPECIFIED specs, which gives the strip's natural
					// height for comparison with the image area. A taller strip gets no gravity
					// and is scrolled on page change; a shorter one is centred.
					thumbnailStrip.measure(0, 0);
					if (thumbnailStrip.getMeasuredHeight() > getImagesBounds()
							.height())
						overflowsVertically = true;
					else
						thumbnailStrip.setGravity(Gravity.CENTER_VERTICAL);
				}
				break;
			case top:
			default:
				addView(imagesView, layoutParams2);
				{
					thumbnailStrip.setOrientation(LinearLayout.HORIZONTAL);
					addThumbnails(thumbnailCount);
					addView(thumbnailStrip, layoutParams);
					thumbnailStrip.measure(0, 0);
					if (thumbnailStrip.getMeasuredWidth() > getImagesBounds()
							.width())
						overflowsHorizontally = true;
					else
						thumbnailStrip.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}
			// Highlights the first thumbnail to match ImagesView's initial page 0. setSelected on
			// the outer frame propagates to the inner frame, whose StateListDrawable then shows
			// the selected background.
			thumbnailStrip.getChildAt(0).setSelected(true);
			imagesView.setEnabled(false);
		} else {

			android.widget.RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			android.widget.RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, which switches the rule on.
			layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			// 添加imagesView到gallery中
			this.imagesView = new ImagesView(this.context);
			addView(imagesView, layoutParams2);
			imagesView.setEnabled(false);

			// 设置imagesView的id，dots据此定位在其下方
			this.imagesView.setId(1234567890);

			// 添加dots
			dotIndicator = new DotIndicator(this.context, activeDot,
					inactiveDot);
			dotIndicator.setId(123456789);
			dotIndicator.setOrientation(LinearLayout.HORIZONTAL);
			dotIndicator.setGravity(Gravity.CENTER); // 子视图居中
			addDots(model.getCellCount());
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, -1); // 设置水平居中
			// Places the dot row under the view that carries this id, which is imagesView.
			layoutParams.addRule(RelativeLayout.BELOW, 1234567890);// 设置位于imagesView下方
			addView(dotIndicator, layoutParams);
			// Lights the first dot to match ImagesView's initial page 0.
			dotIndicator.select(0);

		}

		// A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the model's
		// title drawable.
		setWillNotDraw(false);

	}

	/**
	 * Row of dot frames, each holding one ImageView. select turns the previously selected dot
	 * inactive and the new one active. selectedIndex starts at 0, so the first call also resets
	 * dot 0. index must be below the child count, or getChildAt returns null and the cast fails.
	 */
	private static class DotIndicator extends LinearLayout {
		private int selectedIndex;
		private Drawable activeDrawable, inactiveDrawable;

		public DotIndicator(Context context, Drawable activDrawable,
				Drawable inactiveDrawable) {
			super(context);
			this.activeDrawable = activDrawable;
			this.inactiveDrawable = inactiveDrawable;
		}

		public void select(int index) {
			((ImageView) ((ViewGroup) getChildAt(selectedIndex)).getChildAt(0))
					.setImageDrawable(inactiveDrawable);
			((ImageView) ((ViewGroup) getChildAt(index)).getChildAt(0))
					.setImageDrawable(activeDrawable);
			selectedIndex = index;
		}
	}

	/**
	 * Adds one padded frame per thumbnail to thumbnailStrip, which must already exist. Each frame
	 * wraps an inner frame that holds an ImageView of the thumbnail bitmap, tagged with its index.
	 * A click reads that tag back and pages the image area to the index. The outer padding is 10
	 * dp on tablets and 5 dp otherwise.
	 */
	private void addThumbnails(int count) {
		int imageMargin = UiUtils.dip2px(getContext(),
				FileUtils.isTabletDevice(context) ? 10 : 5);
		int imagePadding = UiUtils.dip2px(getContext(), 2);
		for (int i = 0; i < count; i++) {
			FrameLayout frame = new FrameLayout(getContext());
			frame.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
			{
				// 添加item
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);

				FrameLayout frame2 = new FrameLayout(getContext());
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable
						.addState(
								new int[] { android.R.attr.state_selected },
								getResources()
										.getDrawable(
												R.drawable.iv_gallery_view_frame_background));
				// The empty state set matches every state, so it must come after the selected
				// entry, or it would win first and hide the highlight.
				stateListDrawable.addState(new int[0], new ColorDrawable(
						0x00000000));
				frame2.setBackground(stateListDrawable);
				frame2.setPadding(imagePadding, imagePadding, imagePadding,
						imagePadding);
				frame.addView(frame2, layoutParams);

				// 添加imageHolder
				PageItem pageItem = model.getThumbnail(i);
				ImageView imageHolder = new ImageView(getContext());
				FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				imageHolder.setImageBitmap(pageItem.getBitmap());
				imageHolder.setScaleType(ScaleType.CENTER_INSIDE);
				imageHolder.setTag(i);
				imageHolder.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						setShowingImageIndex(index);
					}
				});
				frame2.addView(imageHolder, layoutParams2);
			}

			{
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				thumbnailStrip.addView(frame, layoutParams);
			}
		}
	}

	/**
	 * Adds pageCount padded frames to dotIndicator, each holding one ImageView that starts
	 * inactive; DotIndicator.select relies on this exact frame-then-ImageView shape.
	 */
	private void addDots(int pageCount) {
		int imagePadding = UiUtils.dip2px(getContext(), 2);

		for (int i = 0; i < pageCount; i++) {
			FrameLayout frame = new FrameLayout(getContext());
			frame.setPadding(imagePadding, imagePadding, imagePadding,
					imagePadding);
			{
				// 添加imageHolder
				ImageView imageHolder = new ImageView(this.context);
				frame.addView(imageHolder, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				imageHolder.setImageDrawable(inactiveDot);
			}

			{
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				dotIndicator.addView(frame, layoutParams);
			}

		}
	}

	public FlowPagesView getImagesView() {
		return imagesView;
	}

	public Rect getImagesBounds() {
		return model.getImageBoundary();
	}

	/**
	 * Paged image area. It installs the adapter and page listener and shows page 0 only when the
	 * model has at least one cell; otherwise it has no adapter.
	 */
	public class ImagesView extends FlowPagesView {
		public ImagesView(Context context) {
			super(context);
			if (model.getCellCount() > 0) {
				setAdapter(new PageAdapter());
				setOnCurrentPageChangeListener(new OnPageChangeListener() {
					@Override
					public void onCurrentPageChanged(PagesView pagesView,
							PageSlot oldPage, PageSlot newPage) {
						PageCursor page = (PageCursor) newPage.getLocator();
						model.setActiveCell(page.index);
						if (thumbnailStrip != null) {
							if (oldPage != null) {
								PageCursor oldCursor = (PageCursor) oldPage
										.getLocator();
								// These bounds checks let the model have more cells than
								// thumbnails; pages past the last thumbnail change no highlight.
								if (oldCursor.index < thumbnailStrip.getChildCount())
									thumbnailStrip.getChildAt(oldCursor.index)
											.setSelected(false);
							}
							if (page.index < thumbnailStrip.getChildCount()) {
								thumbnailStrip.getChildAt(page.index).setSelected(true);

								switch (model.thumbnailPosition) {
									case left:
									case right:
										// Scrolls only if the strip overflowed at bind time,
										// bringing the selected thumbnail's top edge to the
										// strip's origin with a duration argument of 500.
										if (overflowsVertically)
											thumbnailStrip.scrollSmoothlyTo(
													0,
													thumbnailStrip
															.getChildAt(
																	page.index)
															.getTop(), 500,
													null, null);
										break;
									case top:
									default:
										// Same as the vertical case, but along the x axis using
										// the thumbnail's left edge.
										if (overflowsHorizontally)
											thumbnailStrip.scrollSmoothlyTo(
													thumbnailStrip
															.getChildAt(
																	page.index)
															.getLeft(), 0, 500,
													null, null);
								}
							}
						} else if (dotIndicator != null) {
							dotIndicator.select(page.index);
						}
						// Support for displaying gifs in the GalleryView
						int pageType = model.getCellKind(page.index);
						switch (pageType) {
							case 1:
								GifPage gifPageItem = (GifPage) model.getGifCells().get(page.index);

								GifDrawable gDrawable = gifPageItem.getGif();
								((ImagePage) newPage).gifView.setImageDrawable(gDrawable);
								break;
							case 0:
							default:
								break;
						}
						// Repaints the whole gallery, not just the pager, so the title and
						// indicators redraw too.
						GalleryView.this.invalidate();
					}
				});
				showPage(new PageCursor(0));
			}
		}

		/**
		 * Skips drawing every page when the canvas carries an IdListDrawFilter that excludes this
		 * gallery's currentIndex; with any other filter, or none, it draws normally.
		 */
		@Override
		public void dispatchDraw(Canvas canvas) {
			DrawFilter drawFilter = canvas.getDrawFilter();
			if (drawFilter != null && drawFilter instanceof IdListDrawFilter) {
				if (((IdListDrawFilter) drawFilter)
						.isExcluded(currentIndex)) {
					return;
				}
			}
			super.dispatchDraw(canvas);
		}

		private class PageCursor implements PagesView.PageLocator {
			private final int index;

			public PageCursor(int index) {
				this.index = index;
			}

			/**
			 * Wraps the target index cyclically into 0 to cellCount-1. Past the end, cellCount is
			 * subtracted until in range: index 2 with offset 3 and 4 cells gives 5, then 1. Below
			 * zero, offset is replaced by cellCount and the outer loop adds it: index 0 with
			 * offset -1 gives -1, then 3. cellCount must be positive, and ImagesView installs the
			 * adapter only when it is.
			 */
			@Override
			public PageLocator offset(int offset) {
				int newIndex = index;
				while (true) {
					newIndex += offset;
					// 将越界的索引循环回有效范围内
					while (true) {
						if (newIndex >= 0 && newIndex < model.getCellCount())
							return new PageCursor(newIndex);
						if (newIndex < 0) {
							offset = model.getCellCount();
							break;
						}
						newIndex -= model.getCellCount();
					}
				}
			}
		}

		/**
		 * Wraps one GifImageView as a flat page; applyBounds does nothing, and clipRect and
		 * expandRect return the rect unchanged.
		 */
		private class ImagePage extends FlowPage {
			private final PageCursor page;
			private final GifImageView gifView;

			public ImagePage(PageCursor page, GifImageView gifView) {
				this.page = page;
				this.gifView = gifView;
			}

			@Override
			public boolean isFlat() {
				return true;
			}

			@Override
			public PageLocator getLocator() {
				return page;
			}

			@Override
			public View getView() {
				return gifView;
			}

			@Override
			public void applyBounds(Rect bounds) {
			}

			@Override
			public Rect clipRect(Rect rect) {
				return rect;
			}

			@Override
			public Rect expandRect(Rect rect) {
				return rect;
			}

		}

		private class PageAdapter extends FlowPagesView.FlowPageAdapter {

			@Override
			protected PageSlot createPage(PageLayout holder,
					PageLocator locator, View convertView, ViewGroup container) {
				return createItem(holder, locator, convertView, container);
			}

			/**
			 * Page edges are index 0 and cellCount-1.
			 */
			@Override
			protected boolean isFirstPage(PageSlot slot) {
				PageCursor page = (PageCursor) slot.getLocator();
				return page.index == 0;
			}

			@Override
			protected boolean isLastPage(PageSlot slot) {
				PageCursor page = (PageCursor) slot.getLocator();
				return page.index == model.getCellCount() - 1;
			}

			/**
			 * Builds a CENTER_CROP view sized to the model's image boundary and fills it by cell
			 * kind. Kind 0 shows the cell bitmap. Kind 2 draws the play icon centred over the cell
			 * bitmap into a new ARGB_8888 bitmap. Kind 1 and any other kind are left empty here.
			 */
			protected FlowPage createItem(PageLayout holder, PageLocator locator,
					View convertView, ViewGroup container) {
				PageCursor page = (PageCursor) locator;
				final GifImageView gifiView = new GifImageView(
						ImagesView.this.getContext());
				gifiView.setScaleType(ScaleType.CENTER_CROP);
				Rect rect = model.getImageBoundary();
				android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
						rect.width(), rect.height());

				gifiView.setLayoutParams(layoutParams);
				int pageType = model.getCellKind(page.index);
				switch (pageType) {
					case 1:
						break;
					case 0:
						PageItem imagesPageItem = (PageItem) model.getImageCells().get(
								page.index);
						gifiView.setImageBitmap(imagesPageItem.getBitmap());
						break;
					case 2:
						PageItem audioPageItem = (PageItem) model.getImageCells().get(
								page.index);

						Bitmap audioBitmap = audioPageItem.getBitmap();
						Resources resources = ImagesView.this.getResources();
						Bitmap playBitmap = BitmapFactory.decodeResource(
								resources, R.drawable.para_audio_play);

						int bitMapWidth = audioBitmap.getWidth();
						int bitMapHeight = audioBitmap.getHeight();
						int playBitMapWidth = playBitmap.getWidth();
						int playBitMapHeight = playBitmap.getHeight();

						Bitmap tempBitmap = Bitmap.createBitmap(bitMapWidth,
								bitMapHeight, Config.ARGB_8888);
						Canvas tempCanvas = new Canvas(tempBitmap);
						tempCanvas.drawBitmap(audioBitmap, 0, 0, null);
						// Centres the icon: for a 200x100 cell bitmap and a 40x40 icon, it is
						// drawn at (80, 30).
						tempCanvas.drawBitmap(playBitmap, (bitMapWidth - playBitMapWidth) / 2,
								(bitMapHeight - playBitMapHeight) / 2, null);
						tempCanvas.save();
						tempCanvas.restore();
						gifiView.setImageBitmap(tempBitmap);

						break;
					default:
						break;

				}

				return new ImagePage(page, gifiView);
			}

		}

	}

	/**
	 * Pages the image area to index, which is used as given and not wrapped; thumbnail clicks also
	 * land here.
	 */
	public void setShowingImageIndex(int index) {
		imagesView.showPage(imagesView.new PageCursor(
				index));

	}

	/**
	 * Stretches the model's title drawable over the full view; onDraw runs before the children are
	 * dispatched, so it sits behind them.
	 */
	protected void onDraw(Canvas canvas) {

		model.getTitleDrawable().setBounds(0, 0,
				getWidth(), getHeight());
		model.getTitleDrawable()
				.draw(canvas);
	}

	/**
	 * Measures children to exact rectangles from the model and sets the gallery's own size to the
	 * model's width and height, ignoring the parent's specs. The strip or dot row always gets the
	 * image-list boundary's size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect imagesRect = model.getImageBoundary();
		Rect thumbnailRect = model.getImageListBoundary();

		if (thumbnailStrip != null) {
			imagesView
					.measure(MeasureSpec.makeMeasureSpec(
							imagesRect.width(),
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									imagesRect.height(),
									MeasureSpec.EXACTLY));
			thumbnailStrip.measure(MeasureSpec.makeMeasureSpec(
					thumbnailRect.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(thumbnailRect.height(),
							MeasureSpec.EXACTLY));
		} else {
			imagesView
					.measure(MeasureSpec.makeMeasureSpec(
							imagesRect.width(),
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									imagesRect.height(),
									MeasureSpec.EXACTLY));
			dotIndicator.measure(MeasureSpec.makeMeasureSpec(
					thumbnailRect.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(thumbnailRect.height(),
							MeasureSpec.EXACTLY));
		}

		setMeasuredDimension(model.getWidth(), model.getHeight());
	}

	/**
	 * Places the image area at the model's image boundary. The strip or dots go in the image-list
	 * boundary, shifted outward by the same 10 dp tablet or 5 dp padding used for thumbnail
	 * margins: left moves left, right moves right, top moves up and any other position moves down.
	 * A vertical strip spans the image area's height, and a horizontal strip or the dot row spans
	 * its width.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect imagesRect = model.getImageBoundary();
		imagesView.layout(imagesRect.left,
				imagesRect.top, imagesRect.right, imagesRect.bottom);
		Rect thumbnailRect = model.getImageListBoundary();

		int imagePadding = UiUtils.dip2px(getContext(),
				FileUtils.isTabletDevice(context) ? 10 : 5);
		if (thumbnailStrip != null) {
			switch (model.thumbnailPosition) {
				case left:
					thumbnailStrip.layout(thumbnailRect.left - imagePadding,
							imagesRect.top, thumbnailRect.right - imagePadding,
							imagesRect.bottom);
					break;
				case right:
					thumbnailStrip.layout(thumbnailRect.left + imagePadding,
							imagesRect.top, thumbnailRect.right + imagePadding,
							imagesRect.bottom);
					break;
				case top:
					thumbnailStrip.layout(imagesRect.left, thumbnailRect.top
									- imagePadding, imagesRect.right,
							thumbnailRect.bottom - imagePadding);
					break;
				default:
					thumbnailStrip.layout(imagesRect.left, thumbnailRect.top
									+ imagePadding, imagesRect.right,
							thumbnailRect.bottom + imagePadding);
					break;
			}
		} else {
			dotIndicator.layout(imagesRect.left, thumbnailRect.top
							+ imagePadding, imagesRect.right,
					thumbnailRect.bottom + imagePadding);
		}
	}

	/**
	 * Returns the model's slideEnabled flag as is.
	 */
	public boolean getSlideState() {
		return model.slideEnabled;
    }

}
