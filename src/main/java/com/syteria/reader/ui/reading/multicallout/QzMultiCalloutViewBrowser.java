/*
 * Shows one page section as a background image with tappable callout points over it; each point
 * can open a link, play audio or video, or reveal a side cell that zooms the page in. bindPage
 * must run first: it builds the view tree (this layout, an HVScrollView, a content layer holding
 * the background, the point views and later the cell views) and creates the points from the page's
 * callouts. onTouch maps a tapped view's tag back to its index and passes it to onPointClick. That
 * method drives the zoom, fade and visibility flags shared by all points, while the CellListener
 * callbacks and the audio callback close cells and undo the zoom.
 */
package com.syteria.reader.ui.reading.multicallout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzStream;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.kernel.epublib.QzeLinkInfo;
import com.syteria.reader.ReaderView;
import com.syteria.reader.domain.book.BrowserView;
import com.syteria.reader.domain.book.Callout;
import com.syteria.reader.domain.book.Section;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.ui.general.HVScrollView;
import com.syteria.reader.ui.reading.QzeGifView;
import com.syteria.reader.ui.reading.ReadingFeature;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Listens to touches on every point view and to every cell view it creates, so both kinds of input
 * come back here.
 */
public class QzMultiCalloutViewBrowser extends FrameLayout implements View.OnTouchListener, QzMultiCalloutCellView.CellListener {
    private FrameLayout contentLayer;
    private ImageView backgroundImage;
    private ReadingFeature readerController;
    /**
     * Supplies media streams, thumbnails and link targets; inner-link taps do nothing while it is
     * null.
     */
    private CalloutDataSource listener;

    /**
     * Point views in tag order: the view at index n carries tag 100 + n, which onTouch relies on.
     */
    private ArrayList<QzMultiCalloutPointView> pointViews;
    public ArrayList calloutList;
    /**
     * Number of point views added so far, used to give out the next tag.
     */
    private int pointCount;
    /**
     * Last audio callback registered with ReadingFeature.showCallout; release unregisters it.
     */
    private AudioListener audioListener;

    /**
     * Compared with each point's scale to decide whether a tap zooms; within this class it is only
     * ever set to 1.
     */
    Float currentScale;
    /**
     * Factor the content layer was enlarged by on the last zoom; zoomOut animates from it back to
     * 1.
     */
    float zoomScale = 1.0f;
    /**
     * True while the content layer is enlarged; a further zooming tap does not resize again, and
     * zoomOut acts only while it is set.
     */
    boolean isZoomed;
    /**
     * Page bounds from bindPage, used by zoomOut to give the content layer and background their
     * original size again.
     */
    Rect bounds;
    /**
     * When set, opening one point first fades out the cells of all other open points.
     */
    private boolean exclusiveMode;

    HVScrollView scrollView;
    /**
     * Point position last scrolled to while zoomed, so each new scroll covers only the difference;
     * reset to zero when zooming out.
     */
    Point scrollOffset = new Point(0, 0);

    private Section pageData;

    /*多扩展点回调接口*/
    public interface CalloutDataSource {
        /**
         * Opens the media resource named by a point's text, for audio and video points.
         */
        QzStream openStream(String uriString);

        /**
         * Returns a thumbnail for a cell; createImage forwards to it.
         */
        Bitmap getThumbnail(int width, int height, Rect bounds);

        /**
         * Resolves an inner or chapter link into the page the reader should jump to.
         */
        TilePage resolveLink(int linkType, String linkAnchor, String linkTarget, QzFlowPosition qzFlowPosition);
    }

    /*播放音频的回调接口*/
    public interface AudioListener {
        /**
         * Receives an audio info; the implementation built in onPointClick closes the open cell
         * whose audio info is that same object.
         */
        void onAudioInfo(QzAudioInfo info);
    }

