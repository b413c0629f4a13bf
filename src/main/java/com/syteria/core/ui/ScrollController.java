package com.syteria.core.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;

import com.qanzone.readercore.R;
import com.syteria.core.async.ThreadUtils;
import com.syteria.reader.ReaderEnvironment;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

public abstract class ScrollController implements LinearScrollView2
{
	private final MediaController       touchDispatcher;
	private final MediaController       scrollChain;
	private final ViewGroup             container;
	private final DragHandler           dragHandler                 = new DragHandler();
	private final TapHandler           tapHandler  = new TapHandler();
	private final FlingScroller         flingScroller;
	private final Rect                  screenRect                 = new Rect( 0, 0, 0, 0 );
	private final Rect                  visibleRect                = new Rect( 0, 0, 0, 0 );
	private final RectF                 visibleRectF               = new RectF( 0f, 0f, 0f, 0f );
	private final LinkedList<WeakReference<View>>    trackedViews         = new LinkedList<WeakReference<View>>();
	private final LinkedList<ScrollObserver> scrollObservers = new LinkedList<ScrollObserver>();

	private final Rect                  contentRect                = new Rect();

	private ScrollbarMode               horizontalMode             = ScrollbarMode.ALWAYS;
	private ScrollbarMode               verticalMode               = ScrollbarMode.ALWAYS;
	private int                         horizontalOverscroll       = 0;
	private int                         verticalOverscroll         = 0;

	private ScrollState          scrollState                = ScrollState.IDLE;
	private boolean                     seekingHorizontal          = false;
	private boolean                     seekingVertical            = false;
	private boolean                     dragHorizontal             = false;
	private boolean                     dragVertical               = false;
	private SettleRunnable              settleRunnable             = null;
	private long                        idleStartTime              = System.currentTimeMillis();
	private long                        activeStartTime            = 0;
	private OnScrollListener scrollListener             = null;

	private boolean                     thumbsEnabled              = false;
	private boolean                     thumbsShown                = false;
	private final Rect                  verticalThumbBounds        = new Rect();
	private final Rect                  thumbPadding               = new Rect();
	private final Drawable[]            verticalThumbs             = new Drawable[2];
	private final Rect                  horizontalThumbBounds      = new Rect();
	private final Rect                  thumbInsets                = new Rect();
	private final Drawable[]            horizontalThumbs           = new Drawable[2];

	protected ScrollController( ViewGroup container )
	{
		this.container = container;
		flingScroller = new FlingScroller( this.container.getContext() );

		this.touchDispatcher = new MediaController();
		touchDispatcher.addHandler( new ScrollTouchHandler() );

		this.scrollChain = new MediaController();
		DisplayMetrics metrics = this.container.getResources().getDisplayMetrics();
		screenRect.set( 0, 0, metrics.widthPixels, metrics.heightPixels );
		visibleRect.set( screenRect );
		visibleRectF.set( screenRect );
		thumbPadding.set( 0, DensityUtil.dip2px( this.container.getContext(), 2.0f ), DensityUtil.dip2px( this.container.getContext(), 2.0f ), DensityUtil
				.dip2px( this.container.getContext(), 6.0f ) );
		// Index 0 holds the normal thumb and index 1 the seek thumb. Only the vertical side gets a
		// seek thumb here, so horizontal seeking stays off until setHorizontalThumbPressed
		// supplies one.
		verticalThumbs[ 0 ] = this.container.getResources().getDrawable( R.drawable.general__shared__thumb_default_vert );
		verticalThumbs[ 1 ] = this.container.getResources().getDrawable( R.drawable.general__shared__thumb_seek_vert );
		thumbInsets.set( DensityUtil.dip2px( this.container.getContext(), 2.0f ), 0, DensityUtil.dip2px( this.container.getContext(), 6.0f ), DensityUtil.dip2px(
				this.container.getContext(), 2.0f ) );
		horizontalThumbs[ 0 ] = this.container.getResources().getDrawable( R.drawable.general__shared__thumb_default_horz );

		scrollChain.addHandler( dragHandler );
		scrollChain.addHandler( tapHandler );
		scrollChain.setListener( new TouchListener() );
	}

	public boolean onInterceptTouch( MotionEvent motionEvent )
	{
		if ( !container.isEnabled() )
			return false;

		if ( !ReaderEnvironment.enabled )
			return false;

		touchDispatcher.onTouch( container, motionEvent );

		// Intercepts only once this controller has entered DRAG; taps and unclaimed moves stay
		// with the children.
		return scrollState == ScrollState.DRAG;
	}

	public boolean dispatchTouch( MotionEvent motionEvent )
	{
		if ( !container.isEnabled() )
			return false;

		touchDispatcher.onTouch( container, motionEvent );
		// Tap and drag events are fed to the chain only while idle; during any scroll the chain is
		// cancelled so the gesture is not also reported as a tap or long press. The event is
		// always consumed.
		if ( scrollState == ScrollState.IDLE )
			scrollChain.onTouch( container, motionEvent );
		else
			scrollChain.cancelTouch( container );
		return true;
	}

	/**
	 * Appends every ScrollObserver ancestor without clearing first, so calling it twice registers
	 * each one twice unless clearScrollParents runs between.
	 */
	public void collectScrollParents()
	{
		ViewParent parent = container.getParent();
		while ( parent != null )
		{
			if ( parent instanceof ScrollObserver )
			{
				scrollObservers.add( (ScrollObserver) parent );
			}
			parent = parent.getParent();
		}
	}

	public void clearScrollParents()
	{
		scrollObservers.clear();
	}

	/**
	 * Only the viewport size is recomputed from the container's new size; the position stays as it
	 * is and is not clamped.
	 */
	public void onLayoutChanged( boolean sizeChanged, int left, int top, int right, int bottom )
	{
		if ( sizeChanged )
		{
			offsetVisible( 0f, 0f );
		}
	}

	public void drawThumbs( Canvas canvas )
	{
		if ( !thumbsShown )
			return;

		int alpha = getThumbAlpha();
		if ( !horizontalThumbBounds.isEmpty() )
		{
			Drawable horizontalThumb = getActiveHorizontalThumb();
			canvas.save();
			// Thumb bounds are computed from the container's size; translating by the scroll
			// position draws them at the viewport's current place on the scrolled canvas.
			canvas.translate( visibleRect.left, visibleRect.top );
			canvas.clipRect( horizontalThumbBounds );
			horizontalThumb.setBounds( horizontalThumbBounds );
			horizontalThumb.setAlpha( alpha );
			horizontalThumb.draw( canvas );
			canvas.restore();
		}

		if ( !verticalThumbBounds.isEmpty() )
		{
			Drawable verticalThumb = getActiveVerticalThumb();
			canvas.save();
			canvas.translate( visibleRect.left, visibleRect.top );
			canvas.clipRect( verticalThumbBounds );
			verticalThumb.setBounds( verticalThumbBounds );
			verticalThumb.setAlpha( alpha );
			verticalThumb.draw( canvas );
			canvas.restore();
		}

		// Keeps redrawing while any thumb is visible so the idle fade advances each frame. It
		// stops once alpha reaches 0.
		if ( alpha > 0 )
			container.invalidate();
	}

	public void setTouchAttached( boolean attached )
	{
		if ( attached )
			touchDispatcher.cancelTouch( container );
	}

	public boolean isThumbVisible()
	{
		return getThumbAlpha() > 0;
	}

	public void scrollBy( int x, int y )
	{
		setContentBounds( contentRect.left, contentRect.top, contentRect.left + x, contentRect.top + y );
	}

	public void setContentWidth( int width )
	{
		setContentBounds( contentRect.left, contentRect.top, contentRect.left + width, contentRect.bottom );
	}

	public void setContentHeight( int height )
	{
		setContentBounds( contentRect.left, contentRect.top, contentRect.right, contentRect.top + height );
	}

	public Rect getContentRect()
	{
		return contentRect;
	}

	public void setContentRect( Rect contentRect )
	{
		setContentBounds( contentRect.left, contentRect.top, contentRect.right, contentRect.bottom );
	}

	public void setContentBounds( int left, int top, int right, int bottom )
	{
		if ( contentRect.left == left && contentRect.top == top && contentRect.right == right && contentRect.bottom == bottom )
		{
			return;
		}
		contentRect.set( left, top, right, bottom );
		// During a fling the content bounds have changed, so the fling restarts from the current
		// position with the new limits. Velocity is reduced to its sign (-1, 0 or 1), so the
		// scroller mostly settles inside the new bounds rather than keeping its speed.
		if ( scrollState == ScrollState.FLING )
		{
			flingScroller.fling( visibleRect.left, visibleRect.top, Math.round( Math.signum( flingScroller.getCurrVelocityX() ) ), Math.round( Math
					.signum( flingScroller.getCurrVelocityY() ) ), getMinScrollX(), getMaxScrollX(), getMinScrollY(), getMaxScrollY(), getHorizontalOverscrollLimit(), getVerticalOverscrollLimit() );
		}
	}

	public void scrollTo( int x, int y )
	{
		stopAnimations();
		setScrollState( ScrollState.IDLE );
		scrollByDelta( x, y );
	}

	public void jumpTo( int x, int y )
	{
		stopAnimations();
		setScrollState( ScrollState.IDLE );
		scrollToPoint( x, y );
	}

	/**
	 * Width of the overlap between content and viewport; 0 when they do not intersect.
	 */
	public int getVisibleWidth()
	{
		int start = Math.max( contentRect.left, visibleRect.left );
		return Math.max( 0, Math.min( visibleRect.right, contentRect.right ) - start );
	}

	/**
	 * Content width scrolled out past the left edge, capped at the content width and never
	 * negative.
	 */
	public int getLeftOverflow()
	{
		return Math.max( 0, Math.min( visibleRect.left - contentRect.left, contentRect.width() ) );
	}

	public int getContentWidth()
	{
		return contentRect.width();
	}

	public int getVisibleHeight()
	{
		int start = Math.max( contentRect.top, visibleRect.top );
		return Math.max( 0, Math.min( visibleRect.bottom, contentRect.bottom ) - start );
	}

	public int getTopOverflow()
	{
		return Math.max( 0, Math.min( visibleRect.top - contentRect.top, contentRect.height() ) );
	}

	public int getContentHeight()
	{
		return contentRect.height();
	}

	public int getRangeWidth()
	{
		return contentRect.width();
	}

	public int getRangeHeight()
	{
		return contentRect.height();
	}

	public boolean isThumbsShown()
	{
		return thumbsShown;
	}

	public void setThumbsShown( boolean shown )
	{
		thumbsShown = shown;
		container.invalidate();
	}

	public boolean isThumbsEnabled()
	{
		return thumbsEnabled;
	}

	public void setThumbsEnabled( boolean enabled )
	{
		this.thumbsEnabled = enabled;
	}

	public int getThumbInsetLeft()
	{
		return thumbInsets.left;
	}

	public int getThumbInsetTop()
	{
		return thumbInsets.top;
	}

	public int getThumbInsetRight()
	{
		return thumbInsets.right;
	}

	public int getThumbInsetBottom()
	{
		return thumbInsets.bottom;
	}

	public int getPadLeft()
	{
		return thumbPadding.left;
	}

	public int getPadTop()
	{
		return thumbPadding.top;
	}

	public int getPadRight()
	{
		return thumbPadding.right;
	}

	public int getPadBottom()
	{
		return thumbPadding.bottom;
	}

	public void setPadding( int left, int top, int right, int bottom )
	{
		thumbPadding.set( left, top, right, bottom );
	}

	public Drawable getHorizontalThumb()
	{
		return horizontalThumbs[ 0 ];
	}

	public void setHorizontalThumb( Drawable normalDrawable )
	{
		this.horizontalThumbs[ 0 ] = normalDrawable;
	}

	public Drawable getVerticalThumb()
	{
		return verticalThumbs[ 0 ];
	}

	public void setVerticalThumb( Drawable normalDrawable )
	{
		this.verticalThumbs[ 0 ] = normalDrawable;
	}

	public Drawable getHorizontalThumbPressed()
	{
		return horizontalThumbs[ 1 ];
	}

	public void setHorizontalThumbPressed( Drawable pressedDrawable )
	{
		this.horizontalThumbs[ 1 ] = pressedDrawable;
	}

	public Drawable getVerticalThumbPressed()
	{
		return verticalThumbs[ 1 ];
	}

	public void setVerticalThumbPressed( Drawable pressedDrawable )
	{
		this.verticalThumbs[ 1 ] = pressedDrawable;
	}

	public MediaController getTouchDispatcher()
	{
		return touchDispatcher;
	}

	public ScrollState getScrollState()
	{
		return scrollState;
	}

	public int getIdleTime()
	{
		if ( scrollState == ScrollState.IDLE )
		{
			return (int) ( System.currentTimeMillis() - idleStartTime );
		}
		return 0;
	}

	public int getActiveTime()
	{
		if ( scrollState != ScrollState.IDLE )
		{
			return (int) ( System.currentTimeMillis() - activeStartTime );
		}
		return 0;
	}

	public int getFlingPosX()
	{
		return flingScroller.getFinalX();
	}

	public int getFlingPosY()
	{
		return flingScroller.getFinalY();
	}

	public void setFlingInterpolator( Interpolator interpolator )
	{
		flingScroller.setInterpolator( interpolator );
	}