    public QzMultiCalloutViewBrowser(Context context) {
        super(context);
        // Looked up once here and used for scroll locking and link jumps.
        readerController = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);
    }

    public void setListener(CalloutDataSource listener) {
        this.listener = listener;
    }

    /**
     * Places and sizes this view to the page bounds, then builds the background and the points;
     * touches and zoom read the lists and views set up here, so this must run first.
     */
    public void bindPage(Rect bounds, Section pageData){
        this.pageData = pageData;

        setX(bounds.left);
        setY(bounds.top);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bounds.width(), bounds.height());
        setLayoutParams(layoutParams);

        // Measuring with exact specs makes getMeasuredWidth and getMeasuredHeight equal the bounds
        // size at once, and the zoom in onPointClick multiplies those values.
        int widthSpec = MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(bounds.height(), MeasureSpec.EXACTLY);
        measure(widthSpec, heightSpec);

        //设置扩展点的背景图
        setImage(this.pageData.getBitmap());


        //初始化数组
        pointViews = new ArrayList<QzMultiCalloutPointView>();
        calloutList = new ArrayList();
        ArrayList idArr = new ArrayList();

        //初始化数据
        pointCount = 0;
        // Every point starts closed and the page unzoomed.
        currentScale = 1f;
        isZoomed = false;
        this.bounds = bounds;

        //添加扩展点
        this.exclusiveMode = pageData.isSingleMode();
        for (int i = 0; i < pageData.getCalloutCount(); i++) {
            Callout callout = pageData.getCallout(i);
            addCallout(callout);
        }
    }

    /*设置背景图片*/
    private void setImage(Bitmap imageData) {
        //创建滑动视图，并设置外观显示模式
        scrollView = new HVScrollView(getContext());
        // The scroll view fills this layout (-1 is MATCH_PARENT) and lets the enlarged content
        // layer be panned while zoomed.
        FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(-1, -1);
        scrollView.setLayoutParams(scrollViewParams);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        this.addView(scrollView);

        //创建内容视图，调整布局
        contentLayer = new FrameLayout(getContext());
        FrameLayout.LayoutParams layoutViewParams = new FrameLayout.LayoutParams(-1, -1);
        contentLayer.setLayoutParams(layoutViewParams);
        // The content layer is the one child resized when zooming; background, points and cells
        // all sit in it, and later children draw above earlier ones, so points appear over the
        // background.
        scrollView.addView(contentLayer);


        //设置背景
        backgroundImage = new ImageView(getContext());
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(-1, -1);
        backgroundImage.setLayoutParams(ivParams);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setImageBitmap(imageData);
        contentLayer.addView(backgroundImage);
    }

    /*添加一个扩展点*/
    private void addCallout(Callout callout) {
        // The start point gives the top-left corner of the tap area; startOffset and endOffset
        // give its width and height.
        PointF startPoint = callout.getStart();
        int width = callout.startOffset;
        int height = callout.endOffset;

        Rect rect = new Rect();
        // Adding 0.5 and truncating rounds to the nearest pixel for non-negative values: 12.6
        // gives (126 + 5) / 10 = 13.1, so 13, while 12.4 gives 12.9, so 12.
        rect.left = (int) ((startPoint.x * 10.0F + 5.0F) / 10.0F);
        rect.top = (int) ((startPoint.y * 10.0F + 5.0F) / 10.0F);
        rect.right = rect.left + width;
        rect.bottom = rect.top + height;

        QzMultiCalloutPointView pointView = new QzMultiCalloutPointView(getContext(), rect);
        pointView.order = callout.chapterIndex;
        pointView.setAlpha((float) callout.time);
        // cropRect keeps the unscaled tap area, from which layoutPoints recomputes position and
        // size at any scale.
        pointView.cropRect = rect;

        //把点视图添加到contentLayer上去
        contentLayer.addView(pointView);

        // A callout without image bytes keeps its view in the content layer but gets no touch
        // listener, tag or pointViews entry, so it cannot be tapped.
        if (callout.image == null) {
            return;
        }
        if (callout.image.length <= 0) {
            return;
        }

        //判断点的类型，添加普通图片或gif图片
        if (callout.pointType == Callout.PointType.QZMultiCalloutPointTypeNormal) { //普通图片
            pointView.imageView = new ImageView(getContext());
            pointView.imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            pointView.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The bitmap is stretched to the exact tap area: a 400 x 400 image in a 200 x 100 area
            // gets scales 0.5 and 0.25 and becomes 200 x 100, so aspect ratio is not kept.
            Bitmap imageData = BitmapFactory.decodeByteArray(callout.image, 0, callout.image.length, null);
            int oldWidth = imageData.getWidth();
            int oldHeight = imageData.getHeight();
            //获取缩放比例
            float wScale = (float) rect.width() / (float) oldWidth;
            float hScale = (float) rect.height() / (float) oldHeight;
            //缩放图片
            Matrix matrix = new Matrix();
            matrix.postScale(wScale, hScale);
            Bitmap bitmap = Bitmap.createBitmap(imageData, 0, 0, oldWidth, oldHeight, matrix, true);

            pointView.imageView.setImageBitmap(bitmap);
            pointView.addView(pointView.imageView);
        } else { //gif图片
            pointView.gifView = new QzeGifView(getContext());
            pointView.gifView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            pointView.addView(pointView.gifView);
            //解析gif图
            GifDrawable gifDrawable = decodeGif(callout.image);
            // decodeGif returns null for bytes it cannot decode, and the gif view then gets a null
            // drawable.
            pointView.gifView.setImageDrawable(gifDrawable);
        }

        //给点视图加上点击监听器
        pointView.setOnTouchListener(this);

        //侧边栏区域，高度不超过结束索引
        int endIndex = callout.getEndIndex();
        Rect cellBounds = new Rect();
        // The cell height is the smaller of callout.layer and the end index: layer 300 with end
        // index 250 gives 250, layer 200 gives 200.
        if (callout.layer > endIndex) {
            endIndex = callout.getEndIndex();
        } else {
            endIndex = callout.layer;
        }
        // The cell's top-left comes from the end point, rounded like the tap area, and its width
        // is the start index; these unscaled bounds are later multiplied by the zoom scale when
        // the cell is placed.
        cellBounds.left = (int) ((callout.getEnd().x * 10.0F + 5.0F) / 10.0F);
        cellBounds.top = (int) ((callout.getEnd().y * 10.0F + 5.0F) / 10.0F);
        cellBounds.right = cellBounds.left + callout.getStartIndex();
        cellBounds.bottom = cellBounds.top + endIndex;

        //设置点视图的各个属性
        pointView.bounds = cellBounds;
        pointView.text = callout.text;
        pointView.type = callout.cellType;
        pointView.scale = callout.weight;
        pointView.visible = false;
        pointView.selected = false;
        pointView.animated = false;
        pointView.title = callout.href;
        // The tag encodes the list index so onTouch can find this point from the view alone; it
        // stays in step with pointViews because both use pointCount before it is incremented.
        pointView.setTag(100 + pointCount);

        pointCount++;
        pointViews.add(pointView);

        if (callout.linkInfo != null) {
            pointView.linkInfo = callout.linkInfo;
        }
    }

    /*把数据解析为gif图*/
    private GifDrawable decodeGif(byte[] bytes) {
        // Any decoding exception is printed and turned into a null result instead of being thrown
        // on.
        ByteArrayInputStream decodeStream = new ByteArrayInputStream(bytes);
        GifDrawable gifDrawable;
        try {
            gifDrawable = new GifDrawable(decodeStream);
        } catch (Exception ex) {
            ex.printStackTrace();
            gifDrawable = null;
        }
        return gifDrawable;
    }

    /*处理点的触摸事件*/
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        //如果是手指按下，则把按下事件拦截下来
        if(MotionEvent.ACTION_DOWN==ev.getAction()){
            // Consuming the down event is what makes the framework send the rest of the gesture,
            // including the up event, to this listener.
            return true;
        }
        if(MotionEvent.ACTION_UP == ev.getAction()){
            // The click fires on finger up without checking whether the finger moved; the tag
            // minus 100 is the index into pointViews.
            int tag = (Integer)v.getTag();
            int index = tag - 100;
            QzMultiCalloutPointView pointView = pointViews.get(index);
            onPointClick(pointView, index);
            return true;
        }return false;
    }

    /*点被点击时的动画操作*/
    private void onPointClick(final View view, int idx){
        // A tap is ignored while the point is fading in (visible) or being closed (selected); a
        // tap on a point whose cell is fully shown (animated) closes it and undoes the zoom.
        final QzMultiCalloutPointView pointView = (QzMultiCalloutPointView) view;

        //如果点状态为未选中或者未显示
        if(!pointView.visible && !pointView.selected){
            if(pointView.animated){ //侧边栏已显示
                pointView.selected = true;
                fadeOut(pointView); //执行淡出动画
                zoomOut(pointView); //执行恢复原大小动画
                currentScale = 1.0f;
                return;
            }

            // In exclusive mode the other open cells fade out before this tap is handled, even for
            // link and video points that return early.
            if(exclusiveMode == true){ //选中单个点，其他点都淡出
                hideOthers(pointView);
            }

            //根据点的类型分别进行不同处理
            if(pointView.type == Callout.CellType.QZMultiCalloutCellTypeLink){
                //外部链接，打开另一个相应页面，不需要动画
                QzeLinkInfo linkInfo = pointView.linkInfo;
                // External links open the link target in a browser page run by the reader view,
                // with no cell or zoom.
                BrowserView browserView = new BrowserView(
                        ManagedContextWrapper.findHostContext(getContext()),
                        linkInfo.mLinkTarget);
                ReaderView readerView = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReaderView.class);
                readerView.runUnderCondition(browserView,null);
                return;

            }else if(pointView.type == Callout.CellType.QZMultiCalloutCellTypeChapterLink
                    || pointView.type == Callout.CellType.QZMultiCalloutCellTypeInnerLink){
                //内部链接，跳到内部页面
                QzeLinkInfo linkInfo = pointView.linkInfo;
                if(listener != null){
                    // The link is resolved, the current position is stored for returning, and only
                    // then is the resolved page set as the new target.
                    TilePage tilePage = listener.resolveLink(
                            linkInfo.mLinkType,
                            linkInfo.mLinkAnchor,
                            linkInfo.mLinkTarget,
                            linkInfo.mStartPos);

                    readerController.rememberReturnPosition();
                    readerController.setInitialTarget( tilePage );
                }
                return;
            }

            if(pointView.type == Callout.CellType.QZMultiCalloutCellTypeAudio){ //音频
                // The audio info and its stream are built on the first tap and reused on later
                // taps of the same point.
                if(pointView.audioInfo == null){
                    QzAudioInfo audioInfo = new QzAudioInfo();
                    QzStream audioStream = listener.openStream(pointView.text);
                    audioInfo.mAudioStream = audioStream;
                    audioInfo.mAudioPath = pointView.text;
                    pointView.audioInfo = audioInfo;
                }

                // Each audio tap replaces the previous callback; it closes any open cell whose
                // audio info is the reported object, clearing the flags as setPointVisible's hide
                // path does but without preparing audio again.
                audioListener = new AudioListener() {
                    @Override
                    public void onAudioInfo(QzAudioInfo info) {
                        if(info != null){
                            for (int j = 0; j < pointViews.size(); j++) {
                                QzMultiCalloutPointView _pointView = pointViews.get(j);
                                if(info == _pointView.audioInfo && _pointView.animated == true){
                                    _pointView.visible = false;
                                    _pointView.selected = false;
                                    _pointView.animated = false;
                                    _pointView.cellView.prepare();
                                    _pointView.cellView.setAlpha(0);
                                    _pointView.cellView.contentView.setEnabled(false);
                                    _pointView.cellView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                };
                // Audio plays through the reading feature, and the callback is registered so the
                // feature can report back.
                ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class).playAudio(pointView.audioInfo, 0x0f);

                ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class).showCallout(audioListener);
            }

            if(pointView.type == Callout.CellType.QZMultiCalloutCellTypeVideo){ //视频

                // Video info is built once per point; sortIndex starts at 0 and then holds the
                // position reported by the player.
                if(pointView.videoInfo == null){
                    QzVideoInfo videoInfo = new QzVideoInfo(13, null, pointView.text, null, 0);
                    QzStream videoStream = listener.openStream(pointView.text);
                    videoInfo.mVideoStream = videoStream;
                    pointView.videoInfo = videoInfo;
                    pointView.sortIndex = 0;
                }

                //打开视频页面
                VideoPlayerPage videoView = new VideoPlayerPage(ManagedContextWrapper.findHostContext(getContext()),
                        //回调更新sortIndex
                        new VideoPlayerPage.PlayerCallback() {
                            @Override
                            public void onPositionSaved(int i) {
                                pointView.sortIndex = i;
                            }
                        });
                // The player page is handed to the reader view first, then playback starts from
                // the position in sortIndex, so a later tap resumes where it stopped.
                ReaderView readerView = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReaderView.class);
                readerView.runUnderCondition(videoView,null);

                //开启播放
                videoView.startPlayback(ManagedContextWrapper.findHostContext(getContext()), pointView.sortIndex, pointView.videoInfo);
                return;

            }

            // Gif, image and audio points get a cell view, created on the first tap, sized to the
            // cell bounds and fully transparent until fadeIn runs.
            if(pointView.type==Callout.CellType.QZMultiCalloutCellTypeGif ||
                    pointView.type==Callout.CellType.QZMultiCalloutCellTypeImage ||
                    pointView.type==Callout.CellType.QZMultiCalloutCellTypeAudio){
                if(pointView.cellView == null){ //创建侧边栏视图
                    pointView.cellView = new QzMultiCalloutCellView(getContext());
                    pointView.cellView.setListener(this); //设置侧边栏点击回调
                    pointView.cellView.layoutAt(pointView.bounds); // 通知侧边栏热区

                    //初始化内容
                    pointView.cellView.setContent(pointView.type, this.pageData.getIndex(), pointView.order, pointView.bounds);
                    pointView.cellView.setAlpha(0);
                    contentLayer.addView(pointView.cellView);
                }
            }

            //将侧边栏点的状态置为显示，执行放大动画和淡入动画
            pointView.visible = true;
            // A zoom happens only when the point's scale differs from currentScale; if another
            // point already zoomed the page, the existing zoomScale is kept.
            if(Math.abs(currentScale - pointView.scale) != 0){
                if(!isZoomed){
                    // Reader scrolling is locked while zoomed and unlocked again in zoomOut.
                    readerController.disableScroll();

                    //按比例进行局部放大
                    ViewGroup.LayoutParams layoutParams = contentLayer.getLayoutParams();
                    // Content layer and background grow to the measured size times the scale: a
                    // 1000 x 800 page with scale 1.5 becomes 1500 x 1200, and points and open
                    // cells move by the same factor.
                    layoutParams.width = (int) (getMeasuredWidth() * pointView.scale);
                    layoutParams.height = (int) (getMeasuredHeight() * pointView.scale);

                    ViewGroup.LayoutParams layoutParams2 = backgroundImage.getLayoutParams();
                    layoutParams2.width = (int) (getMeasuredWidth()*pointView.scale);
                    layoutParams2.height = (int) (getMeasuredHeight()*pointView.scale);

                    //触发扩展点重新布局
                    layoutPoints(pointView.scale, true);
                    isZoomed = true;
                    zoomScale = pointView.scale;
                    //触发侧边栏扩展点重新布局
                    applyScale(true, zoomScale);
                }
            }

            // The tapped cell is placed at its bounds times zoomScale, also when the page was
            // already zoomed by another point.
            if(Math.abs(currentScale - pointView.scale) != 0){
                pointView.cellView.setX(pointView.bounds.left * zoomScale);
                pointView.cellView.setY(pointView.bounds.top * zoomScale);
                LayoutParams layoutParams = new LayoutParams((int)(pointView.bounds.width() * zoomScale),(int)(pointView.bounds.height() * zoomScale));
                pointView.cellView.setLayoutParams(layoutParams);

                // The scroll runs 200 ms later and moves by half the distance from the last
                // scrolled-to position: from x 0 to a point at x 400 it scrolls by 200 and stores
                // 400.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollByOffset((((int) pointView.getX()) - scrollOffset.x) / 2, (((int) pointView.getY()) - scrollOffset.y) / 2);
                        scrollOffset.x = (int) pointView.getX();
                        scrollOffset.y = (int) pointView.getY();
                    }
                }, 200);
            }
            //执行侧边栏淡入动画
            fadeIn(pointView);

        }
    }

    /*局部放大，按比例调整位置*/
    private void applyScale(boolean z, float scale){
        // Only points whose cells are shown (animated) move; with z false they go back to their
        // unscaled bounds.
        for(int i = 0; i < pointViews.size(); i++){
            QzMultiCalloutPointView pointView = pointViews.get(i);
            if(pointView.animated == true){
                pointView.cellView.setX(pointView.bounds.left * (z? scale : 1.0f));
                pointView.cellView.setY(pointView.bounds.top * (z? scale : 1.0f));
                LayoutParams layoutParams = new LayoutParams(
                        (int)(pointView.bounds.width() * (z? scale : 1.0f)),
                        (int)(pointView.bounds.height() * (z? scale : 1.0f)));
                pointView.cellView.setLayoutParams(layoutParams);
            }
        }
    }

    /*背景恢复原状*/
    private void zoomOut(final QzMultiCalloutPointView pointView) {
        //触发扩展点重新布局
        if(Math.abs(currentScale - pointView.scale) != 0){
            // Nothing happens unless the page is zoomed and this point's scale differs from
            // currentScale.
            if(isZoomed){
                // The content layer shrinks from zoomScale to 1 around its centre over 500 ms.
                ScaleAnimation zoomOutAni = new ScaleAnimation(zoomScale, 1.0f, zoomScale, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                zoomOutAni.setDuration(500);
                contentLayer.startAnimation(zoomOutAni);
                zoomOutAni.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The layout is reset when the animation starts: the scroll offset clears,
                        // reader scrolling unlocks, content layer and background return to page
                        // size, and points and open cells go back to unscaled positions.
                        scrollOffset.x = 0;
                        scrollOffset.y = 0;
                        readerController.enableScroll();

                        ViewGroup.LayoutParams cLayoutParams = contentLayer.getLayoutParams();
                        cLayoutParams.width = bounds.width();
                        cLayoutParams.height = bounds.height();

                        ViewGroup.LayoutParams bIVParams = backgroundImage.getLayoutParams();
                        bIVParams.width = bounds.width();
                        bIVParams.height= bounds.height();

                        layoutPoints(1, false);
                        isZoomed = false;
                        applyScale(false,1);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
    }

    /*触发扩展点的重新布局*/
    private void layoutPoints(float scale, boolean z){
        // With z true each point's cropRect is scaled by the factor; with z false the unscaled
        // rectangle is used.
        for (int i = 0; i < pointViews.size(); i++) {
            QzMultiCalloutPointView pointView = pointViews.get(i);
            if(z){
                pointView.setX(pointView.cropRect.left * scale);
                pointView.setY(pointView.cropRect.top * scale);
                LayoutParams layoutParams = new LayoutParams((int) (pointView.cropRect.width() * scale), (int) (pointView.cropRect.height() * scale));
                pointView.setLayoutParams(layoutParams);
            } else {
                pointView.setX(pointView.cropRect.left * 1);
                pointView.setY(pointView.cropRect.top * 1);
                LayoutParams layoutParams = new LayoutParams(pointView.cropRect.width(), pointView.cropRect.height());
                pointView.setLayoutParams(layoutParams);
            }
        }
    }

    /*侧边栏淡入动画*/
    private void fadeIn(final QzMultiCalloutPointView pointView){
        // The cell fades in over 200 ms and is marked shown only at the end, so taps during the
        // fade are ignored.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0,1);
        alphaAnimation.setDuration(200); //设置动画持续时间

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                setPointVisible("show", true, pointView);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pointView.cellView.startAnimation(alphaAnimation);
    }

    /*侧边栏淡出动画*/
    private void fadeOut(final QzMultiCalloutPointView pointView){
        // The flags are reset only when the 200 ms fade ends, so the point stays selected and
        // ignores taps until then.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
        alphaAnimation.setDuration(200);

        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                setPointVisible("hide",true, pointView);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        pointView.cellView.startAnimation(alphaAnimation);
    }

    /*把其他点都淡出*/
    public void hideOthers(final QzMultiCalloutPointView ownerPointView){
        for (int i = 0; i < pointViews.size(); i++) {
            final QzMultiCalloutPointView pointView = pointViews.get(i);
            // Only other points whose cells are fully shown are faded; the owner is recognised by
            // its tag.
            if(ownerPointView.getTag() != pointView.getTag() && pointView.animated == true){
                AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
                alphaAnimation.setDuration(200);

                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setPointVisible("hide",true, pointView);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                pointView.cellView.startAnimation(alphaAnimation);
            }
        }
    }

    /*设置侧边可见性*/
    private void setPointVisible(String type,boolean animated, View pointView){
        // With animated false nothing changes.
        if(animated == true){
            QzMultiCalloutPointView _pointView = (QzMultiCalloutPointView)pointView;
            // Clearing visible and setting animated makes the next tap close the cell; the cell
            // becomes opaque, enabled and visible, and toggleGif(false) is called on it.
            if("show".equals(type)){
                _pointView.visible = false;
                _pointView.animated = true;
                _pointView.cellView.toggleGif(false);
                _pointView.cellView.setAlpha(1);
                _pointView.cellView.contentView.setEnabled(true);
                _pointView.cellView.setVisibility(View.VISIBLE);
            } else {
                // Any type other than "show" hides the cell: all three flags clear, the cell is
                // prepared, made transparent, disabled and removed from layout, and audio points
                // get their audio prepared again.
                _pointView.visible = false;
                _pointView.selected = false;
                _pointView.animated = false;
                _pointView.cellView.prepare();
                _pointView.cellView.setAlpha(0);
                _pointView.cellView.contentView.setEnabled(false);
                _pointView.cellView.setVisibility(View.GONE);

                if(_pointView.type == Callout.CellType.QZMultiCalloutCellTypeAudio){
                    ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class).prepareAudio(_pointView.audioInfo);
                }
            }
        }
    }

    /**
     * When a cell reports z as true, the point at that position in pointViews closes without a
     * fade and the zoom is undone.
     */
    @Override
    public void onVisibilityChanged(boolean z, int position) {
        if(z){
            QzMultiCalloutPointView pointView = pointViews.get(position);
            pointView.selected = false;
            pointView.animated = false;
            pointView.cellView.prepare();
            pointView.cellView.setAlpha(0);
            pointView.cellView.setVisibility(View.GONE);

            if(pointView.type == Callout.CellType.QZMultiCalloutCellTypeAudio)
                ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class).prepareAudio(pointView.audioInfo);
            zoomOut(pointView);
        }
    }

    @Override
    public void onPlaybackChanged(boolean replay) {
        // A replay sets currentScale back to 1, so the next tap compares point scales with the
        // unzoomed value.
        if(replay){
            currentScale = 1f;
        }
    }

    /**
     * Forwards to the data source and returns null when there is none.
     */
    @Override
    public Bitmap createImage(int width, int height, Rect rect) {
        Bitmap bitmap = null;
        if(listener != null){
            bitmap = listener.getThumbnail(width, height, rect);
        }
        return bitmap;
    }

    /**
     * Decodes the cached gif bytes of the callout at that position in the page section; returns
     * null when there are none or decoding fails.
     */
    @Override
    public GifDrawable createGif(int position) {
        GifDrawable gifDrawable = null;
        Callout callout = this.pageData.getCallout(position);
        if(callout.cache != null && callout.cache.length > 0){
            gifDrawable = decodeGif(callout.cache);
        }
        return gifDrawable;
    }

    /**
     * Unregisters the last audio callback and clears the data of every non-null point view.
     */
    public void release(){
        if(null != audioListener){
            ReadingFeature readingFeature = ManagedContextWrapper.findHostContext(getContext()).getComponent(ReadingFeature.class);
            readingFeature.hideCallout(audioListener);
        }
        for(QzMultiCalloutPointView pointView : pointViews){
            if (null != pointView) {
                pointView.clearData();
            }
        }
    }

}