	/**
	 * Clears dead weak references while searching. A view is stored once; asking to track it again
	 * is a no-op, and untracking removes it.
	 */
	public void trackView( View view, boolean track )
	{
		ListIterator<WeakReference<View>> iterator = this.trackedViews.listIterator();
		while ( iterator.hasNext() )
		{
			WeakReference<View> viewRef = iterator.next();
			View trackedView = viewRef.get();
			if ( trackedView == null )
			{
				iterator.remove();
			}
			else if ( trackedView == view )
			{
				if ( !track )
				{
					iterator.remove();
				}
				return;
			}
		}

		if ( track )
		{
			trackedViews.add( new WeakReference( view ) );
		}
	}

	public ScrollbarMode getHorizontalMode()
	{
		return horizontalMode;
	}

	public void setHorizontalMode( ScrollbarMode horizontalMode )
	{
		this.horizontalMode = horizontalMode;
	}

	public ScrollbarMode getVerticalMode()
	{
		return verticalMode;
	}

	public void setVerticalMode( ScrollbarMode verticalMode )
	{
		this.verticalMode = verticalMode;
	}

	public int getHorizontalOverscroll()
	{
		return horizontalOverscroll;
	}

	public void setHorizontalOverscroll( int overscroll )
	{
		this.horizontalOverscroll = overscroll;
	}

	public int getVerticalOverscroll()
	{
		return verticalOverscroll;
	}

	public void setVerticalOverscroll( int verticalOverscroll )
	{
		this.verticalOverscroll = verticalOverscroll;
	}

	public boolean isHorizontalLocked()
	{
		return false;
	}

	public boolean isVerticalLocked()
	{
		return false;
	}

	public boolean isEdgeEffectEnabled()
	{
		return false;
	}

	public boolean isNestedScrollEnabled()
	{
		return false;
	}

	public boolean isInterceptEnabled()
	{
		return true;
	}

	public Rect getVisibleRect()
	{
		return visibleRect;
	}

	public Rect getVisibleRectCopy()
	{
		return new Rect( visibleRect );
	}

	@Override
	public void setOnScrollListener( OnScrollListener scrollListener )
	{
		this.scrollListener = scrollListener;
	}

	/**
	 * Wider content always scrolls. Content that fits can still be dragged in ALWAYS mode if some
	 * overscroll is allowed, giving an elastic pull.
	 */
	public boolean canScrollHorizontally()
	{
		if ( contentRect.width() > visibleRect.width() )
			return true;

		switch ( horizontalMode )
		{
			case ALWAYS:
				return horizontalOverscroll > 0;
		}
		return false;
	}

	public boolean canScrollVertically()
	{
		if ( contentRect.height() > visibleRect.height() )
			return true;

		switch ( verticalMode )
		{
			case ALWAYS:
				return verticalOverscroll > 0;
		}
		return false;
	}

	public boolean isAtLeft()
	{
		return container.getScrollX() <= contentRect.left;
	}

	public boolean isAtRight()
	{
		return container.getScrollX() >= contentRect.right - container.getWidth();
	}

	public boolean isChildVisible( int index )
	{
		if ( index < 0 || index >= container.getChildCount() )
			return false;
		View child = container.getChildAt( index );
		return visibleRect.intersects( child.getLeft(), child.getTop(), child.getRight(), child.getBottom() );
	}

	public void smoothScrollBy( float velocityFromX, float velocityFromY, final Runnable onFinishRunnable, final Runnable onCancelRunnable )
	{
		stopAnimations();
		flingScroller.forceFinished( true );
		setScrollState( ScrollState.SMOOTH );
		flingAnimated( velocityFromX, velocityFromY, new Runnable()
		{
			@Override
			public void run()
			{
				setScrollState( ScrollState.IDLE );
				if ( onFinishRunnable != null )
				{
					container.post( onFinishRunnable );
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				if ( onCancelRunnable != null )
				{
					container.post( onCancelRunnable );
				}
			}
		} );
	}

	public void smoothScrollToRelative( int horizontalProgress, int verticalProgress, int animationDuration, final Runnable onFinishRunnable,
			final Runnable onCancelRunnable )
	{
		stopAnimations();
		flingScroller.forceFinished( true );
		setScrollState( ScrollState.SMOOTH );

		// The target is turned into a delta from the current fractional position for
		// animateScrollBy.
		float scrollByX = horizontalProgress - visibleRectF.left;
		float scrollByY = verticalProgress - visibleRectF.top;
		animateScrollBy( scrollByX, scrollByY, animationDuration, false, new Runnable()
		{
			@Override
			public void run()
			{
				setScrollState( ScrollState.IDLE );
				if ( onFinishRunnable != null )
				{
					container.post( onFinishRunnable );
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				if ( onCancelRunnable != null )
				{
					container.post( onCancelRunnable );
				}
			}
		} );
	}

	public void smoothScrollToAbsolute( int progressX, int progressY, int animationDuration, final Runnable onFinishRunnable, final Runnable onCancelRunnable )
	{
		stopAnimations();
		flingScroller.forceFinished( true );
		setScrollState( ScrollState.SMOOTH );

		int scrollByX = progressX;
		int scrollByY = progressY;
		animateScrollBy( scrollByX, scrollByY, animationDuration, false, new Runnable()
		{
			@Override
			public void run()
			{
				setScrollState( ScrollState.IDLE );
				if ( onFinishRunnable != null )
				{
					container.post( onFinishRunnable );
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				if ( onCancelRunnable != null )
				{
					container.post( onCancelRunnable );
				}
			}
		} );
	}

	public void setScrollFractionPosition( int pixelX, int pixelY )
	{
		stopAnimations();
		setScrollState( ScrollState.IDLE );
		applyVisiblePosition( pixelX, pixelY );
	}

	/**
	 * Clamps to the scroll range without overscroll, unlike clampScrollTo, which allows
	 * overscroll.
	 */
	public void clampPosition()
	{
		int minX = getMinScrollX();
		int maxX = getMaxScrollX();
		int minY = getMinScrollY();
		int maxY = getMaxScrollY();
		jumpTo( Math.max( minX, Math.min( visibleRect.left, maxX ) ), Math.max( minY, Math.min( visibleRect.top, maxY ) ) );
	}

	public void animateToOrigin()
	{
		stopAnimations();
		setScrollState( ScrollState.SMOOTH );
		flingAnimated( 0, 0, new Runnable()
		{
			@Override
			public void run()
			{
				setScrollState( ScrollState.IDLE );
			}
		}, null );
	}

	/**
	 * Changes the given point in place and returns it.
	 */
	public Point toContentPoint( Point pointerPosition )
	{
		pointerPosition.x -= visibleRect.left;
		pointerPosition.y -= visibleRect.top;
		return pointerPosition;
	}

	public Point toViewPoint( Point pointerPosition )
	{
		pointerPosition.x += visibleRect.left;
		pointerPosition.y += visibleRect.top;
		return pointerPosition;
	}

	public Rect offsetRectToView( Rect bounds )
	{
		bounds.offset( visibleRect.left, visibleRect.top );
		return bounds;
	}

	protected abstract void onContentSizeChanged( int overflowX, int overflowY );

	protected void onVisibleRectChanged( ScrollState scrollState, RectF visibleRectF )
	{
	}

	protected void onBoundsChanged( boolean sizeChanged )
	{
	}

	protected void onStateTransition( ScrollState oldState, ScrollState newState )
	{
	}

	protected void onTap( PointF location )
	{
		container.performClick();
	}

	protected void onLongTap( PointF location )
	{
		container.performLongClick();
	}

	protected void onPressed( PointF location )
	{
	}

	protected void onReleased( PointF location )
	{
	}

	protected void onMoved( PointF location )
	{
	}

	protected void onSeekStarted()
	{
	}

	protected void onStateDragged( ScrollState oldState, float x, float y )
	{
	}

	protected void onSeekEnded()
	{
	}

	protected void onStateReleased( ScrollState oldState, float x, float y )
	{
	}

	protected int getScreenSize()
	{
		return DensityUtil.getScaledTouchSlop( container.getContext() );
	}

	protected final void scrollByDelta( float x, float y )
	{
		stopAnimations();
		offsetBy( x, y );
	}

	protected final void scrollToPoint( float x, float y )
	{
		stopAnimations();
		clampScrollTo( x, y );
	}

	protected final void offsetBy( float x, float y )
	{
		clampScrollTo( visibleRectF.left + x, visibleRectF.top + y );
	}

	/**
	 * Clamps to the scroll range widened by the overscroll limits on each side.
	 */
	protected final void clampScrollTo( float x, float y )
	{
		int minX = getMinX();
		int maxX = getMaxX();
		int minY = getMinY();
		int maxY = getMaxY();
		applyVisiblePosition( Math.max( minX, Math.min( x, maxX ) ), Math.max( minY, Math.min( y, maxY ) ) );
	}

	protected final void offsetVisible( float x, float y )
	{
		applyVisiblePosition( visibleRectF.left + x, visibleRectF.top + y );
	}

	/**
	 * Sets the viewport from a fractional position and fans the change out. The order matters: the
	 * integer rect is rebuilt after onVisibleRectChanged because a subclass may adjust
	 * visibleRectF in place, screenRect still holds the previous rounded rect when the change flag
	 * is computed, and the thumbs are laid out before tracked views are invalidated and listeners
	 * hear about the move. No clamping happens here; callers that need bounds go through
	 * clampScrollTo.
	 */
	protected final void applyVisiblePosition( float x, float y )
	{
		visibleRectF.set( x, y, x + container.getWidth(), y + container.getHeight() );
		visibleRect.set( Math.round( visibleRectF.left ), Math.round( visibleRectF.top ), Math.round( visibleRectF.right ), Math
				.round( visibleRectF.bottom ) );

		onVisibleRectChanged( scrollState, visibleRectF );

		// Rounded again because onVisibleRectChanged received visibleRectF itself and may have
		// moved it.
		visibleRect.set( Math.round( visibleRectF.left ), Math.round( visibleRectF.top ), Math.round( visibleRectF.right ), Math
				.round( visibleRectF.bottom ) );

		// Compared against the previous rounded rect, so sub-pixel moves that round to the same
		// pixels report no change.
		boolean visibleRectChanged = visibleRect.left != screenRect.left || visibleRect.top != screenRect.top
				|| visibleRect.right != screenRect.right || visibleRect.bottom != screenRect.bottom;

		screenRect.set( visibleRect );

		onContentSizeChanged( visibleRect.left, visibleRect.top );

		layoutVerticalThumb();
		layoutHorizontalThumb();

		for ( WeakReference<View> viewRef : trackedViews )
		{
			View view = viewRef.get();
			if ( view != null )
			{
				view.invalidate();
			}
		}

		onBoundsChanged( visibleRectChanged );
		notifyScrollChanged( visibleRectChanged );
	}

	/** 根据起始位移开始平滑的滚动，并处理动画结束/取消处理 */
	protected void flingWithVelocity( float startOffsetX, float startOffsetY, float velocityX, float velocityY,
			final Runnable onFinishRunnable, final Runnable onCancelRunnable )
	{
		// Finger velocity points opposite to the scroll direction, so it is negated before edge
		// damping is applied.
		float newVelocityX = -velocityX;
		newVelocityX *= computeHorizontalEdgeFactor( newVelocityX );
		float newVelocityY = -velocityY;
		newVelocityY *= computeVerticalEdgeFactor( newVelocityY );
		flingAnimated( newVelocityX, newVelocityY, onFinishRunnable, onCancelRunnable );
	}

	/** 设置滚动的分数坐标 */
	protected void setScrollFraction( float horizontalProgress, float verticalProgress )
	{
		float toX = getMinScrollX() + ( getMaxScrollX() - getMinScrollX() ) * horizontalProgress;
		float toY = getMinScrollY() + ( getMaxScrollY() - getMinScrollY() ) * verticalProgress;
		scrollToPoint( toX, toY );
	}

	/** 按拖曳位移滚动 */
	protected void applyOverscrollDelta( float deltaX, float deltaY )
	{
		// Negated for the same reason as fling velocity: dragging the finger right moves the
		// viewport left. The damped target is still clamped by clampScrollTo.
		deltaX = -deltaX;
		deltaX *= computeHorizontalEdgeFactor( deltaX );
		deltaY = -deltaY;
		deltaY *= computeVerticalEdgeFactor( deltaY );
		scrollToPoint( visibleRectF.left + deltaX, visibleRectF.top + deltaY );
	}

	/** 根据以Velocity为单位的位移开始平滑的滚动，并处理动画结束/取消处理 */
	protected void flingAnimated( float velocityX, float velocityY, final Runnable onFinishRunnable, final Runnable onCancelRunnable )
	{
		animateScrollTo( velocityX, velocityY, getMinScrollX(), getMaxScrollX(), getMinScrollY(), getMaxScrollY(), onFinishRunnable,
				onCancelRunnable );
	}

	/**
	 * The scroll range limits the fling, and the overscroll limits are passed separately for
	 * travel past it. The new SettleRunnable replaces any earlier one, which then cancels itself.
	 */
	protected final void animateScrollTo( float animateX, float animateY, int minX, int maxX, int minY, int maxY, Runnable onFinishRunnable,
			Runnable onCancelRunnable )
	{
		flingScroller.fling( visibleRect.left, visibleRect.top, Math.round( animateX ), Math.round( animateY ), minX, maxX, minY, maxY, getHorizontalOverscrollLimit(), getVerticalOverscrollLimit() );
		settleRunnable = new SettleRunnable( false, onFinishRunnable, onCancelRunnable );
		container.post( settleRunnable );
	}

	/**
	 * Unless ignoreBounds is set, the delta is clamped so the end point stays within the range
	 * plus overscroll. Example: left 900, getMaxX 1000 and a delta of 300 give 100. ignoreBounds
	 * also becomes waitForEdge, which skips the spring-back at the end.
	 */
	protected void animateScrollBy( float animateX, float animateY, int duration, boolean ignoreBounds, Runnable onFinishRunnable,
			Runnable onCancelRunnable )
	{
		if ( !ignoreBounds )
		{
			animateX = Math.max( getMinX() - visibleRect.left, Math.min( animateX, getMaxX() - visibleRect.left ) );
			animateY = Math.max( getMinY() - visibleRect.top, Math.min( animateY, getMaxY() - visibleRect.top ) );
		}

		flingScroller.startScroll( visibleRect.left, visibleRect.top, Math.round( animateX ), Math.round( animateY ), duration );
		settleRunnable = new SettleRunnable( ignoreBounds, onFinishRunnable, onCancelRunnable );
		container.post( settleRunnable );
	}

	private final void stopAnimations()
	{
		flingScroller.forceFinished( true );
		settleRunnable = null;
	}

	/**
	 * Stamps the start time for getIdleTime or getActiveTime. Drag and seek axis flags are cleared
	 * only on IDLE or SMOOTH; they must survive the move to FLING because the release code reads
	 * dragHorizontal and dragVertical after that switch.
	 */
	private final void setScrollState( ScrollState scrollState )
	{
		if ( this.scrollState == scrollState )
			return;

		ScrollState oldState = ScrollController.this.scrollState;
		ScrollController.this.scrollState = scrollState;
		if ( ScrollController.this.scrollState == ScrollState.IDLE )
		{
			idleStartTime = System.currentTimeMillis();
		}
		else
		{
			activeStartTime = System.currentTimeMillis();
		}

		if ( ScrollController.this.scrollState == ScrollState.IDLE || ScrollController.this.scrollState == ScrollState.SMOOTH )
		{
			seekingHorizontal = false;
			seekingVertical = false;
			dragHorizontal = false;
			dragVertical = false;
		}
		onStateTransition( oldState, ScrollController.this.scrollState );
		notifyStateChanged( oldState, ScrollController.this.scrollState );
	}

	/**
	 * Thumbs stay fully opaque while scrolling and for the first 1000 ms of idle, then fade
	 * linearly to 0 by 1200 ms. Example: idle for 1100 ms gives (1200 - 1100) / 200 = 0.5, so
	 * alpha 127. The result is 0 whenever thumbsShown is false.
	 */
	private final int getThumbAlpha()
	{
		float factor = 0f;
		if ( thumbsShown )
		{
			factor = 1f;
			if ( getScrollState() == ScrollState.IDLE )
			{
				int idleTime = getIdleTime();
				if ( idleTime > 1000 )
				{
					factor = idleTime < 1200 ? ( 1200 - idleTime ) / ( 1200 - 1000f ) : 0f;
				}
			}
		}
		return (int) ( 255 * factor );
	}

	/**
	 * Damping for a drag or fling heading further past the left or right edge. Inside the range it
	 * returns 1. At or beyond an edge while moving outward, it shrinks linearly with the
	 * overscroll room left. Example: minScrollX 0 and an overscroll limit of 100 give minX -100;
	 * at startX -25 the factor is 75 / 100 = 0.75, and it reaches 0 at -100. When the limit is 0,
	 * minX equals the content edge and the factor is 0, which also avoids dividing by zero.
	 */
	private final float computeHorizontalEdgeFactor( float newVelocityX )
	{
		float edgeFactor;
		float minX = getMinX();
		float maxX = getMaxX();
		float minScrollX = getMinScrollX();
		float maxScrollX = getMaxScrollX();
		float startX = visibleRectF.left;
		if ( Float.compare( startX, minScrollX ) <= 0 && Float.compare( newVelocityX, 0f ) < 0 )
		{
			if ( Float.compare( minX, contentRect.left ) != 0 && Float.compare( startX, minX ) > 0 )
			{
				edgeFactor = Math.abs( ( startX - minX ) / ( minScrollX - minX ) );
			}
			else
			{
				edgeFactor = 0f;
			}
		}
		else if ( Float.compare( startX, maxScrollX ) >= 0 && Float.compare( newVelocityX, 0f ) > 0 )
		{
			if ( Float.compare( maxX, contentRect.right ) != 0 && Float.compare( startX, maxX ) < 0 )
			{
				edgeFactor = Math.abs( ( startX - maxX ) / ( maxScrollX - maxX ) );
			}
			else
			{
				edgeFactor = 0f;
			}
		}
		else
		{
			edgeFactor = 1f;
		}
		assert Float.compare( edgeFactor, 0f ) >= 0;
		return edgeFactor;
	}

	/**
	 * Vertical twin of computeHorizontalEdgeFactor, using the top and bottom edges and the
	 * vertical overscroll limit.
	 */
	private final float computeVerticalEdgeFactor( float newVelocityY )
	{
		float edgeFactor;
		float minY = getMinY();
		float maxY = getMaxY();
		float minScrollY = getMinScrollY();
		float maxScrollY = getMaxScrollY();
		float startY = visibleRectF.top;
		if ( Float.compare( startY, minScrollY ) <= 0 && Float.compare( newVelocityY, 0f ) < 0 )
		{
			if ( Float.compare( minY, contentRect.top ) != 0 && Float.compare( startY, minY ) > 0 )
			{
				edgeFactor = Math.abs( ( startY - minY ) / ( minScrollY - minY ) );
			}
			else
			{
				edgeFactor = 0f;
			}
		}
		else if ( Float.compare( startY, maxScrollY ) >= 0 && Float.compare( newVelocityY, 0f ) > 0 )
		{
			if ( Float.compare( maxY, contentRect.bottom ) != 0 && Float.compare( startY, maxY ) < 0 )
			{
				edgeFactor = Math.abs( ( startY - maxY ) / ( maxScrollY - maxY ) );
			}
			else
			{
				edgeFactor = 0f;
			}
		}
		else
		{
			edgeFactor = 1f;
		}
		assert Float.compare( edgeFactor, 0f ) >= 0;
		return edgeFactor;
	}

	/**
	 * Position as a fraction of the scroll range. It is 0 when the range is empty, which avoids
	 * dividing by zero.
	 */
	private float getHorizontalProgress()
	{
		return getMaxScrollX() - getMinScrollX() == 0 ? 0f : ( visibleRectF.left - getMinScrollX() ) / ( getMaxScrollX() - getMinScrollX() );
	}

	private float getVerticalProgress()
	{
		return getMaxScrollY() - getMinScrollY() == 0 ? 0f : ( visibleRectF.top - getMinScrollY() ) / ( getMaxScrollY() - getMinScrollY() );
	}

	protected int getMinX()
	{
		return getMinScrollX() - getHorizontalOverscrollLimit();
	}

	protected int getMaxX()
	{
		return getMaxScrollX() + getHorizontalOverscrollLimit();
	}

	protected int getMinY()
	{
		return getMinScrollY() - getVerticalOverscrollLimit();
	}

	protected int getMaxY()
	{
		return getMaxScrollY() + getVerticalOverscrollLimit();
	}

	/**
	 * ALWAYS allows overscroll even when the content fits; AUTO allows it only when the content is
	 * wider than the viewport. Other modes get none.
	 */
	protected int getHorizontalOverscrollLimit()
	{
		switch ( horizontalMode )
		{
			case ALWAYS:
				return horizontalOverscroll;
			case AUTO:
				return contentRect.width() > visibleRect.width() ? horizontalOverscroll : 0;
		}
		return 0;
	}

	protected int getVerticalOverscrollLimit()
	{
		switch ( verticalMode )
		{
			case ALWAYS:
				return verticalOverscroll;
			case AUTO:
				return contentRect.height() > visibleRect.height() ? verticalOverscroll : 0;
		}
		return 0;
	}

	protected int getMinScrollX()
	{
		return contentRect.left;
	}

	protected int getMinScrollY()
	{
		return contentRect.top;
	}

	/**
	 * Content narrower than the viewport gives a range of zero length rather than a negative one.
	 */
	protected int getMaxScrollX()
	{
		return Math.max( contentRect.left, contentRect.right - visibleRect.width() );
	}

	protected int getMaxScrollY()
	{
		return Math.max( contentRect.top, contentRect.bottom - visibleRect.height() );
	}

	/**
	 * Same layout as the vertical thumb along the bottom edge. Bounds are left empty when there is
	 * no thumb or the content fits, which drawThumbs treats as nothing to draw.
	 */
	private final void layoutHorizontalThumb()
	{
		Drawable thumb = getActiveHorizontalThumb();
		int leftOverflow = getLeftOverflow();
		int visibleWidth = getVisibleWidth();
		int contentWidth = getContentWidth();
		if ( thumb == null || contentWidth == 0 || contentWidth <= visibleWidth )
		{
			horizontalThumbBounds.setEmpty();
			return;
		}

		float leftFraction = leftOverflow / (float) contentWidth;
		int thumbWidth = horizontalThumbWidth();
		float offsetRange = getHorizontalTrackLength();
		thumbWidth = Math.max( thumbWidth, Math.round( ( visibleWidth / (float) contentWidth ) * offsetRange ) );
		int thumbHeight = thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : DensityUtil.dip2px( container.getContext(), 5.0f );

		int leftPadding = thumbInsets.left + Math.round( leftFraction * offsetRange );
		horizontalThumbBounds.set( leftPadding, container.getHeight() - thumbInsets.bottom - thumbHeight, leftPadding + thumbWidth, container
				.getHeight()
				- thumbInsets.bottom );

		if ( horizontalThumbBounds.right > container.getWidth() - thumbInsets.right )
		{
			horizontalThumbBounds.offset( container.getWidth() - thumbInsets.right - horizontalThumbBounds.right, 0 );
		}
	}

	private final float horizontalFraction( int touchX )
	{
		if ( horizontalTravel() == 0 )
			return 0f;
		return (float) touchX / (float) horizontalTravel();
	}

	private final float verticalFraction( int touchY )
	{
		if ( verticalTravel() == 0 )
			return 0f;
		return (float) touchY / (float) verticalTravel();
	}

	/**
	 * Pixels the seek thumb can move along its track. It is 0 unless the seek thumb is active,
	 * which makes horizontalFraction return 0 instead of dividing by zero.
	 */
	private final int horizontalTravel()
	{
		int horizontalThumbState = getHorizontalThumbState();
		if ( horizontalThumbState != 1 )
			return 0;

		return getHorizontalTrackLength() - getActiveHorizontalThumb().getIntrinsicWidth();
	}

	private final int verticalTravel()
	{
		int verticalThumbState = getVerticalThumbState();
		if ( verticalThumbState != 1 )
			return 0;

		return getVerticalTrackLength() - getActiveVerticalThumb().getIntrinsicHeight();
	}

	/**
	 * The thumb length is proportional to the visible share of the content, never shorter than its
	 * intrinsic or 5 dp size, and offset by the scrolled share. Example: content 4000, visible
	 * 1000 and track 800 give a length of 200; a top overflow of 2000 places it at pad.top + 400.
	 * A thumb that would pass the bottom padding is shifted back up. The vertical thumb uses
	 * thumbPadding; the horizontal one uses thumbInsets.
	 */
	private final void layoutVerticalThumb()
	{
		Drawable thumb = getActiveVerticalThumb();
		int topOverflow = getTopOverflow();
		int visibleHeight = getVisibleHeight();
		int contentHeight = getContentHeight();
		if ( thumb == null || contentHeight == 0 || contentHeight <= visibleHeight )
		{
			verticalThumbBounds.setEmpty();
			return;
		}

		float topFraction = topOverflow / (float) contentHeight;
		float bottomFraction = visibleHeight / (float) contentHeight;
		int thumbHeight = verticalThumbHeight();
		int offsetRange = getVerticalTrackLength();
		// Falls back to 5 dp when the drawable reports no intrinsic width.
		int thumbWidth = thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : DensityUtil.dip2px( container.getContext(), 5.0f );
		thumbHeight = Math.max( thumbHeight, Math.round( bottomFraction * offsetRange ) );

		int topPadding = thumbPadding.top + Math.round( topFraction * offsetRange );
		verticalThumbBounds.set( container.getWidth() - thumbWidth - thumbPadding.right, topPadding, container.getWidth() - thumbPadding.right, topPadding
				+ thumbHeight );

		if ( verticalThumbBounds.bottom > container.getHeight() - thumbPadding.bottom )
		{
			verticalThumbBounds.offset( 0, container.getHeight() - thumbPadding.bottom - verticalThumbBounds.bottom );
		}
	}

	private final int horizontalThumbWidth()
	{
		Drawable thumb = getActiveHorizontalThumb();
		return thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : DensityUtil.dip2px( container.getContext(), 5.0f );
	}

	private final int verticalThumbHeight()
	{
		Drawable thumb = getActiveVerticalThumb();
		return thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : DensityUtil.dip2px( container.getContext(), 5.0f );
	}

	private final Drawable getActiveHorizontalThumb()
	{
		return horizontalThumbs[ getHorizontalThumbState() ];
	}

	private final Drawable getActiveVerticalThumb()
	{
		return verticalThumbs[ getVerticalThumbState() ];
	}

	/**
	 * 0 selects the normal thumb and 1 the seekable pressed thumb. State 1 applies while seeking,
	 * or when the pressed thumb's intrinsic width is at least the viewport's share of the track.
	 * Example: a 1000 px track with a 50 px pressed thumb gives a threshold of 0.05; a 400 px
	 * viewport over a 10000 px range is 0.04, so state 1. The zero-length checks keep both
	 * divisions defined.
	 */
	private final int getHorizontalThumbState()
	{
		if ( !thumbsEnabled ) // 不显示水平滚动条
			return 0;
		if ( getRangeWidth() == 0 || getHorizontalTrackLength() == 0 ) // 不需要显示水平滚动条
			return 0;

		Drawable pressedThumb = horizontalThumbs[ 1 ];
		if ( pressedThumb == null ) // 没有水平滚动条
			return 0;

		if ( seekingHorizontal ) // 在seeking状态
			return 1;
		float thumbFraction = visibleRectF.width() / (float) getRangeWidth();
		float thresholdFraction = (float) pressedThumb.getIntrinsicWidth() / (float) getHorizontalTrackLength();
		if ( Float.compare( thumbFraction, thresholdFraction ) > 0 )
			return 0;
		return 1;
	}

	/**
	 * Vertical twin of getHorizontalThumbState, using heights and the vertical track.
	 */
	private final int getVerticalThumbState()
	{
		if ( !thumbsEnabled ) // 不显示垂直滚动条
			return 0;
		if ( getRangeHeight() == 0 || getVerticalTrackLength() == 0 ) // 不需要显示垂直滚动条
			return 0;

		Drawable pressedThumb = verticalThumbs[ 1 ];
		if ( pressedThumb == null ) // 没有垂直滚动条
			return 0;

		if ( seekingVertical ) // 在seeking状态
			return 1;
		float thumbFraction = visibleRectF.height() / (float) getRangeHeight();
		float thresholdFraction = (float) pressedThumb.getIntrinsicHeight() / (float) getVerticalTrackLength();
		if ( Float.compare( thumbFraction, thresholdFraction ) > 0 )
			return 0;
		return 1;

	}

	private final int getHorizontalTrackLength()
	{
		return container.getWidth() - thumbInsets.left - thumbInsets.right;
	}

	private final int getVerticalTrackLength()
	{
		return container.getHeight() - thumbPadding.top - thumbPadding.bottom;
	}

	private final void requestParentDisallow( boolean disallow )
	{
		ViewParent parent = container.getParent();
		if ( parent == null )
			return;
		parent.requestDisallowInterceptTouchEvent( disallow );
	}

	private final void notifyStateChanged( ScrollState oldState, ScrollState newState )
	{
		if ( scrollListener != null )
		{
			scrollListener.onScrollStateChanged( this, oldState, newState );
		}

		for ( ScrollObserver observer : scrollObservers )
		{
			observer.onScrollStateChanged( this, oldState, newState );
		}
	}

	private final void notifyScrollChanged( boolean boundsChanged )
	{
		if ( scrollListener != null )
		{
			scrollListener.onScroll( this, boundsChanged );
		}

		for ( ScrollObserver observer : scrollObservers )
		{
			observer.onScroll( this, boundsChanged );
		}
	}

	private class ScrollTouchHandler extends ReadingItem
	{
		private final FlingDetector flingDetector;
		private final AngleTracker  angleTracker;

		public ScrollTouchHandler()
		{
			flingDetector = new FlingDetector();
			flingDetector.setMinVelocity( 0.0f );
			angleTracker = new AngleTracker();
			angleTracker.setMinDistance( 0 );
		}

		@Override
		protected void onReset( View baseView, boolean tracking )
		{
			flingDetector.reset( baseView, tracking || !flingDetector.isDetecting() );
			angleTracker.reset( baseView, tracking || !angleTracker.isDetecting() );
		}

		@Override
		protected void onTouch( View view, final MotionEvent motionEvent, boolean inChildWithTracker, TouchListener touchListener )
		{
			// A second pointer while idle hands the gesture over by deactivating this handler.
			// Once a scroll is under way, extra pointers are ignored.
			if ( motionEvent.getPointerCount() > 1 && scrollState == ScrollState.IDLE )
			{
				setDetecting( false );
				return;
			}

			// 按下时：准备滚动条的拖曳，或从滚动中直接开启拖曳
			if ( motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN )
			{
				if ( scrollState != ScrollState.DRAG && scrollState != ScrollState.SEEK )
				{
					if ( thumbsEnabled && isThumbVisible() )
					{
						int horizontalThumbState = getHorizontalThumbState();
						int verticalThumbState = getVerticalThumbState();
						if ( horizontalThumbState == 1 && horizontalThumbBounds.contains(
								(int) motionEvent.getX(), (int) motionEvent.getY() ) )
						{
							seekingHorizontal = true;
						} else if ( verticalThumbState == 1 && verticalThumbBounds.contains(
								(int) motionEvent.getX(), (int) motionEvent.getY() ) )
						{
							seekingVertical = true;
						}
					}
				}

				if ( seekingHorizontal || seekingVertical )
				{
					angleTracker.setMinDistance( 0 );
					angleTracker.setMinAngle( 0.0f );
					angleTracker.setMaxAngle( 360.0f );
					setScrollState( ScrollState.SEEK );
					requestParentDisallow( true );
					setCapturing( true );
					onSeekStarted();
				}
				else if ( scrollState == ScrollState.SMOOTH )
				{
					setDetecting( false );
					return;
				}
				else if ( scrollState != ScrollState.IDLE ) // 如果状态不为Idle，则开启DRAG状态
				{
					onStateDragged( scrollState, motionEvent.getX(), motionEvent.getY() );
					setScrollState( ScrollState.DRAG );
					scrollByDelta( 0.0f, 0.0f );
					requestParentDisallow( true );
					setCapturing( true );
				}
				else
				{
					angleTracker.setMinDistance( getScreenSize() );
				}
			}

			if ( isDetecting() )
			{
				angleTracker.touch( view, motionEvent, inChildWithTracker, new AngleTracker.AngleListener()
				{
					@Override
					public void onStart( View baseView, PointF location )
					{
					}

					@Override
					public void onDrag( ReadingItem tracker, View baseView, PointF startLocation, PointF offset )
					{
						// 已处于拖曳/搜索状态时，直接处理位移
						if ( scrollState == ScrollState.DRAG || scrollState == ScrollState.SEEK )
						{
							// 如果当前处于SEEK状态，则根据SEEK状态获取位移量
							if ( scrollState == ScrollState.SEEK )
							{
								// A seek turns the thumb's pixel offset into a fraction of the
								// thumb's travel and adds it to the current progress. The sum is
								// clamped to 0..1 before scrolling.
								float offsetX = seekingHorizontal ?
										horizontalFraction( (int) offset.x ) : 0 ;
								float offsetY = seekingVertical ? verticalFraction( (int) offset.y ) : 0;
								offsetX = Math.max( 0, Math.min( getHorizontalProgress() + offsetX, 1 ) );
								offsetY = Math.max( 0, Math.min( getVerticalProgress() + offsetY, 1 ) );
								setScrollFraction( offsetX, offsetY );
								return;
							}

							// 转换为新的位移
							applyOverscrollDelta( dragHorizontal ? offset.x : 0, dragVertical ? offset.y : 0 );
							return;
						}

						double angle = DensityUtil.getAngle( new PointF( 0.0f, 0.0f ), offset );
						if ( !canScrollHorizontally() && !canScrollVertically() )
						{
							angleTracker.setDetecting( false );
							dragHorizontal = false;
							dragVertical = false;
						} else if ( canScrollHorizontally() && canScrollVertically() )
						{
							// The horizontal range spans -50 to 50 and the vertical range 40 to
							// 140. They overlap between 40 and 50, so a move there enables both
							// axes when both can scroll.
							dragHorizontal = DensityUtil.isAngleInRange( angle, -50.0, 50.0 );
							dragVertical = DensityUtil.isAngleInRange( angle, 40.0, 140.0 );
						} else if ( canScrollHorizontally() )
						{
							dragHorizontal = DensityUtil.isAngleInRange( angle, -50.0, 50.0 );
							dragVertical = false;
						} else if ( canScrollVertically() )
						{
							dragHorizontal = false;
							dragVertical = DensityUtil.isAngleInRange( angle, 40.0, 140.0 );
						} else
						{
							assert false;
						}

						if ( !dragHorizontal && !dragVertical )
							return;

						// 否则开启DRAG状态
						ScrollState oldState = scrollState;
						// Once a drag starts, a zero threshold and the full 0 to 360 range let
						// every later move in any direction reach onAngleMove.
						angleTracker.setMinDistance( 0 );
						angleTracker.setMinAngle( 0.0f );
						angleTracker.setMaxAngle( 360.0f );
						setScrollState( ScrollState.DRAG );
						requestParentDisallow( true );
						ScrollTouchHandler.this.setCapturing( true );

						onStateDragged( oldState, startLocation.x + offset.x, startLocation.y + offset.y );
					}

					@Override
					public void onTouchMove( View baseView, PointF location )
					{
					}

					@Override
					public void onEnd( View baseView, PointF location )
					{
					}
				} );
			}

			if ( isDetecting() )
			{
				flingDetector.touch( view, motionEvent, inChildWithTracker, new FlingDetector.FlingListener()
				{
					@Override
					public void onStart( View baseView, PointF location )
					{
					}

					@Override
					public void onTouchMove( View baseView, PointF offset )
					{
					}

					@Override
					public void onCancel( View baseView, PointF offset )
					{
					}

					@Override
					public void onFling( ReadingItem fling, View view, PointF origin, PointF velocity )
					{
						if ( scrollState == ScrollState.SEEK )
						{
							setScrollState( ScrollState.IDLE );
							onSeekEnded();
						}
						else if ( scrollState == ScrollState.DRAG )
						{
							setScrollState( ScrollState.FLING );
							Runnable finishedRunnable = new Runnable()
							{

								@Override
								public void run()
								{
									setScrollState( ScrollState.IDLE );
								}
							};
							// Only velocity on the axes the drag locked is passed on, so a
							// vertical drag never flings sideways.
							flingWithVelocity( origin.x, origin.y, dragHorizontal ? velocity.x : 0,
									dragVertical ? velocity.y : 0,
									finishedRunnable, null );
							onStateReleased( scrollState, origin.x, origin.y );
						}
					}
				} );
			}

			// Release handling for the case where the fling detector did not already end the drag;
			// if it did, the state is no longer DRAG or SEEK. A drag released here flings with
			// zero velocity, and any overscroll is then pulled back by SettleRunnable's
			// spring-back.
			if ( motionEvent.getActionMasked() == MotionEvent.ACTION_UP )
			{
				// Parents may intercept touches again once the finger lifts.
				requestParentDisallow( false );
				if ( scrollState == ScrollState.SEEK )
				{
					setScrollState( ScrollState.IDLE );
					onSeekEnded();
				}
				else if ( scrollState == ScrollState.DRAG )
				{
					setScrollState( ScrollState.FLING );
					Runnable finishedRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							setScrollState( ScrollState.IDLE );
						}
					};
					flingWithVelocity( motionEvent.getX(), motionEvent.getY(), 0, 0, finishedRunnable, null );
					onStateReleased( ScrollState.FLING, motionEvent.getX(), motionEvent.getY() );
				}
			}
		}
	}

	private class SettleRunnable implements Runnable
	{
		private final boolean waitForEdge;
		private final Runnable onFinished;
		private final Runnable cancelAction;

		public SettleRunnable( boolean waitForEdge, Runnable onFinished, Runnable cancelAction )
		{
			this.waitForEdge = waitForEdge;
			this.onFinished = onFinished;
			this.cancelAction = cancelAction;
		}

		/**
		 * Runs once per frame on the container's message queue until the scroller settles. A
		 * runnable that is no longer the current settleRunnable has been replaced by a newer
		 * animation or cleared by stopAnimations; it stops and runs its cancel action instead of
		 * moving the view.
		 */
		@Override
		public void run()
		{
			if ( settleRunnable != this )
			{
				ThreadUtils.runLater( cancelAction );
				return;
			}

			flingScroller.computeScrollOffset();

			applyVisiblePosition( flingScroller.getCurrX(), flingScroller.getCurrY() );

			if ( !flingScroller.isFinished() )
			{
				// 动画未结束，继续下一帧
				container.post( this );
			}
			else if ( !waitForEdge && flingScroller.springBack( visibleRect.left, visibleRect.top, getMinScrollX(), getMaxScrollX(), getMinScrollY(), getMaxScrollY() ) )
			{
				// 超出边界时回弹
				container.post( this );
			}
			else
			{
				if ( onFinished != null )
					ThreadUtils.runLater( onFinished );
			}
		}
	};

	private class TouchListener implements TapHandler.TapListener, DragHandler.DragListener
	{
		@Override
		public void onPress( View baseView, PointF location )
		{
			onPressed( location );
		}

		@Override
		public void onRelease( View baseView, PointF location )
		{
			onReleased( location );
		}

		@Override
		public void onDragMove( View baseView, PointF location )
		{
			onMoved( location );
		}

		@Override
		public void onLongPress( View baseView, PointF location )
		{
			onLongTap( location );
		}

		@Override
		public void onTap( ReadingItem tapHandler, View view, PointF location )
		{
			ScrollController.this.onTap( location );
		}
	};
}
