/*
 * Shows one laid-out page of an EPUB chapter as a drawable page model. The constructor asks the
 * layout task for the page, and the task answers through onLocated or onCancelled; a posted
 * runnable then marks the page rendered and notifies the listener. Drawing uses tiles from a
 * shared TileCache: when a tile is produced, drawBitmapInto paints the background, has the engine
 * render the page into the bitmap and rebuilds the element arrays (images, galleries, animations,
 * exercises, callouts, audio, video, 3D models, panoramas). Most getters first wait in isTruncated
 * until the layout answers, then index those arrays or ask the engine page for hit tests,
 * selections, text and rectangles. Private inner classes adapt engine objects to the reader's
 * domain types.
 */
package com.syteria.reader.domain.epub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.syteria.kernel.Qz3DModelInfo;
import com.syteria.kernel.QzAnimationCellInfo;
import com.syteria.kernel.QzAnimationImage;
import com.syteria.kernel.QzAnimationinInfo;
import com.syteria.kernel.QzArgbColor;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzAudioParaInfo;
import com.syteria.kernel.QzBox;
import com.syteria.kernel.QzChapterAudioInfo;
import com.syteria.kernel.QzDocumentInfo;
import com.syteria.kernel.QzExerciseClozeInfo;
import com.syteria.kernel.QzExerciseFillinInfo;
import com.syteria.kernel.QzExerciseInfo;
import com.syteria.kernel.QzExerciseValueInfo;
import com.syteria.kernel.QzExerciseWirespliceInfo;
import com.syteria.kernel.QzFlowPosition;
import com.syteria.kernel.QzFlowRenderOption;
import com.syteria.kernel.QzMultiCalloutInfo;
import com.syteria.kernel.QzParaInfo;
import com.syteria.kernel.QzPos;
import com.syteria.kernel.QzStream;
import com.syteria.kernel.QzUtils;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.kernel.epublib.Qz3DModel;
import com.syteria.kernel.epublib.QzeBook;
import com.syteria.kernel.epublib.QzeChapterLinkInfo;
import com.syteria.kernel.epublib.QzeExercise;
import com.syteria.kernel.epublib.QzeExerciseCell;
import com.syteria.kernel.epublib.QzeFootnoteInfo;
import com.syteria.kernel.epublib.QzeGallery;
import com.syteria.kernel.epublib.QzeHitTestInfo;
import com.syteria.kernel.epublib.QzeInnerLinkInfo;
import com.syteria.kernel.epublib.QzeLinkInfo;
import com.syteria.kernel.epublib.QzeMultiCallout;
import com.syteria.kernel.epublib.QzePage;
import com.syteria.kernel.epublib.QzeSequential;
import com.syteria.reader.domain.book.AnimationFrame;
import com.syteria.reader.domain.book.AudioHitArea;
import com.syteria.reader.domain.book.BitmapItem;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Callout;
import com.syteria.reader.domain.book.Column;
import com.syteria.reader.domain.book.GalleryData;
import com.syteria.reader.domain.book.GifPage;
import com.syteria.reader.domain.book.ImageItem;
import com.syteria.reader.domain.book.ImageSource;
import com.syteria.reader.domain.book.LoadListener;
import com.syteria.reader.domain.book.LoadTask;
import com.syteria.reader.domain.book.Marker;
import com.syteria.reader.domain.book.ModelSource;
import com.syteria.reader.domain.book.NoteRenderer;
import com.syteria.reader.domain.book.PageBase;
import com.syteria.reader.domain.book.PageDrawableListener;
import com.syteria.reader.domain.book.PageGroup;
import com.syteria.reader.domain.book.PageItem;
import com.syteria.reader.domain.book.PageLayout;
import com.syteria.reader.domain.book.PageMetrics;
import com.syteria.reader.domain.book.ParagraphModel;
import com.syteria.reader.domain.book.RegionModel;
import com.syteria.reader.domain.book.Section;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.TileCache;
import com.syteria.reader.domain.book.TilePage;
import com.syteria.reader.domain.book.TocNavigator;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.exam.Exercise;
import com.syteria.reader.domain.exam.Option;
import com.syteria.reader.domain.exam.Page;
import com.syteria.reader.domain.exam.Question;
import com.syteria.reader.ui.reading.exam.base.BitmapCache;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;
import com.syteria.reader.ui.reading.paraaudios.ParaAudiosInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import pl.droidsonroids.gif.GifDrawable;

public class ChapterPage extends AbstractTocSource implements PageTargetListener, LoadListener {
   /**
    * True when assertions are off for this class, so each check written as
    * !assertionsDisabled&&... runs only with assertions on; the plain if-checks that follow many
    * of them run either way.
    */
   static final boolean assertionsDisabled=!ChapterPage.class.desiredAssertionStatus();
   /**
    * Shared layout task. The constructor acquires it twice: one reference is released by onLocated
    * or onCancelled when the layout answers, the other by reflow.
    */
   private final LayoutTask document;
   /**
    * The requested range rebound to this document. Its isEmpty result switches most methods to
    * their blank-page answers.
    */
   private final PositionRange range;
   private final TocNavigator toc;
   private final TileCache cache;
   /**
    * Gets onPageOpened after the layout answer and onPageClosed after each engine render in
    * drawBitmapInto; every call site checks it for null first.
    */
   private final PageDrawableListener listener;
   /**
    * Current style. Tiles are matched against this object by identity through getLevel, so
    * replacing it makes every existing tile unusable.
    */
   private BookSettings config=null;
   /**
    * Handle from addRequest, replaced in onLocated by the located target. Its chapter and page
    * index address the engine page, and its cancel flag ends the wait in isTruncated.
    */
   private PageTarget position=null;
   /**
    * Set in onLocated once the page content is known, and cleared on cancel or release. Most
    * getters return their empty answer while it is false.
    */
   private boolean loaded=false;
   /**
    * Set only inside the runnables posted after the layout answer; until then onDrawContent paints
    * the fallback.
    */
   private boolean rendered=false;
   /**
    * Page index counted over all chapters, -1 until computeGlobalOffset can run. It is returned by
    * getLayoutVersion and shown as pageIndex+1 in the footer.
    */
   private long pageIndex=-1;
   /**
    * Header title cached on the first draw that has room in the top margin; onLocated sets it to
    * "" for pages without content.
    */
   private String headerText=null;
   private String footerText=null;
   /**
    * Footer page-number string, built once pageIndex is no longer negative.
    */
   private String pageNumberText=null;
   /**
    * Full-page image for chapter types 5 and 6 (see loadInteractiveImages). While it is set,
    * interactiveImages stays empty.
    */
   private BackgroundCell mainImage=null;
   /**
    * These element arrays start empty and are filled by loadPageElements after each engine render.
    * releaseResources sets most of them to null, so their counters check loaded before touching
    * them.
    */
   private InteractiveImage[] interactiveImages=new InteractiveImage[0];
   private FootnoteCell[] footnotes=new FootnoteCell[0];
   private GalleryCell[] galleries=new GalleryCell[0];
   /**
    * One array of cells per animation group on the page, in the order of getAnimationInfo.
    */
   private ArrayList<AnimationCell[]> animations=new ArrayList<AnimationCell[]>();
   private SequentialCell[] sequentials=new SequentialCell[0];
   private QzVideoInfo[] videos=new QzVideoInfo[0];
   private ExerciseCell[] exercises=new ExerciseCell[0];
   private GifImage[] gifImages=new GifImage[0];
   private MultiCalloutCell[] multiCallouts=new MultiCalloutCell[0];
   private PlaceholderCell[] placeholders=new PlaceholderCell[0];
   private GifImage[] gifBackgrounds=new GifImage[0];
   /**
    * Tile drawn for the page; it is replaced when the cache can offer a better uploaded tile.
    */
   private TileCache.CacheEntry mainTile=null;
   /**
    * Tile produced in the background. It is dropped once it has uploaded or is the same entry as
    * mainTile.
    */
   private TileCache.CacheEntry backTile=null;
   /**
    * Holds zero or one entry; loadPageAudios merges all audio of the page into a single entry.
    */
   private ParaAudiosInfo[] paraAudios=new ParaAudiosInfo[0];
   private ImageCell[] codeBlocks=new ImageCell[0];
   /**
    * Engine book used for file reads, stream access and snapshot rendering.
    */
   private QzeBook book=null;
   private ThreeDModelCell[] threeDModels=new ThreeDModelCell[0];
   private PanoramaCell[] panoramas=new PanoramaCell[0];
   private QzDocumentInfo[] documentInfos=new QzDocumentInfo[0];
   private CodeBlockCell[] codeBlockCells=new CodeBlockCell[0];

   @Override
   public Segment getPositionBetween(Point start,Point end) {
      // Delegates to getSelectionBetween, which maps both points to flow positions on the engine
      // page.
      return getSelectionBetween(start,end);
   }

   @Override
   public Segment getSpanAt(Point top) {
      // Delegates to getSelectionAt, which prefers a gallery under the point over the page text.
      return getSelectionAt(top);
   }

   public ChapterPage(LayoutTask document,PositionRange range,TocNavigator toc,BookSettings config,TileCache cache,PageDrawableListener listener) {
      if(!assertionsDisabled&&(document == null||config == null)) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&(range == null||!range.isValid())) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      this.document=document;
      // Two references are taken on purpose. The layout answer (onLocated or onCancelled) releases
      // one and reflow releases the other, so the task stays alive until the page is discarded.
      this.document.acquire();
      this.document.acquire();
      this.range=new PositionRange(this.document,range,0L);
      this.toc=toc;
      this.config=config;
      this.cache=cache;
      this.listener=listener;
      // Set before the layout request: its answer (onLocated, on the layout thread) starts the
      // render, which reads the book.
      this.book=document.getBook();
      // The returned handle is pending; onLocated overwrites this field with the located target,
      // which carries the indexes used in every engine call.
      this.position=this.document.addRequest(this.range,this);
   }

   /**
    * Tiles are tagged with the located page they were rendered for, so a new layout never
    * reuses them.
    */
   private Object getLayoutVersionTag() {
      return this.position;
   }

   public long getChapterIndex() {
      return this.position.chapterIndex;
   }

   @Override
   public long getLayoutVersion() {
      // Returns the global page index rather than a counter, so it is -1 until onLocated or
      // onAssigned has computed it.
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      return this.pageIndex;
   }

   @Override
   public boolean isLayoutReady() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.rendered) {
         return false;
      }
      if(this.range.isEmpty()) {
         return false;
      }
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      if(page == null) {
         return false;
      }
      return page.getElementAtTopPage();
   }

   @Override
   public BookRange getRenderer() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      return this.range;
   }

   /**
    * Blocks in isTruncated until the layout answers. A cancelled layout yields an empty pair; a
    * loaded one yields the page range from start to end, which other methods use to clip
    * selections.
    */
   @Override
   public Segment getCurrentPosition() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new PositionPair();
      }
      return new PositionPair(this.range.getStart(),this.range.getEnd());
   }

   @Override
   public PageMetrics getTheme() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      return this.document.getPageMetrics();
   }

   @Override
   public StyleConfig getPageStyle() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      return this.config;
   }

   /**
    * Evicts both tiles before the style is replaced and then asks for a redraw. When reflect is
    * set, one extra invalidate comes first. Because tiles are matched to config by identity, the
    * next draw requests tiles under the new style.
    */
   @Override
   public void setHighlighted(StyleConfig value,boolean reflect) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(reflect) {
         this.invalidateSelf();
      }
      this.invalidateLayout();
      this.config=(BookSettings)value;
      this.invalidateSelf();
   }

   /**
    * Counts interactive images. With assertions on, an unloaded page fails the check; with them
    * off it returns 0, as it does when releaseResources has nulled the array.
    */
   @Override
   public int getTotalPages() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!this.isPageLoaded()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.interactiveImages != null?this.interactiveImages.length:0;
   }

   @Override
   public int getStartOffset() {
      // 1 when a full-page image exists, else 0. This matches getImageAt, which only answers
      // region 0.
      return this.mainImage != null?1:0;
   }

   public int getNoteCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Footnote count of the loaded page; 0 before loading or when the array was released.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.footnotes != null?this.footnotes.length:0;
   }

   @Override
   public int getParagraphCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Returns the number of videos on the page, or 0 before loading.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.videos != null?this.videos.length:0;
   }

   @Override
   public int getSentenceCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Returns the paragraph-audio entry count, which loadPageAudios keeps at 0 or 1.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.paraAudios != null?this.paraAudios.length:0;
   }

   @Override
   public int getSectionCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Gallery count. There is no null check, so this relies on loaded being false whenever
      // releaseResources has nulled the array; reflow and onCancelled both clear it.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.galleries.length;
   }

   @Override
   public int getVisibleLineCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Number of exercises, under the same loaded rule as the gallery count.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.exercises.length;
   }

   @Override
   public int getRowCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Number of multi-callouts on the page.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.multiCallouts.length;
   }

   @Override
   public int getCharCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Number of gif images on the page.
      if(!this.isPageLoaded()) {
         return 0;
      }
      return this.gifImages.length;
   }

   @Override
   public Rect getViewport() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Before loading, and for a page with content, an empty rect is returned; only an empty
      // range yields the whole drawable bounds.
      if(!this.isPageLoaded()) {
         return new Rect(0,0,0,0);
      }
      return this.range.isEmpty()?getBounds():new Rect(0,0,0,0);
   }

   /**
    * Runs at most once per page. The cancel set here makes later calls return at the first check,
    * so the document reference is released only once.
    */
   @Override
   public void reflow() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(this.position.isCancelled()) {
         return;
      }
      this.position.cancel();
      // Element resources exist only after the posted runnable has marked the page rendered.
      // Before that, the runnable sees the cancel itself and releases them.
      if(this.rendered) {
         this.releaseResources();
         this.loaded=false;
      }
      // Evicts both tiles so nothing rendered for this layout is drawn again.
      this.invalidateLayout();
      // Takes the page out of the layout queue, then drops the constructor's second document
      // reference.
      this.document.cancelLayout(this);
      this.document.release();
   }

   /**
    * Blocking wait used by most getters: it polls every 50 ms and returns true as soon as the page
    * is loaded, or false once the target is cancelled. An interrupt during the sleep is printed
    * and the loop goes on, so the caller is stalled for as long as the layout takes.
    */
   @Override
   public boolean isTruncated() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // waits until the layout finishes or is discarded
      while(!this.position.isCancelled()) {
         if(this.isPageLoaded()) {
            return true;
         }
         try {
            Thread.sleep(50);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }
      return false;
   }

   @Override
   public boolean isLoadCancelled() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Reports the cancel flag of the current target. onAssigned's posted runnable uses it to
      // skip a redraw for a discarded page.
      return this.position.isCancelled();
   }

   @Override
   public boolean isPageLoaded() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      return this.loaded;
   }

   /**
    * Only link objects become targets. Type 16 carries the engine link string as anchor, 17 the
    * inner flow position, and 18 the target id and file name. Any other type, or a second hit test
    * that misses, gives null. Example: a hit of type 18 yields LinkTarget(18, mTarId,
    * mTarFileName, null), which resolveFlowPosition later turns into a flow position.
    */
   @Override
   public ParagraphModel getHitTarget(Point point) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return null;
      }
      if(this.range.isEmpty()) {
         return null;
      }
      QzPos pos=new QzPos();
      pos.mX=point.x;
      pos.mY=point.y;
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      QzeHitTestInfo objectInfo=page.hitTestObject(pos);
      if(objectInfo == null) {
         return null;
      }
      QzeLinkInfo linkInfo;
      QzeInnerLinkInfo innerLinkInfo;
      QzeChapterLinkInfo chapterLinkInfo;
      switch(objectInfo.mObjType) {
         case 16:
            linkInfo=page.hitTestLink(pos);
            if(linkInfo != null) {
               return new LinkTarget(16,null,linkInfo.mLinkTarget,null);
            }
            break;
         case 17:
            innerLinkInfo=page.hitTestInnerLink(pos);
            if(innerLinkInfo != null) {
               return new LinkTarget(17,null,null,innerLinkInfo.mtarPos);
            }
            break;
         case 18:
            chapterLinkInfo=page.hitTestChapterLink(pos);
            if(chapterLinkInfo != null) {
               return new LinkTarget(18,chapterLinkInfo.mTarId,chapterLinkInfo.mTarFileName,null);
            }
            break;
         default:
            break;
      }
      return null;
   }

   /**
    * Takes index 0 of the engine result as start and index 1 as end. Unlike getSelectionAt, the
    * result is not clipped to this page's range.
    */
   public PositionPair getSelectionBetween(Point start,Point end) {
      if(!this.isPageLoaded()) {
         return new PositionPair();
      }
      if(this.range.isEmpty()) {
         return new PositionPair();
      }
      QzPos qstart=new QzPos(start.x,start.y);
      QzPos qend=new QzPos(end.x,end.y);
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      QzFlowPosition[] positions=page.getSelectionRange(qstart,qend);
      return EpubUtils.createRange(EpubUtils.createPosition(positions[0].mChapterIndex,positions[0].mParaIndex,positions[0].mAtomIndex),EpubUtils.createPosition(positions[1].mChapterIndex,positions[1].mParaIndex,positions[1].mAtomIndex));
   }

   public PositionPair getSelectionAt(Point point) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return new PositionPair();
      }
      if(this.range.isEmpty()) {
         return new PositionPair();
      }
      // A gallery under the point answers first with its own text range, which bypasses the page
      // hit test and the clip below.
      GalleryCell gallery=this.findGalleryAt(point);
      if(gallery != null) {
         QzPos pos=new QzPos();
         pos.mX=point.x;
         pos.mY=point.y;
         QzFlowPosition[] positions=gallery.gallery.hitTestTextRange(pos);
         return EpubUtils.createRange(EpubUtils.createPosition(positions[0].mChapterIndex,positions[0].mParaIndex,positions[0].mAtomIndex),EpubUtils.createPosition(positions[1].mChapterIndex,positions[1].mParaIndex,positions[1].mAtomIndex));
      }
      QzPos pos=new QzPos();
      pos.mX=point.x;
      pos.mY=point.y;
      // The engine's hit test in mode 2 supplies the range. Fewer than two positions yields an
      // empty pair; otherwise the range is intersected with getCurrentPosition so it never reaches
      // past this page.
      QzFlowPosition[] positions=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex).hitTestTextRangeByMode(pos,2);
      if(positions.length<2) {
         return new PositionPair();
      }
      return (PositionPair)EpubUtils.createRange(EpubUtils.createPosition(positions[0].mChapterIndex,positions[0].mParaIndex,positions[0].mAtomIndex),EpubUtils.createPosition(positions[1].mChapterIndex,positions[1].mParaIndex,positions[1].mAtomIndex)).intersect(this.getCurrentPosition());
   }

   @Override
   public int getPageIndexAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return -1;
      }
      // Returns the index of the first interactive image whose page-clipped rect contains the
      // point, or -1.
      for(int i=0;i<this.interactiveImages.length;i++) {
         if(this.interactiveImages[i].rect.contains(pos.x,pos.y)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public int getOffsetAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return -1;
      }
      // Same search, but skips images whose isHighlighted is false. ImageCell sets that flag to
      // true for every image.
      for(int i=0;i<this.interactiveImages.length;i++) {
         if(this.interactiveImages[i].isHighlighted()&&this.interactiveImages[i].rect.contains(pos.x,pos.y)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public int getCharIndexAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return -1;
      }
      // Returns the index of the first footnote whose box contains the point, or -1.
      for(int i=0;i<this.footnotes.length;i++) {
         if(this.footnotes[i].rect.contains(pos.x,pos.y)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public int getLineIndexAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return -1;
      }
      // Converts each video's engine box to a Rect on every call and returns the first one that
      // contains the point.
      for(int i=0;i<this.videos.length;i++) {
         if(this.videos[i].mRectBox.toRect().contains(pos.x,pos.y)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public int getFontSizeAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return -1;
      }
      // Returns the animation group index, not the cell index: if any cell of group k contains the
      // point, the result is k.
      for(int index=0;index<this.animations.size();index++) {
         AnimationCell[] frameCells=this.animations.get(index);
         for(int i=0;i<frameCells.length;i++) {
            if(frameCells[i].rect.contains(pos.x,pos.y)) {
               return index;
            }
         }
      }
      return -1;
   }

   @Override
   public int getAnchorAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return -1;
      }
      // Returns the index of the first gallery whose boundary contains the point, or -1.
      for(int i=0;i<this.galleries.length;i++) {
         if(this.galleries[i].boundary.contains(pos.x,pos.y)) {
            return i;
         }
      }
      return -1;
   }

   @Override
   public int getPageIndexOf(Segment segment) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Always -1; segments are never mapped to page indexes here.
      return -1;
   }

   @Override
   public Rect mapRectToPage(Rect rect) {
      // With assertions on, every call fails this check; with them off, the method returns null.
      if(!assertionsDisabled) {
         throw new AssertionError();
      }
      return null;
   }

   @Override
   public Rect mapRectFromPage(Rect rect) {
      // Behaves like mapRectToPage: fails the check with assertions on, otherwise returns null.
      if(!assertionsDisabled) {
         throw new AssertionError();
      }
      return null;
   }

   @Override
   public ImageItem getLinkAt(int offset) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Waits for the layout first. The offset is not range-checked, so it must be below
      // getTotalPages.
      if(!this.isTruncated()) {
         return null;
      }
      return this.interactiveImages[offset];
   }

   @Override
   public BitmapItem getImageAt(int region) {
      return region == 0?this.mainImage:null;
   }

   @Override
   public RegionModel getNoteAt(int footnote) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Waits for the layout; the index must be below getNoteCount.
      if(!this.isTruncated()) {
         return null;
      }
      return this.footnotes[footnote];
   }

   @Override
   public QzVideoInfo getVideoInfo(int index) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      // Returns the engine's video object itself. The index must be below getParagraphCount.
      if(!this.isTruncated()) {
         return null;
      }
      return this.videos[index];
   }

   @Override
   public ParaAudiosInfo getParaAudioAt(int paraIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return null;
      }
      return this.paraAudios[paraIndex];
   }

   /**
    * itmIndex selects the paraAudios entry (only 0 exists) and charIndex selects an item of that
    * entry's list. The result is that item's paragraph box.
    */
   @Override
   public Rect getRectForIndex(int itmIndex,int charIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      return this.paraAudios[itmIndex].items.get(charIndex).getHighlightRect();
   }

   @Override
   public Rect getImageRect(int itmIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      // Returns the page-clipped rect of the interactive image at that index.
      return this.interactiveImages[itmIndex].rect;
   }

   @Override
   public Rect getFootnoteRect(int itmIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      // Answers only for index 0 while a full-page image exists, with that image's clipped rect;
      // any other call gets an empty rect.
      if(this.mainImage != null&&itmIndex == 0) {
         return this.mainImage.rect;
      }
      return new Rect();
   }

   @Override
   public Rect getTableRect(int itmIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      // Returns the footnote box at that index.
      return this.footnotes[itmIndex].rect;
   }

   @Override
   public Rect getMarginRect(int itmIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      // Returns the box of the video at that index, converted to a Rect.
      return this.videos[itmIndex].mRectBox.toRect();
   }

   @Override
   public GifPage getDecoration(int gifIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return null;
      }
      // Null before loading and when the page has no gif images; otherwise the gif at the index,
      // which must be in range.
      if(this.gifImages == null) {
         return null;
      }
      if(this.gifImages.length == 0) {
         return null;
      }
      return this.gifImages[gifIndex];
   }

   @Override
   public Rect getCaptionRect(int gifIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      // An unresolved layout gives an empty Rect, but a page without gif images gives null, so
      // callers must handle both.
      if(this.gifImages == null) {
         return null;
      }
      if(this.gifImages.length == 0) {
         return null;
      }
      return this.gifImages[gifIndex].bounds;
   }

   @Override
   public String getTitle() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return "";
      }
      // Returns the full text of the engine page; a cancelled layout gives "".
      QzePage epubPage=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      String result=epubPage.getTextContent();
      return result;
   }

   @Override
   public String getContentOf(Segment pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&pos == null) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return "";
      }
      // resolveBoundary adjusts the segment's ends against the book first. The segment is then
      // clipped to this page's range, so text from neighbouring pages never comes back.
      EpubUtils.resolveBoundary(this.document.getBook(),pos);
      QzePage epubPage=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      PositionPair subRange=(PositionPair)pos.intersect(this.getCurrentPosition());
      String result=epubPage.getTextContentOfRange(subRange.getStart().toFlowPosition(this.document.getBook()),subRange.getEnd().toFlowPosition(this.document.getBook()));
      return result;
   }

   @Override
   public String getTextOf(Segment range) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!isPageLoaded()) {
         throw new AssertionError();
      }
      // With the traditional-Chinese style the page text is converted through QzUtils.chs2chtText;
      // otherwise it is returned as is.
      if(!config.traditionalChinese) {
         return getContentOf(range);
      }
      return QzUtils.chs2chtText(getContentOf(range));
   }

   @Override
   public Rect[] getRectsOf(Segment segment) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!isPageLoaded()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&segment == null) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect[0];
      }
      if(this.range.isEmpty()) {
         return new Rect[0];
      }
      // Inside segments and empty pages give no rects. If a gallery holds both ends, the gallery's
      // rects are used; otherwise the engine page's. Each box is rounded to whole pixels, e.g.
      // (10.4, 20.6, 100.5, 40.2) becomes (10, 21, 101, 40), and then sorted into reading order by
      // sortRects.
      EpubUtils.resolveBoundary(this.document.getBook(),segment);
      if(segment == null||segment.isInside()) {
         return new Rect[0];
      }
      PositionPair range=(PositionPair)segment;
      GalleryCell gallery=this.findGalleryFor(range);
      if(gallery != null) {
         QzBox boxes[]=gallery.gallery.getTextRects(range.getStart().toFlowPosition(this.document.getBook()),range.getEnd().toFlowPosition(this.document.getBook()));
         Rect[] rects=new Rect[boxes.length];
         for(int i=0;i<rects.length;i++) {
            rects[i]=new Rect(Math.round(boxes[i].mX0),Math.round(boxes[i].mY0),Math.round(boxes[i].mX1),Math.round(boxes[i].mY1));
         }
         this.sortRects(rects);
         return rects;
      }
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      QzBox[] boxes=page.getTextRects(range.getStart().toFlowPosition(this.document.getBook()),range.getEnd().toFlowPosition(this.document.getBook()));
      Rect[] rects=new Rect[boxes.length];
      for(int i=0;i<rects.length;i++) {
         rects[i]=new Rect(Math.round(boxes[i].mX0),Math.round(boxes[i].mY0),Math.round(boxes[i].mX1),Math.round(boxes[i].mY1));
      }
      this.sortRects(rects);
      return rects;
   }

   @Override
   public Point getPointOf(Segment segment) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!isPageLoaded()) {
         throw new AssertionError();
      }
      Point pt=new Point();
      Rect[] rects=this.getRectsOf(segment);
      if(rects.length<1) {
         return pt;
      }
      // Start point of the segment. Writing mode 1 takes the top-right corner of the first sorted
      // rect; other modes take its top-left. With no rects the result is (0,0).
      int mode=this.document.getBook().getWritingMode();
      switch(mode) {
         case 1:
            pt.x=rects[0].right;
            pt.y=rects[0].top;
            break;
         case 2:
            pt.x=rects[0].left;
            pt.y=rects[0].top;
            break;
         default:
            pt.x=rects[0].left;
            pt.y=rects[0].top;
            break;
      }
      return pt;
   }

   @Override
   public Point getPixelOf(Segment segment) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!isPageLoaded()) {
         throw new AssertionError();
      }
      Point pt=new Point();
      Rect[] rects=this.getRectsOf(segment);
      if(rects.length<1) {
         return pt;
      }
      // End point of the segment. Writing mode 1 takes the bottom-left corner of the last sorted
      // rect; other modes take its bottom-right.
      int mode=this.document.getBook().getWritingMode();
      switch(mode) {
         case 1:
            pt.x=rects[rects.length-1].left;
            pt.y=rects[rects.length-1].bottom;
            break;
         case 2:
            pt.x=rects[rects.length-1].right;
            pt.y=rects[rects.length-1].bottom;
            break;
         default:
            pt.x=rects[rects.length-1].right;
            pt.y=rects[rects.length-1].bottom;
            break;
      }
      return pt;
   }

   @Override
   public GalleryData getTextRun(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the gallery at that index; the index must be below getSectionCount.
      return galleries[position];
   }

   @Override
   public Rect getBlockRect(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Returns the gallery's page boundary, without page clipping.
      return galleries[position].boundary;
   }

   @Override
   public Column getStyleAt(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the exercise cell at that index.
      return exercises[position];
   }

   @Override
   public Rect getCellRect(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Exercise bounds come from the engine boundary set in ExerciseCell. An exercise that
      // stopped early in its constructor has no bounds assigned.
      return exercises[position].examExercise.bounds;
   }

   @Override
   public int getPageHeightPx() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isPageLoaded()) {
         return 0;
      }
      // Returns the number of animation groups, 0 before loading.
      return animations.size();
   }

   @Override
   public PageLayout[] getLayers(int animationIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the cells of animation group animationIndex.
      return animations.get(animationIndex);
   }

   @Override
   public Rect getBorderRect(int animationIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Uses the rect of the group's first cell, so every group must hold at least one cell.
      return animations.get(animationIndex)[0].getRect();
   }

   @Override
   public Section getPageInfo(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the multi-callout at that index.
      return multiCallouts[position];
   }

   @Override
   public Rect getIconRect(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Returns the callout's base-image rect, clipped to the page by ImageCell.
      return multiCallouts[position].calloutBounds;
   }

   @Override
   public Rect getLinkRect(int j) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Asks the engine page for the box of frame j on every call.
      return this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex).getFrameBoxOnPage(j).toRect();
   }

   @Override
   public int getLineHeight(int j) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return -1;
      }
      // Returns the engine's global frame index for local frame j, narrowed to int.
      long globalIndex=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex).getGlobalFrameIndex(j);
      return (int)globalIndex;
   }

   /**
    * Draws the page from tiles. The main tile is kept while it still matches the current style,
    * the located page and the page rect; an upgrade is taken only when already uploaded. A back
    * tile is produced while the drawn one is incomplete. The header and footer text is then drawn
    * into the margins.
    */
   @Override
   protected void onDrawContent(Canvas canvas,long decodePageIndex) {
      if(!assertionsDisabled&&this.range == null) {
         throw new AssertionError();
      }
      // Until the posted runnable marks the page rendered, only the fallback can be drawn.
      if(!this.rendered) {
         this.drawFallback(canvas);
         return;
      }
      // Empty pages show only the style background. The lock matches drawBitmapInto, which paints
      // the same shared drawable into tiles.
      if(this.range.isEmpty()) {
         synchronized(this.config.backgroundDrawable) {
            this.config.backgroundDrawable.setBounds(0,0,getBounds().width(),getBounds().height());
            this.config.backgroundDrawable.draw(canvas);
         }
         return;
      }
      boolean available;
      Rect renderRect=getPageRect();
      // A pending invalidation drops both tiles, so they are requested again below.
      if(this.isInvalidated()) {
         this.invalidateLayout();
      }
      // A tile is discarded when it was made for another style object or another located page,
      // when the cache reports it recyclable, or when its overlap score is 0 because it covers
      // nothing of the page.
      if(this.mainTile != null&&(this.mainTile.getLevel() != this.config||this.mainTile.getTag() != this.getLayoutVersionTag()||this.mainTile.isRecyclable()||this.mainTile.computeOverlapScore(renderRect,1.0f)==0)) {
         this.cache.markEvicted(this.mainTile);
         this.mainTile=null;
      }
      if(this.backTile != null&&(this.backTile.getLevel() != this.config||this.backTile.getTag() != this.getLayoutVersionTag()||this.backTile.isRecyclable()||this.backTile.computeOverlapScore(renderRect,1.0f)==0)) {
         this.cache.markEvicted(this.backTile);
         this.backTile=null;
      }
      if(this.mainTile == null) {
         // Without a tile, the cache is asked for the best existing one. With a partial tile, it
         // is asked for one at level+1, and the switch happens only if that tile has uploaded;
         // otherwise the candidate goes to onTileFailed and the current tile stays.
         this.mainTile=this.cache.requestTileForOwner(this.document,this.range,renderRect,this.config,1.0f,this.getLayoutVersionTag());
      } else {
         int level=this.mainTile.computeOverlapScore(renderRect,1.0f);
         if(level<Integer.MAX_VALUE) {
            TileCache.CacheEntry tile=this.cache.requestTileForOwnerLevel(this.document,this.range,renderRect,this.config,1.0f,this.getLayoutVersionTag(),level+1);
            if(tile != null) {
               if(tile.isUploaded()) {
                  if(!assertionsDisabled&&tile.isRecyclable()) {
                     throw new AssertionError();
                  }
                  this.cache.markEvicted(this.mainTile);
                  this.mainTile=tile;
               } else {
                  this.cache.onTileFailed(tile);
               }
            }
         }
      }
      if(this.mainTile != null) {
         // A score of Integer.MAX_VALUE means the tile covers the whole page at scale 1. A smaller
         // score after a successful draw schedules another redraw so a better tile can replace it.
         available=this.mainTile.computeOverlapScore(renderRect,1.0f)==Integer.MAX_VALUE;
         if(!this.mainTile.drawTo(canvas,0.0f,0.0f,1.0f)) {
            this.drawFallback(canvas);
         } else {
            if(!available) {
               this.invalidateSelf();
            }
         }
      } else {
         this.drawFallback(canvas);
         available=false;
      }
      // The back tile is cleared once it has become the main tile or has uploaded. A new one is
      // started only while the drawn tile is incomplete.
      if(this.backTile == this.mainTile) {
         this.backTile=null;
      }
      if(this.backTile != null&&this.backTile.isUploaded()) {
         this.backTile=null;
      }
      if(this.backTile == null&&!available) {
         this.backTile=this.createRenderTask();
      }
      // The header and footer are drawn only when the engine's layout flag from isLayoutReady is
      // false.
      if(this.isLayoutReady()) {
         return;
      }
      this.textPaint.setTextSize(this.config.infoTextSize);
      // The header is drawn only if the top margin can hold the info text size.
      if(this.document.getPageMetrics().margins.top>=this.config.infoTextSize) {
         if(this.headerText == null) {
            // The book name is the default header. A TOC node found for this range replaces it,
            // and the result is converted when the traditional-Chinese style is on.
            this.headerText=this.toc.getName2();
            TocNode node=this.toc.findByType(this.range);
            if(node != null) {
               this.headerText=node.getTitle();
            }
            if(this.config.traditionalChinese) {
               this.headerText=QzUtils.chs2chtText(this.headerText);
            }
         }
         // The two titles share the width inside the margins in proportion to their lengths.
         // Example: width 1080 with margins 60 and 60 leaves 960; a 4-character book title and a
         // 12-character chapter title get 240 and 720 pixels.
         float lweight=this.config.showBookTitle?this.toc.getName2().length():0;
         // The chapter title has weight only when enabled and not empty. With the book title also
         // shown, it must not be the very String object getName2 returns, since != compares
         // references.
         float rweight=this.config.showChapterTitle&&!TextUtils.isEmpty(this.headerText)&&(!this.config.showBookTitle||this.headerText != this.toc.getName2())?this.headerText.length():0;
         int remaining=getBounds().width()-(this.getTheme().margins.left+this.getTheme().margins.right);
         // Float.compare(lweight,1)>0 draws the book title only when it is longer than one
         // character.
         if(Float.compare(lweight,1)>0) {
            this.textPaint.setTypeface(this.sansFont);
            drawTopText(canvas,this.toc.getName2(),3,Math.round(remaining*lweight/(lweight+rweight)),this.textPaint);
         }
         if(Float.compare(rweight,0)>0) {
            this.textPaint.setTypeface(this.sansFont);
            drawTopText(canvas,this.headerText,this.config.sideAligned&&!this.config.showBookTitle?3:5,Math.round(remaining*rweight/(lweight+rweight)),this.textPaint);
         }
      }
      // The footer is drawn only if the bottom margin can hold the info text size.
      if(this.document.getPageMetrics().margins.bottom>=this.config.infoTextSize) {
         if(this.pageNumberText == null&&this.pageIndex>=0) {
            // Example: global page index 41 gives "42 / N", where N comes from document.getId().
            this.pageNumberText=String.format("%d / %d",this.getLayoutVersion()+1,this.document.getId());
         }
         if(this.footerText == null&&this.document.getPageCountOf(this.getChapterIndex())>=0) {
            // Pages left in the chapter, formatted by the style's pattern or "%d". Example: a
            // 20-page chapter at page index 5 gives 15.
            String pattern=!TextUtils.isEmpty(this.config.pagesLeftFormat)?this.config.pagesLeftFormat:"%d";
            this.footerText=String.format(pattern,this.document.getPageCountOf(this.getChapterIndex())-this.position.pageIndex);
         }
         if(!TextUtils.isEmpty(this.pageNumberText)) {
            this.textPaint.setTypeface(this.serifFont);
            // The page number moves to alignment 5 only for side-aligned styles that hide the
            // pages-left text; otherwise it uses 1.
            drawBottomText(canvas,this.pageNumberText,this.config.sideAligned&&!this.config.showPagesLeft?5:1,this.textPaint);
         }
         if(this.config.showPagesLeft&&this.footerText != null) {
            this.textPaint.setTypeface(this.sansFont);
            drawBottomTextShifted(canvas,this.footerText,5,this.textPaint);
         }
      }
   }

   @Override
   protected void invalidateLayout() {
      // Evicts both tiles. It is called by setHighlighted, reflow and onDrawContent on pending
      // invalidation, so the next draw requests fresh tiles.
      if(this.mainTile != null) {
         this.cache.markEvicted(this.mainTile);
         this.mainTile=null;
      }
      if(this.backTile != null) {
         this.cache.markEvicted(this.backTile);
         this.backTile=null;
      }
   }

   /**
    * Called after requestPageCount, when the global index can finally be computed. The redraw is
    * posted and skipped if the position was discarded in the meantime; isLoadCancelled reports
    * exactly that here.
    */
   @Override
   public void onAssigned(LoadTask task,long totalBytes) {
      // The field is read once. A null target leaves pageIndex as it was, but a redraw is still
      // posted.
      PageTarget position=this.position;
      if(position != null) {
         this.pageIndex=this.computeGlobalOffset(position);
      }
      this.postToMain(new Runnable() {
         @Override
         public void run() {
            if(ChapterPage.this.isLoadCancelled()) {
               return;
            }
            ChapterPage.this.invalidateSelf();
         }
      });
   }

   /**
    * Layout answer. It records the located target and computes the global index, or registers for
    * onAssigned while the document id is negative. It then prepares engine elements and starts a
    * background tile, posts the rendered flag and drops the first document reference.
    */
   @Override
   public void onLocated(PageTarget position) {
      if(!assertionsDisabled&&(this.document == null||!this.document.active)) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&(this.range == null||!this.range.isBounded())) {
         throw new AssertionError();
      }
      this.position=position;
      if(this.document.getId()>=0) {
         this.pageIndex=this.computeGlobalOffset(this.position);
      } else {
         this.document.addListener(this);
      }
      // A cancel, an empty range or simple mode skips element building and leaves every element
      // array empty.
      if(!this.position.isCancelled()&&!this.range.isEmpty()&&!this.config.simpleMode) {
         QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
         // Elements are built once per engine page; the kinds 5, 13, 14 and 7 are marked invisible
         // before building.
         if(!page.checkPageElements()) {
            page.setInvisible(5);
            page.setInvisible(13);
            page.setInvisible(14);
            page.setInvisible(7);
            page.buildPageElements();
         }
         if(!this.range.isEmpty()) {
            if(!assertionsDisabled&&this.backTile != null) {
               throw new AssertionError();
            }
            if(this.backTile == null) {
               // Starting the tile here lets the first draw find it under way. Its completion
               // fills the element arrays through drawBitmapInto.
               this.backTile=this.createRenderTask();
            }
         }
      } else {
         this.headerText="";
         this.interactiveImages=new InteractiveImage[0];
         this.galleries=new GalleryCell[0];
         this.animations=new ArrayList<AnimationCell[]>();
         this.sequentials=new SequentialCell[0];
         this.multiCallouts=new MultiCalloutCell[0];
         this.footnotes=new FootnoteCell[0];
         this.exercises=new ExerciseCell[0];
         this.panoramas=new PanoramaCell[0];
         this.gifBackgrounds=new GifImage[0];
         this.mainImage=null;
         this.gifImages=new GifImage[0];
         this.codeBlocks=new ImageCell[0];
         this.paraAudios=new ParaAudiosInfo[0];
         this.videos=new QzVideoInfo[0];
         this.threeDModels=new ThreeDModelCell[0];
         this.placeholders=new PlaceholderCell[0];
      }
      // loaded is set before the post, so getters waiting in isTruncated return as soon as this
      // line runs, even while rendered is still false.
      this.loaded=true;
      this.postToMain(new Runnable() {
         @Override
         public void run() {
            ChapterPage.this.rendered=true;
            // A reflow that came before this runnable found rendered false and skipped the
            // release, so the release is done here.
            if(ChapterPage.this.position.isCancelled()) {
               ChapterPage.this.releaseResources();
               ChapterPage.this.loaded=false;
            }
            if(ChapterPage.this.listener != null) {
               ChapterPage.this.listener.onPageOpened(null,ChapterPage.this);
            }
            ChapterPage.this.invalidateSelf();
         }
      });
      // Drops the first of the constructor's two document references.
      this.document.release();
   }

   @Override
   public void onCancelled(PageTarget position) {
      // Cancel answer: it clears loaded at once, then posts a runnable that sets rendered,
      // releases resources and redraws, and drops the first document reference. With assertions
      // on, the target must already be cancelled.
      if(!assertionsDisabled&&!this.position.isCancelled()) {
         throw new AssertionError();
      }
      this.loaded=false;
      this.postToMain(new Runnable() {
         @Override
         public void run() {
            ChapterPage.this.rendered=true;
            ChapterPage.this.releaseResources();
            ChapterPage.this.invalidateSelf();
         }
      });
      this.document.release();
   }

   /**
    * Releases every element that holds resources and sets most arrays to null; footnotes,
    * placeholders and paraAudios only lose their reference. Counters rely on loaded being false
    * afterwards.
    */
   private void releaseResources() {
      if(this.mainImage != null) {
         this.mainImage.release();
         this.mainImage=null;
      }
      if(this.gifBackgrounds != null) {
         for(GifImage im:this.gifBackgrounds) {
            if(im != null) {
               im.release();
            }
         }
         this.gifBackgrounds=null;
      }
      if(this.interactiveImages != null) {
         for(InteractiveImage im:this.interactiveImages) {
            if(im != null) {
               im.release();
            }
         }
         this.interactiveImages=null;
      }
      if(this.galleries != null) {
         for(GalleryCell cell:this.galleries) {
            if(cell != null) {
               cell.recycleCells();
            }
         }
         this.galleries=null;
      }
      // The animation list is kept; only the cells inside it are released.
      if(this.animations != null) {
         for(AnimationCell[] frameCells:this.animations) {
            if(frameCells == null) {
               continue;
            }
            for(AnimationCell cell:frameCells) {
               if(cell != null) {
                  cell.release();
               }
            }
         }
      }
      if(this.sequentials != null) {
         for(SequentialCell cell:this.sequentials) {
            if(cell != null) {
               cell.recycleCells();
            }
         }
         this.sequentials=null;
      }
      if(this.multiCallouts != null) {
         for(MultiCalloutCell cell:this.multiCallouts) {
            if(cell != null) {
               cell.release();
            }
         }
         this.multiCallouts=null;
      }
      if(this.footnotes != null) {
         this.footnotes=null;
      }
      if(this.gifImages != null) {
         for(GifImage im:this.gifImages) {
            if(im != null) {
               im.release();
            }
         }
         this.gifImages=null;
      }
      if(this.codeBlocks != null) {
         for(ImageCell im:this.codeBlocks) {
            if(im != null) {
               im.release();
            }
         }
         this.codeBlocks=null;
      }
      if(this.placeholders != null) {
         this.placeholders=null;
      }
      // The exercises, videos and 3D models loops have no per-entry null check, so every entry
      // must be present.
      if(this.exercises != null) {
         for(ExerciseCell cell:this.exercises) {
            cell.release();
         }
         this.exercises=null;
      }
      if(this.panoramas != null) {
         for(PanoramaCell cell:this.panoramas) {
            if(cell != null) {
               cell.release();
            }
         }
         this.panoramas=null;
      }
      // Each video is discarded through the engine object itself before the array is dropped.
      if(this.videos != null) {
         for(QzVideoInfo video:this.videos) {
            video.discard();
         }
         this.videos=null;
      }
      if(this.paraAudios != null) {
         this.paraAudios=null;
      }
      if(this.threeDModels != null) {
         for(ThreeDModelCell model:this.threeDModels) {
            model.release();
         }
         this.threeDModels=null;
      }
   }

   private Rect getPageRect() {
      // Page size from the metrics, with an odd width rounded up (1081 becomes 1082) so tile
      // requests always use an even width.
      Rect rc=new Rect(0,0,this.document.getPageMetrics().width,this.document.getPageMetrics().height);
      if(rc.width()%2 != 0) {
         rc.right++;
      }
      return rc;
   }

   private GalleryCell findGalleryAt(Point pos) {
      if(!assertionsDisabled&&this.galleries == null) {
         throw new AssertionError();
      }
      // Returns the first gallery whose page boundary contains the point, or null.
      for(int i=0,size=this.galleries.length;i<size;i++) {
         if(this.galleries[i].boundary.contains(pos.x,pos.y)) {
            return this.galleries[i];
         }
      }
      return null;
   }

   private GalleryCell findGalleryFor(PositionPair range) {
      if(!assertionsDisabled&&this.galleries == null) {
         throw new AssertionError();
      }
      // Returns the first gallery whose flow range holds both ends of the range (see
      // GalleryCell.contains), or null.
      for(int i=0,size=this.galleries.length;i<size;i++) {
         if(this.galleries[i].contains(range)) {
            return this.galleries[i];
         }
      }
      return null;
   }

   // page index counted over all chapters before the given one
   private long computeGlobalOffset(PageTarget position) {
      // With assertions on, the document id must not be negative; onLocated registers for
      // onAssigned until it is.
      if(!assertionsDisabled&&(position == null||this.document.getId()<0)) {
         throw new AssertionError();
      }
      long index=0;
      long i;
      // Example: chapters 0 and 1 with 10 and 12 entries in pageOffsets and a target at chapter 2,
      // page 3 give 10+12+3=25.
      for(i=0;i<position.chapterIndex;i++) {
         index+=this.document.pageOffsets[(int)i].length;
      }
      return index+position.pageIndex;
   }

   /**
    * Rebuilt from the engine on every render, replacing the previous array.
    */
   private void loadFootnotes(QzePage page) {
      if(this.range.isEmpty()) {
         this.footnotes=new FootnoteCell[0];
         return;
      }
      QzeFootnoteInfo[] infos=page.getFootnotes();
      if(infos == null||infos.length == 0) {
         this.footnotes=new FootnoteCell[0];
         return;
      }
      FootnoteCell[] cells=new FootnoteCell[infos.length];
      for(int i=0;i<infos.length;i++) {
         QzeFootnoteInfo footnote=infos[i];
         cells[i]=new FootnoteCell(footnote);
      }
      this.footnotes=cells;
   }

   private void loadInteractiveImages(QzePage page) {
      if(!assertionsDisabled&&this.interactiveImages != null) {
         throw new AssertionError();
      }
      if(this.range.isEmpty()) {
         this.interactiveImages=new InteractiveImage[0];
         return;
      }
      QzeHitTestInfo[] infos=page.getInteractiveImages();
      if(!assertionsDisabled&&infos == null) {
         throw new AssertionError();
      }
      // For chapter types 5 and 6, the first image becomes the full-page BackgroundCell and no
      // interactive images remain. Otherwise each image becomes an InteractiveImage, which decodes
      // its bitmap at once.
      int type=this.document.getBook().getChapterType(this.position.chapterIndex);
      if((type==5||type==6)&&infos.length>0) {
         this.mainImage=new BackgroundCell(infos[0],type);
         this.interactiveImages=new InteractiveImage[0];
         return;
      }
      ArrayList<InteractiveImage> images=new ArrayList<InteractiveImage>(infos.length);
      for(int i=0;i<infos.length;i++) {
         images.add(new InteractiveImage(infos[i]));
      }
      this.interactiveImages=images.toArray(new InteractiveImage[0]);
   }

   private void loadVideos(QzePage page) {
      if(this.range.isEmpty()) {
         this.videos=new QzVideoInfo[0];
         return;
      }
      QzVideoInfo[] infos=page.getPageVideoInfo();
      if(infos == null||infos.length == 0) {
         this.videos=new QzVideoInfo[0];
         return;
      }
      // A non-empty array is kept across renders, so the placeholder bytes are read only on the
      // first render that finds videos.
      if(this.videos != null&&this.videos.length != 0) {
         return;
      }
      this.videos=infos;
      for(int i=0;i<this.videos.length;i++) {
         // Each placeholder image is read from the book, and mPlaceLength is set to its byte
         // count, or 0 when it cannot be read.
         this.videos[i].mPlaceImageContent=this.book.getFileContent(this.videos[i].mPlaceImagePath);
         this.videos[i].mPlaceLength=this.videos[i].mPlaceImageContent != null?this.videos[i].mPlaceImageContent.length:0;
      }
   }

   private void loadExercises(QzePage page) {
      if(this.range.isEmpty()) {
         this.exercises=new ExerciseCell[0];
         return;
      }
      QzeExercise[] inf=page.getExercises();
      if(inf == null||inf.length == 0) {
         this.exercises=new ExerciseCell[0];
         return;
      }
      if(!assertionsDisabled&&inf == null) {
         throw new AssertionError();
      }
      if(this.exercises != null&&this.exercises.length != 0) {
         return;
      }
      // Kind is 17 when the engine judges the page an exercise page, else 16. The array index is
      // passed as the third constructor argument.
      int kind=page.judgeExercisePage()?17:16;
      ExerciseCell[] cells=new ExerciseCell[inf.length];
      for(int i=0;i<inf.length;i++) {
         QzeExercise qze=inf[i];
         cells[i]=new ExerciseCell(qze,kind,i);
      }
      this.exercises=cells;
   }

   private void loadMultiCallouts(QzePage page) {
      if(this.range.isEmpty()) {
         this.multiCallouts=new MultiCalloutCell[0];
         return;
      }
      QzeMultiCallout[] inf=page.getMultiCallouts();
      if(inf == null||inf.length == 0) {
         this.multiCallouts=new MultiCalloutCell[0];
         return;
      }
      // A filled array is kept across renders. Each cell gets its array index as its pageType.
      if(this.multiCallouts != null&&this.multiCallouts.length != 0) {
         return;
      }
      if(!assertionsDisabled&&inf == null) {
         throw new AssertionError();
      }
      MultiCalloutCell[] cells=new MultiCalloutCell[inf.length];
      for(int i=0;i<inf.length;i++) {
         QzeMultiCallout call=inf[i];
         cells[i]=new MultiCalloutCell(call,i);
      }
      this.multiCallouts=cells;
   }

   private void loadGalleries(QzePage page) {
      if(this.range.isEmpty()) {
         this.galleries=new GalleryCell[0];
         return;
      }
      QzeGallery[] inf=page.getGalleries();
      if(inf == null||inf.length == 0) {
         this.galleries=new GalleryCell[0];
         return;
      }
      // A filled array is kept across renders, so gallery state such as the active cell survives
      // re-renders.
      if(this.galleries != null&&this.galleries.length != 0) {
         return;
      }
      if(!assertionsDisabled&&inf == null) {
         throw new AssertionError();
      }
      GalleryCell[] cells=new GalleryCell[inf.length];
      for(int i=0;i<cells.length;i++) {
         cells[i]=new GalleryCell(inf[i]);
      }
      this.galleries=cells;
   }

   private void loadAnimations(QzePage page) {
      if(!assertionsDisabled&&this.animations != null) {
         throw new AssertionError();
      }
      if(this.range.isEmpty()) {
         this.animations=new ArrayList<AnimationCell[]>();
         return;
      }
      int animationArrayCount=page.getAnimationCount();
      if(animationArrayCount<=0) {
         this.animations=new ArrayList<AnimationCell[]>();
         return;
      }
      // New groups are appended only while the list is empty, so each group appears once.
      if(this.animations != null&&this.animations.size()>=1) {
         return;
      }
      ArrayList<AnimationCell[]> cellArrayList=new ArrayList<AnimationCell[]>();
      for(int index=0;index<animationArrayCount;index++) {
         QzAnimationCellInfo[] frameInfos=page.getAnimationInfo(index);
         AnimationCell[] cells=new AnimationCell[frameInfos.length];
         for(int i=0;i<frameInfos.length;i++) {
            cells[i]=new AnimationCell(frameInfos[i]);
         }
         cellArrayList.add(cells);
      }
      this.animations.addAll(cellArrayList);
   }

   private void loadSequentials(QzePage page) {
      if(this.range.isEmpty()) {
         this.sequentials=new SequentialCell[0];
         return;
      }
      QzeSequential[] inf=page.getSequentials();
      if(inf == null||inf.length == 0) {
         this.sequentials=new SequentialCell[0];
         return;
      }
      // A filled array is kept across renders.
      if(this.sequentials != null&&this.sequentials.length != 0) {
         return;
      }
      SequentialCell[] cells=new SequentialCell[inf.length];
      for(int i=0;i<inf.length;i++) {
         cells[i]=new SequentialCell(inf[i]);
      }
      this.sequentials=cells;
   }

   private void loadPanoramas(QzePage page) {
      if(this.range.isEmpty()) {
         this.panoramas=new PanoramaCell[0];
         return;
      }
      // Panoramas come from engine sequence objects, like sequentials, but are wrapped as
      // PanoramaCell.
      QzeSequential[] inf=page.getPanoramas();
      if(inf == null||inf.length<=0) {
         this.panoramas=new PanoramaCell[0];
         return;
      }
      if(this.panoramas != null&&this.panoramas.length>0) {
         return;
      }
      PanoramaCell[] cells=new PanoramaCell[inf.length];
      for(int i=0;i<inf.length;i++) {
         cells[i]=new PanoramaCell(inf[i]);
      }
      this.panoramas=cells;
   }

   /**
    * Rebuilt on every render; each GifImage decodes its file when constructed.
    */
   private void loadGifImages(QzePage page) {
      if(this.range.isEmpty()) {
         this.gifImages=new GifImage[0];
         return;
      }
      int count=page.getGifImageCount();
      if(count<=0) {
         this.gifImages=new GifImage[0];
         return;
      }
      GifImage[] images=new GifImage[count];
      for(int i=0;i<count;i++) {
         QzeHitTestInfo inf=page.getGifImage(i);
         if(!assertionsDisabled&&inf == null) {
            throw new AssertionError();
         }
         images[i]=new GifImage(inf);
      }
      this.gifImages=images;
   }

   // writing mode 2 orders by column left to right, 1 by column right to left, otherwise by line top to bottom
   private void sortRects(Rect[] rects) {
      int mode=this.document.getBook().getWritingMode();
      // Ties go to top in the column modes and to left in line mode. Example with (left,top) in
      // the default mode: (80,5) sorts before (0,10), which sorts before (50,10).
      Arrays.sort(rects,mode==2?new Comparator() {
         @Override
         public int compare(Object o1,Object o2) {
            return this.compareRects((Rect)o1,(Rect)o2);
         }

         public int compareRects(Rect rect1,Rect rect2) {
            if(rect1.left>rect2.left) {
               return 1;
            } else {
               if(rect1.left<rect2.left) {
                  return -1;
               } else {
                  if(rect1.top>rect2.top) {
                     return 1;
                  } else {
                     if(rect1.top<rect2.top) {
                        return -1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      }:mode==1?new Comparator() {
         @Override
         public int compare(Object o1,Object o2) {
            return this.compareRects((Rect)o1,(Rect)o2);
         }

         public int compareRects(Rect rect1,Rect rect2) {
            if(rect1.left<rect2.left) {
               return 1;
            } else {
               if(rect1.left>rect2.left) {
                  return -1;
               } else {
                  if(rect1.top>rect2.top) {
                     return 1;
                  } else {
                     if(rect1.top<rect2.top) {
                        return -1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      }:new Comparator() {
         @Override
         public int compare(Object o1,Object o2) {
            return this.compareRects((Rect)o1,(Rect)o2);
         }

         public int compareRects(Rect rect1,Rect rect2) {
            if(rect1.top>rect2.top) {
               return 1;
            } else {
               if(rect1.top<rect2.top) {
                  return -1;
               } else {
                  if(rect1.left>rect2.left) {
                     return 1;
                  } else {
                     if(rect1.left<rect2.left) {
                        return -1;
                     } else {
                        return 0;
                     }
                  }
               }
            }
         }
      });
   }

   /**
    * A cached tile is reused when it already covers the whole page. Otherwise a new tile is
    * requested, and its listener paints it through drawBitmapInto. The probed entry and the new
    * entry are both passed to onTileFailed before returning.
    */
   private TileCache.CacheEntry createRenderTask() {
      Rect boundary=this.getPageRect();
      TileCache.CacheEntry entry=this.cache.requestTileForOwner(this.document,this.range,boundary,this.config,1.0f,this.getLayoutVersionTag());
      if(entry != null) {
         this.cache.onTileFailed(entry);
         if(entry.computeOverlapScore(boundary,1.0f)==Integer.MAX_VALUE) {
            return entry;
         }
      }
      entry=this.cache.requestTile(this.document,this.range,boundary,this.config,1.0f,this.getLayoutVersionTag(),new TileCache.TileListener() {
         @Override
         public void onTileReady(TileCache.CacheEntry entry,Bitmap bitmap,Object attachment) {
            // The tile's tag is the page position; only a Bitmap tag is a background to copy.
            Bitmap bm=attachment instanceof Bitmap ? (Bitmap)attachment : null;
            ChapterPage.this.drawBitmapInto(bitmap,bm);
         }

         @Override
         public void onTileFailed(TileCache.CacheEntry entry) {
         }
      });
      this.cache.onTileFailed(entry);
      return entry;
   }

   /**
    * Paints one tile. It copies the attachment bitmap or the style background, then, except for
    * chapter types 5 and 6, has the engine render the page into it and rebuilds the element
    * arrays. The element arrays are therefore refreshed on every tile render.
    */
   private void drawBitmapInto(Bitmap mBitmap,Bitmap bm) {
      if(!assertionsDisabled&&mBitmap == null) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&this.config == null) {
         throw new AssertionError();
      }
      if(!assertionsDisabled&&!this.document.active) {
         throw new AssertionError();
      }
      if(bm != null) {
         // The lock and the isRecycled check keep a recycled attachment from being drawn.
         synchronized(bm) {
            if(!bm.isRecycled()) {
               Canvas c=new Canvas(mBitmap);
               c.drawBitmap(bm,0,0,null);
            }
         }
      } else {
         // Without an attachment the tile starts as the style's page (theme, night); the drawable is
         // shared with the main thread's drawing, hence the lock around its bounds.
         Drawable page=this.config.backgroundDrawable;
         synchronized(page) {
            page.setBounds(0,0,mBitmap.getWidth(),mBitmap.getHeight());
            page.draw(new Canvas(mBitmap));
         }
      }
      int type=this.document.getBook().getChapterType(this.position.chapterIndex);
      // Types 5 and 6 get their content from the full-page BackgroundCell, so the tile keeps only
      // the background.
      if(type==5||type==6) {
         return;
      }
      // The conversion switch belongs to the shared engine library, so it is set again before
      // every render.
      EpubLibHolder.getInstance().getEpubLib().setChsToCht(config.traditionalChinese);
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      if(!assertionsDisabled&&page == null) {
         throw new AssertionError();
      }
      if(page != null) {
         QzFlowRenderOption option=new QzFlowRenderOption();
         this.applyRenderSettings(option,mBitmap,this.config);
         page.setInvisible(4);
         page.setInvisible(6);
         page.setInvisible(9);
         // In night mode the book text is forced to opaque grey (186,186,186); otherwise every
         // text colour is reset before rendering.
         if(option.mOptimizeForNight) {
            QzArgbColor color=new QzArgbColor();
            color.mAlpha=255;
            color.mBlue=186;
            color.mGreen=186;
            color.mRed=186;
            this.document.getBook().setTextColor(color);
         } else {
            this.document.getBook().resetAllTextColor();
         }
         page.render(option);
         // The elements are loaded after render, so the arrays match what the engine just laid out
         // on the page.
         this.loadPageElements(page);
         PageDrawableListener pageListener=this.listener;
         if(pageListener != null) {
            pageListener.onPageClosed(null,this);
         }
      }
   }

   /**
    * Builds the same render setup as drawBitmapInto, but first stretches the page background image
    * onto the bitmap when its gif model is 3. Example: a 540x960 background on a 1080x1920 bitmap
    * is scaled by 2 on both axes.
    */
   private QzFlowRenderOption prepareRenderOption(Bitmap mBitmap,QzePage page) {
      QzeHitTestInfo info=page.getBackGroundImage();
      if(info != null) {
         if(info.mGifModel==3) {
            byte[] bytes=document.getBook().getFileContent(info.mSrcImagePath);
            if(bytes != null&&bytes.length>0) {
               Bitmap bm=BitmapFactory.decodeByteArray(bytes,0,bytes.length,null);
               int bw=bm.getWidth();
               int bh=bm.getHeight();
               float sx=(float)mBitmap.getWidth()/bw;
               float sy=(float)mBitmap.getHeight()/bh;
               Matrix matrix=new Matrix();
               matrix.postScale(sx,sy);
               Canvas c=new Canvas(mBitmap);
               c.drawBitmap(bm,matrix,null);
            }
         }
      }
      QzFlowRenderOption option=new QzFlowRenderOption();
      this.applyRenderSettings(option,mBitmap,this.config);
      page.setInvisible(4);
      page.setInvisible(6);
      page.setInvisible(9);
      return option;
   }

   /**
    * Called on every render.
    */
   private void loadPageElements(QzePage page) {
      // Galleries, sequentials, animations, videos, exercises, callouts, 3D models and panoramas
      // keep their objects once filled; gif backgrounds, gif images, interactive images, audio,
      // footnotes and code blocks are rebuilt on each call.
      loadGifBackgrounds(page);
      loadGifImages(page);
      loadGalleries(page);
      loadSequentials(page);
      loadInteractiveImages(page);
      loadAnimations(page);
      loadVideos(page);
      loadExercises(page);
      loadMultiCallouts(page);
      loadPageAudios(page);
      loadFootnotes(page);
      loadCodeBlocks(page);
      load3DModels(page);
      loadPanoramas(page);
   }

   private void loadCodeBlocks(QzePage page) {
      if(this.range.isEmpty()) {
         this.codeBlocks=new ImageCell[0];
         return;
      }
      // Code blocks are rebuilt on every render as plain image cells.
      int count=page.getCodeBlockCount();
      if(count<=0) {
         this.codeBlocks=new ImageCell[0];
         return;
      }
      ImageCell[] images=new ImageCell[count];
      for(int i=0;i<count;i++) {
         QzeHitTestInfo inf=page.getCodeBlockObject(i);
         images[i]=new ImageCell(inf);
      }
      this.codeBlocks=images;
   }

   private void loadGifBackgrounds(QzePage page) {
      if(this.range.isEmpty()) {
         this.gifBackgrounds=new GifImage[0];
         return;
      }
      // The page has at most one gif background, wrapped in a one-element array.
      QzeHitTestInfo info=page.getGifBackGroundImage();
      if(info == null) {
         this.gifBackgrounds=new GifImage[0];
         return;
      }
      this.gifBackgrounds=new GifImage[]{new GifImage(info)};
   }

   /**
    * Merges all chapter audio on the page into one entry. Entries without a path or paragraph data
    * are skipped, and so are paragraphs the page cannot find.
    */
   private void loadPageAudios(QzePage page) {
      if(this.range.isEmpty()) {
         this.paraAudios=new ParaAudiosInfo[0];
         return;
      }
      QzChapterAudioInfo[] audioDatas=page.getPageAudioInfo();
      if(audioDatas == null||audioDatas.length == 0) {
         this.paraAudios=new ParaAudiosInfo[0];
         return;
      }
      ParaAudiosInfo[] datas=new ParaAudiosInfo[1];
      ParaAudiosInfo asset=new ParaAudiosInfo();
      ArrayList<ParaAudioItem> allItems=new ArrayList<ParaAudioItem>();
      for(int i=0;i<audioDatas.length;i++) {
         QzChapterAudioInfo audioInfo=audioDatas[i];
         String mAudioPath=audioInfo.mAudioPath;
         if(mAudioPath == null||TextUtils.isEmpty(mAudioPath)) {
            continue;
         }
         QzAudioParaInfo[] audioParaInfet=audioInfo.paraInfo;
         if(audioParaInfet == null||audioParaInfet.length == 0) {
            continue;
         }
         for(int j=0;j<audioParaInfet.length;j++) {
            QzAudioParaInfo tempInfo=audioParaInfet[j];
            QzParaInfo tempParaInfo=page.getParaInfo(tempInfo.iParaIndex);
            if(tempParaInfo == null) {
               continue;
            }
            ParaAudioItem item=new ParaAudioCell(tempInfo,mAudioPath,tempParaInfo.mParaBox);
            // The first item with bControl 0 becomes current; later ones with 0 are dropped. Every
            // other item goes to the list. Example: bControl values 0, 1, 2 give one current item
            // and two listed items.
            if(tempInfo.bControl==0) {
               if(asset.current == null) {
                  asset.current=item;
               }
            } else {
               allItems.add(item);
            }
         }
      }
      asset.items=allItems;
      datas[0]=asset;
      this.paraAudios=datas;
   }

   private void applyRenderSettings(QzFlowRenderOption option,Bitmap mBitmap,BookSettings config) {
      option.mWidth=mBitmap.getWidth();
      option.mHeight=mBitmap.getHeight();
      option.mBitmap=mBitmap;
      // Chapter type 2 always renders without night optimisation, at alpha 1.
      if(this.document.getBook().getChapterType(this.position.chapterIndex)!=2) {
         option.mOptimizeForNight=config.optimizeForNight;
         option.mNightAlpha=config.nightAlpha;
      } else {
         option.mOptimizeForNight=false;
         option.mNightAlpha=1.0f;
      }
      // A colour of 0 leaves the engine's own text colour. Any other value is split into channels,
      // e.g. 0xFF336699 gives alpha 255, red 51, green 102, blue 153.
      if(config.textColor == 0) {
         option.mTextColor=null;
      } else {
         QzArgbColor color=new QzArgbColor();
         color.mAlpha=Color.alpha(config.textColor);
         color.mRed=Color.red(config.textColor);
         color.mGreen=Color.green(config.textColor);
         color.mBlue=Color.blue(config.textColor);
         option.mTextColor=color;
      }
   }

   @Override
   public int getWordCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return 0;
      }
      // Returns the number of sequentials, or 0 when the layout was cancelled.
      int size=this.sequentials.length;
      return size;
   }

   @Override
   public GalleryData getTextRunAt(int animationIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Null when the page has no sequentials; otherwise the index must be in range.
      if(this.sequentials.length == 0) {
         return null;
      }
      GalleryData pageLayout=this.sequentials[animationIndex];
      return pageLayout;
   }

   @Override
   public Rect getSelectionRect(int index) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Returns the sequence's page boundary, or an empty rect for a missing entry.
      if(this.sequentials[index] != null) {
         return this.sequentials[index].boundary;
      }
      return new Rect();
   }

   @Override
   public Bitmap renderRegion(int pageIndex,int chapterIndex,Rect cellRect,QzeExercise exercise) {
      // Renders the exercise cell selected by pageIndex into a new ARGB_4444 bitmap sized to its
      // boundary, with night optimisation on at alpha 0.5. The result is not cached here.
      QzBox anaBox=exercise.getExerciseCellBoundary(pageIndex);
      Bitmap mBitmap=com.syteria.reader.common.cache.BitmapCache.createBitmap(anaBox.toRect().width(),anaBox.toRect().height(),Bitmap.Config.ARGB_4444);
      QzFlowRenderOption option=new QzFlowRenderOption();
      option.mBitmap=mBitmap;
      option.mWidth=anaBox.toRect().width();
      option.mHeight=anaBox.toRect().height();
      option.mNightAlpha=0.5f;
      option.mOptimizeForNight=true;
      exercise.renderExerciseCell(pageIndex,option);
      return mBitmap;
   }

   @Override
   public Bitmap renderRegionSingle(int pageIndex,int chapterIndex,String exerciseId,int index,Rect rect,QzeExercise exercise,String picKey,String picKey2) {
      // Example key: exercise "ex1", located chapter 3, chapterIndex 4, page 0, picKey "a", index
      // 2, picKey2 "b" give "ex134pageindex0cellindexaquestion2b.jpg".
      String key=exerciseId+this.position.chapterIndex+chapterIndex+"pageindex"+pageIndex+"cellindex"+picKey+"question"+index+picKey2+".jpg";
      BitmapCache bitmapCache=BitmapCache.getInstance();
      // The cache is a process-wide singleton, so a hit returns the bitmap rendered by an earlier
      // call.
      Bitmap bitmap=bitmapCache.getBitmap(key);
      if(bitmap != null) {
         return bitmap;
      }
      Bitmap bitmap2=this.renderRegion(pageIndex,chapterIndex,rect,exercise);
      bitmapCache.putBitmap(key,bitmap2);
      return bitmap2;
   }

   @Override
   public ArrayList<Bitmap> renderAll(int pageIndex,int chapterIndex,String exerciseId,int index,Rect rect,QzeExercise exercise,String picKey,String picKey2) {
      QzeExerciseCell exercisCell=new QzeExerciseCell(exercise.getTestExerciseCellObject(pageIndex));
      int type=exercise.getExerciseCellType(pageIndex);
      // The engine type is used as an ordinal of QuestionType, so a value beyond the enum throws
      // ArrayIndexOutOfBoundsException.
      Question.QuestionType typeInfo=Question.QuestionType.values()[type];
      int count=0;
      // Cloze, wiresplice and completion cells have one comment per entry; choice and judgment
      // cells have one. Other types give 0, and the method then returns null.
      switch(typeInfo) {
         case Cloze:
            count=exercisCell.getExerciseClozeInfo().length;
            break;
         case Wiresplice:
            count=exercisCell.getExerciseWirespliceInfo().length;
            break;
         case Judgment:
         case MultiChoice:
         case SingleChoice:
            count=1;
            break;
         case Completion:
            count=exercisCell.getExerciseFillinInfo().length;
            break;
         default:
            break;
      }
      if(count<=0) {
         return null;
      }
      ArrayList<Bitmap> list=new ArrayList<Bitmap>();
      for(int i=0;i<count;i++) {
         // Each comment has its own key, with i written before index; e.g. i 1 and index 2 put
         // "analyse12" into the key.
         String key=exerciseId+this.position.chapterIndex+chapterIndex+"pageindex"+pageIndex+"cellindex"+picKey+"analyse"+i+index+picKey2+".jpg";
         BitmapCache bitmapCache=BitmapCache.getInstance();
         Bitmap bmp=bitmapCache.getBitmap(key);
         if(bmp != null) {
            list.add(bmp);
            continue;
         }
         QzBox anaBox=exercisCell.getExerciseCommentBox(i);
         Bitmap bitmap=com.syteria.reader.common.cache.BitmapCache.createBitmap(anaBox.toRect().width(),anaBox.toRect().height(),Bitmap.Config.ARGB_4444);
         QzFlowRenderOption option=new QzFlowRenderOption();
         option.mBitmap=bitmap;
         option.mWidth=anaBox.toRect().width();
         option.mHeight=anaBox.toRect().height();
         exercisCell.renderExerciseComment(i,option);
         list.add(bitmap);
         bitmapCache.putBitmap(key,bitmap);
      }
      return list;
   }

   @Override
   public Bitmap renderCallout(int pageIndex,int chapterIndex,Rect cellRect,QzeMultiCallout exercise,String exerciseId) {
      // The key combines exercise id, base image path, chapter and page, so a cached callout
      // ignores any later change to cellRect.
      String key=exerciseId+exercise.getBaseImageInfo().mSrcImagePath+chapterIndex+"page"+pageIndex+"cell.jpg";
      BitmapCache bitmapCache=BitmapCache.getInstance();
      Bitmap bitmap=bitmapCache.getBitmap(key);
      if(bitmap != null) {
         return bitmap;
      }
      // The bitmap is ARGB_8888 sized to cellRect and rendered with night optimisation on at alpha
      // 0.5.
      Bitmap aBitmap=com.syteria.reader.common.cache.BitmapCache.createBitmap(cellRect.width(),cellRect.height(),Bitmap.Config.ARGB_8888);
      QzFlowRenderOption option=new QzFlowRenderOption();
      option.mBitmap=aBitmap;
      option.mWidth=cellRect.width();
      option.mHeight=cellRect.height();
      option.mNightAlpha=0.5f;
      option.mOptimizeForNight=true;
      exercise.renderCalloutInfo(pageIndex,option);
      bitmapCache.putBitmap(key,aBitmap);
      return aBitmap;
   }

   @Override
   public TilePage createFlowPage(int pageIndex,String rangeText,String href,QzFlowPosition mStartPos) {
      // pageIndex becomes the LinkTarget type. Only 17 (returns mStartPos) and 18 (href resolved
      // as chapter uri, rangeText as target) yield a position; other values give null.
      return new LinkTarget(pageIndex,rangeText,href,mStartPos).getTargetAnchor();
   }

   @Override
   public GifPage getUnderline(int index) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the gif background at the index; only index 0 can exist.
      return gifBackgrounds[index];
   }

   @Override
   public int getPageCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return 0;
      }
      // Returns 0 or 1, the number of gif backgrounds.
      return this.gifBackgrounds != null?this.gifBackgrounds.length:0;
   }

   @Override
   public QzStream openStream(String path) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Waits for the layout and returns null for a cancelled one before reading from the book.
      return this.book.getBookFileStream(path);
   }

   @Override
   public byte[] readBytes(String path) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Same wait as openStream, but returns the file's bytes.
      return this.book.getFileContent(path);
   }

   @Override
   public int getTextRunCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return 0;
      }
      // Returns the number of code-block images on the page.
      return this.codeBlocks != null?this.codeBlocks.length:0;
   }

   @Override
   public Rect getTextRunRect(int itmIndex) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isTruncated()) {
         return new Rect();
      }
      // Returns the page-clipped rect of the code block at that index.
      return this.codeBlocks[itmIndex].rect;
   }

   /**
    * Only objects of type 23 produce an image. Their box is rendered as black text on white
    * through book.renderText, starting at the chapter and paragraph of the selection under the
    * point.
    */
   @Override
   public Bitmap getSnapshotAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return null;
      }
      if(this.range.isEmpty()) {
         return null;
      }
      QzPos qpos=new QzPos();
      qpos.mX=pos.x;
      qpos.mY=pos.y;
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      QzeHitTestInfo objectInfo=page.hitTestObject(qpos);
      if(objectInfo == null) {
         return null;
      }
      if(objectInfo.mObjType!=23) {
         return null;
      }
      QzFlowPosition[] rangeInfos=page.getSelectionRange(qpos,qpos);
      if(rangeInfos == null||rangeInfos.length == 0) {
         return null;
      }
      if(objectInfo.mBoundingBox == null) {
         return null;
      }
      QzFlowPosition startPosition=rangeInfos[0];
      QzBox box=objectInfo.mBoundingBox;
      Rect rect=box.toRect();
      // The cache key is built from the box alone. Example: box (10,20,110,60) uses
      // "left10top20right110bottom60codeblockjpg" and a 100x40 bitmap.
      String key="left"+rect.left+"top"+rect.top+"right"+rect.right+"bottom"+rect.bottom+"codeblockjpg";
      BitmapCache bitmapCache=BitmapCache.getInstance();
      Bitmap bitmap=bitmapCache.getBitmap(key);
      if(bitmap != null) {
         return bitmap;
      }
      int[] pixels=new int[rect.width()*rect.height()];
      for(int i=0;i<pixels.length;i++) {
         pixels[i]=Color.WHITE;
      }
      bitmap=com.syteria.reader.common.cache.BitmapCache.createBitmapFromPixels(pixels,rect.width(),rect.height(),Bitmap.Config.ARGB_8888);
      QzFlowRenderOption option=new QzFlowRenderOption();
      option.mBitmap=bitmap;
      option.mTextColor=new QzArgbColor(Color.BLACK);
      this.book.renderText((int)startPosition.mChapterIndex,(int)startPosition.mParaIndex,option,box);
      bitmapCache.putBitmap(key,bitmap);
      return bitmap;
   }

   @Override
   public AudioHitArea getAudioHitAt(Point pos) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!this.isPageLoaded()) {
         return null;
      }
      if(this.range.isEmpty()) {
         return null;
      }
      QzPos pos2=new QzPos();
      pos2.mX=pos.x;
      pos2.mY=pos.y;
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      QzeHitTestInfo hitLinkInfo=page.hitTestObject(pos2);
      if(hitLinkInfo == null) {
         return null;
      }
      // Only objects of type 14 or 15 lead to the audio hit test, the same values buildCallouts
      // maps to audio callouts.
      if(hitLinkInfo.mObjType!=14&&hitLinkInfo.mObjType!=15) {
         return null;
      }
      QzAudioInfo info=page.hitTestAudio(pos2);
      if(info == null) {
         return null;
      }
      AudioHitArea result=new AudioHitArea(info,hitLinkInfo);
      return result;
   }

   @Override
   public int getLineCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isPageLoaded()) {
         return 0;
      }
      // Returns the number of 3D models on the page.
      return this.threeDModels.length;
   }

   @Override
   public ModelSource getLineAt(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the 3D model at that index.
      return threeDModels[position];
   }

   @Override
   public Rect getRectOfParagraph(int position) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Returns the model's engine boundary, not clipped to the page.
      return threeDModels[position].rect;
   }

   @Override
   public int getColumnCount() {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isPageLoaded()) {
         return 0;
      }
      // Returns the number of panoramas on the page.
      return this.panoramas.length;
   }

   @Override
   public PageGroup getPageGroup(int index) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return null;
      }
      // Returns the panorama at that index.
      return panoramas[index];
   }

   @Override
   public Rect getParagraphRect(int index) {
      if(!assertionsDisabled&&!isAttached()) {
         throw new AssertionError();
      }
      if(!isTruncated()) {
         return new Rect();
      }
      // Returns the panorama's sequence boundary.
      return panoramas[index].getRect();
   }

   /**
    * Renders the whole page at the drawable's size with text colour (247,98,50), then returns the
    * part inside rect. The book's text colours are reset afterwards. rect must lie inside the
    * bounds, or Bitmap.createBitmap throws.
    */
   @Override
   public Bitmap renderPageBitmap(int pageIndex,Rect rect) {
      QzePage page=this.document.getBook().getPageOfChapterEx(this.position.chapterIndex,this.position.pageIndex);
      Bitmap mBitmap=com.syteria.reader.common.cache.BitmapCache.createBitmap(getBounds().width(),getBounds().height(),Bitmap.Config.ARGB_4444);
      if(!assertionsDisabled&&page == null) {
         throw new AssertionError();
      }
      if(page != null) {
         QzArgbColor color=new QzArgbColor();
         color.mAlpha=255;
         color.mRed=247;
         color.mGreen=98;
         color.mBlue=50;
         this.document.getBook().setTextColor(color);
         QzFlowRenderOption option=this.prepareRenderOption(mBitmap,page);
         page.render(option);
         this.document.getBook().resetAllTextColor();
         Bitmap cropBitmap=Bitmap.createBitmap(mBitmap,rect.left,rect.top,rect.width(),rect.height());
         return cropBitmap;
      }
      return null;
   }

   private void load3DModels(QzePage page) {
      if(this.range.isEmpty()) {
         this.threeDModels=new ThreeDModelCell[0];
         return;
      }
      // A filled array is kept across renders. Each cell copies the engine file-info array into a
      // list and stores this page as owner, so getData can read through its book.
      if(this.threeDModels != null&&this.threeDModels.length != 0) {
         return;
      }
      Qz3DModel[] inf=page.get3DModels();
      ThreeDModelCell[] cells=new ThreeDModelCell[inf.length];
      for(int i=0;i<inf.length;i++) {
         cells[i]=new ThreeDModelCell();
         cells[i].model=inf[i];
         cells[i].models=new ArrayList<Qz3DModelInfo>(Arrays.asList(inf[i].get3DFileInfo()));
         cells[i].rect=inf[i].getBoundary().toRect();
         cells[i].owner=this;
      }
      this.threeDModels=cells;
   }

   @Override
   public int getWordIndexAt(Point pos) {
      return -1;
   }

   @Override
   public int getColorCount() {
      return 0;
   }

   @Override
   public void clearCache() {
   }

   /**
    * Wraps an engine gif object. It decodes the file bytes into a GifDrawable and clips its bounds
    * to the page in the same way ImageCell does.
    */
   private class GifImage implements GifPage {
      protected GifDrawable gifDrawable;
      private int gifModel;
      protected boolean valid;
      protected Rect bounds;
      protected Rect clip;

      private GifImage(QzeHitTestInfo info) {
         this.gifModel=info.mGifModel;
         this.valid=true;
         this.bounds=info.mBoundingBox.toRect();
         this.clip=info.mClipBox.toRect();
         this.decodeGif(book.getFileContent(info.mSrcImagePath));
         Rect boundary=new Rect(this.bounds);
         // When the bounds stick out of the page, both are cut, with the clip scaled by the width
         // ratio. Example: bounds (-100,0,400,300) and clip (0,0,1000,600) have scale 2 and become
         // (0,0,400,300) and (200,0,1000,600). Bounds wholly off the page stay unchanged.
         if(boundary.intersect(0,0,document.getPageMetrics().width,document.getPageMetrics().height)) {
            float scale=(float)this.clip.width()/this.bounds.width();
            this.clip.left+=Math.round((boundary.left-this.bounds.left)*scale);
            this.clip.top+=Math.round((boundary.top-this.bounds.top)*scale);
            this.clip.right+=Math.round((boundary.right-this.bounds.right)*scale);
            this.clip.bottom+=Math.round((boundary.bottom-this.bounds.bottom)*scale);
            this.bounds.set(boundary);
         }
      }

      /**
       * A decode failure is printed and leaves gifDrawable null, so getGif can return null.
       */
      private void decodeGif(byte[] data) {
         InputStream stream=new ByteArrayInputStream(data);
         try {
            this.gifDrawable=new GifDrawable(stream);
         } catch(Exception e) {
            e.printStackTrace();
         }
      }

      /**
       * After release, getWidth and getHeight can no longer be called because bounds is null.
       */
      public void release() {
         this.bounds=null;
         this.clip=null;
         if(this.gifDrawable != null) {
            this.gifDrawable.recycle();
            this.gifDrawable=null;
         }
      }

      @Override
      public int getWidth() {
         return this.bounds.width();
      }

      @Override
      public int getHeight() {
         return this.bounds.height();
      }

      @Override
      public GifDrawable getGif() {
         return this.gifDrawable;
      }

      @Override
      public int getModel() {
         return this.gifModel;
      }
   }

   private class PlaceholderCell extends PageBase {
   }

   /**
    * Image cell for a multi-callout base image, with one Callout per engine entry. pageType holds
    * the array index passed by loadMultiCallouts, which getIndex returns.
    */
   private class MultiCalloutCell extends ImageCell implements Section {
      private final int pageType;
      private final QzeMultiCallout callout;
      private final Callout[] callouts;
      private final Rect calloutBounds;

      private MultiCalloutCell(QzeMultiCallout inf,int pageType) {
         super(inf.getBaseImageInfo());
         this.pageType=pageType;
         this.callout=inf;
         this.callouts=new Callout[this.callout.getCalloutCount()];
         // The same Rect object as the page-clipped rect, not a copy.
         this.calloutBounds=this.rect;
         this.buildCallouts();
      }

      @Override
      public void release() {
         super.release();
         // buildCallouts fills every slot, so each callout is released and then cleared.
         for(int i=0;i<this.callouts.length;i++) {
            this.callouts[i].releaseResources();
            this.callouts[i]=null;
         }
      }

      @Override
      public int getIndex() {
         return this.pageType;
      }

      @Override
      public Callout getCallout(int index) {
         return this.callouts[index];
      }

      @Override
      public int getCalloutCount() {
         return this.callouts.length;
      }

      /**
       * Converts each engine entry. The element path becomes text except for object types 2, 16,
       * 17 and 18. Then 16 becomes a link, 2 an image, 14 and 15 audio, 20 a gif, 17 an inner link
       * and 18 a chapter link; any other type becomes video.
       */
      private void buildCallouts() {
         for(int i=0;i<this.callouts.length;i++) {
            QzMultiCalloutInfo inf=this.callout.getCalloutInfo(i);
            Callout c=new Callout(new PointF((float)inf.dTargetPositionX,(float)inf.dTargetPositionY),new PointF((float)inf.dPositionX,(float)inf.dPositionY),(float)inf.dImageScale,inf.iWidth,inf.iMaxHeight);
            // Engine fields are stored under other names: iNeedHeight as layer, and target width
            // and height as start and end offsets.
            c.layer=inf.iNeedHeight;
            c.startOffset=inf.iTargetWidth;
            c.endOffset=inf.iTargetHeight;
            if(inf.iPageObj != 2&&inf.iPageObj != 17&&inf.iPageObj != 18&&inf.iPageObj != 16) {
               c.text=inf.mElementPath;
            }
            if(inf.iPageObj==16) {
               c.cellType=Callout.CellType.QZMultiCalloutCellTypeLink;
               QzeLinkInfo linkIfno=new QzeLinkInfo();
               linkIfno.mLinkType=16;
               linkIfno.mLinkTarget=inf.mLinkUrl;
               c.linkInfo=linkIfno;
            } else if(inf.iPageObj==2) {
               c.cellType=Callout.CellType.QZMultiCalloutCellTypeImage;
            } else if(inf.iPageObj==14||inf.iPageObj==15) {
               c.cellType=Callout.CellType.QZMultiCalloutCellTypeAudio;
               // An audio callout loads its placeholder image bytes only when a path is given.
               if(inf.mLaceholderPath != null&&!inf.mLaceholderPath.equals("")) {
                  c.href=inf.mLaceholderPath;
                  c.image=book.getFileContent(c.href);
               }
            } else if(inf.iPageObj==20) {
               c.cellType=Callout.CellType.QZMultiCalloutCellTypeGif;
               // A gif callout reads its bytes from the element path kept in text.
               if(c.text != null&&!c.text.equals("")) {
                  c.image=book.getFileContent(c.text);
               }
            } else if(inf.iPageObj==17) {
               c.cellType=Callout.CellType.QZMultiCalloutCellTypeInnerLink;
               QzeLinkInfo linkIfno=new QzeLinkInfo();
               linkIfno.mLinkType=17;
               linkIfno.mStartPos=(QzFlowPosition)inf.mTarPos;
               c.linkInfo=linkIfno;
            } else if(inf.iPageObj==18) {
               c.cellType=Callout.CellType.QZMultiCalloutCellTypeChapterLink;
               QzeLinkInfo linkIfno=new QzeLinkInfo();
               linkIfno.mLinkType=18;
               linkIfno.mLinkTarget=inf.mTarFileName;
               linkIfno.mLinkAnchor=inf.mTarId;
               c.linkInfo=linkIfno;
            }
            else {
            	c.cellType=Callout.CellType.QZMultiCalloutCellTypeVideo;
            }
            c.chapterIndex=inf.iIndex;
            c.weight=(float)inf.dImageScale;
            // Image type 4 marks the point as a gif; every other type is normal.
            c.pointType=(inf.iImageType==4)?Callout.PointType.QZMultiCalloutPointTypeGif:Callout.PointType.QZMultiCalloutPointTypeNormal;
            c.time=inf.dOpacity;
            c.tags=inf.TargetImagePaths;
            // Only the first target image's bytes are preloaded, into cache.
            if(c.tags != null&&c.tags.length != 0) {
               c.cache=book.getFileContent(c.tags[0]);
            }
            this.callouts[i]=c;
         }
      }

      @Override
      public boolean isSingleMode() {
         return this.callout.getSingleModel();
      }

      @Override
      public QzeMultiCallout getMultiCallout() {
         return this.callout;
      }
   }

   /**
    * Adapts an engine gallery. It builds image, gif and video cells for each gallery cell,
    * page-clipped interactive and thumbnail cells, and title bitmaps for the active cell, which a
    * Drawable paints at the title positions.
    */
   private class GalleryCell extends GalleryData {
      private int[] cellKinds;
      private int gifCount;
      private ArrayList<QzVideoInfo> cellVideos;
      private ArrayList<GifImage> gifCells;
      private ArrayList<ImageCell> imageCells;
      private final QzeGallery gallery;
      private final Rect boundary;
      private final Rect imageBoundary;
      private final Rect imageListBoundary;
      private final ImageCell[] interactiveCells;
      private final ImageCell[] thumbnails;
      private final Rect[] titleBounds;
      private final Bitmap[] titleBitmaps;
      private final Drawable drawable;

      private GalleryCell(QzeGallery gallery) {
         this.gifCount=0;
         this.cellVideos=new ArrayList<QzVideoInfo>();
         this.gifCells=new ArrayList<GifImage>();
         this.imageCells=new ArrayList<ImageCell>();
         this.gallery=gallery;
         this.boundary=gallery.getBoundary().toRect();
         this.imageBoundary=gallery.getImageBoundaryInGallery().toRect();
         this.imageListBoundary=gallery.getImageListBoundaryInGallery().toRect();
         // The engine's shadow and slide values become booleans: any non-zero value turns them on.
         this.needShadow=(gallery.getNeedAddShadow()!=0);
         this.slideEnabled=(gallery.getSlideStatus()!=0);
         this.buildCells();
         QzeHitTestInfo[] inf=gallery.getInteractiveImages();
         this.interactiveCells=new ImageCell[inf.length];
         for(int i=0;i<this.interactiveCells.length;i++) {
            this.interactiveCells[i]=new ImageCell(inf[i]);
            // Each interactive cell is forced to the gallery's image area, whatever its own box
            // was.
            this.interactiveCells[i].rect.set(this.imageBoundary);
         }
         this.thumbnails=new ImageCell[gallery.getThumbnailCount()];
         for(int i=0;i<this.thumbnails.length;i++) {
            QzeHitTestInfo thumbnailInfo=gallery.getThumbnailImageInfo(i);
            this.thumbnails[i]=new ImageCell(thumbnailInfo);
            // Thumbnails keep the engine box, replacing the page-clipped rect from ImageCell.
            this.thumbnails[i].rect=thumbnailInfo.mBoundingBox.toRect();
         }
         this.titleBounds=new Rect[gallery.getTitleCount()];
         this.titleBitmaps=new Bitmap[gallery.getTitleCount()];
         this.renderTitles();
         int titleType=gallery.getThumbnailType();
         // Thumbnail type 0 to 3 maps to left, right, top and bottom; other values map to unknow.
         switch(titleType) {
            case 0:
               this.thumbnailPosition=GalleryData.ThumbnailPosition.left;
               break;
            case 1:
               this.thumbnailPosition=GalleryData.ThumbnailPosition.right;
               break;
            case 2:
               this.thumbnailPosition=GalleryData.ThumbnailPosition.top;
               break;
            case 3:
               this.thumbnailPosition=GalleryData.ThumbnailPosition.bottom;
               break;
            default:
               this.thumbnailPosition=GalleryData.ThumbnailPosition.unknow;
         }
         this.drawable=new Drawable() {
            @Override
            public void draw(Canvas canvas) {
               // Draws each title bitmap offset by the drawable's own bounds, so the caller
               // positions the titles by setting those bounds.
               Rect bounds=this.getBounds();
               for(int i=0;i<GalleryCell.this.titleBitmaps.length;i++) {
                  canvas.drawBitmap(GalleryCell.this.titleBitmaps[i],bounds.left+GalleryCell.this.titleBounds[i].left,bounds.top+GalleryCell.this.titleBounds[i].top,null);
               }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
               return PixelFormat.TRANSLUCENT;
            }
         };
      }

      // cell kinds: 2 video, 0 image with alpha gif model, 1 gif
      private void buildCells() {
         QzeHitTestInfo[] inf=this.gallery.getInteractiveImages();
         this.cellKinds=new int[this.gallery.getCellCount()];
         for(int i=0;i<this.gallery.getCellCount();i++) {
            // The engine array is indexed by cell, so it needs at least getCellCount entries.
            // cellVideos, imageCells and gifCells stay parallel, with null in the slots that do
            // not apply.
            if(this.gallery.getCellType(i)!=2) {
               this.cellKinds[i]=2;
               QzVideoInfo video=this.gallery.getCellVideoInfo(i);
               this.cellVideos.add(video);
               ImageCell imageCell=new ImageCell(inf[i]);
               imageCell.rect.set(this.imageBoundary);
               this.imageCells.add(imageCell);
               this.gifCells.add(null);
            } else if(inf[i].mGifModel==3) {
               this.cellKinds[i]=0;
               this.cellVideos.add(null);
               ImageCell imageCell=new ImageCell(inf[i]);
               imageCell.rect.set(this.imageBoundary);
               this.imageCells.add(imageCell);
               this.gifCells.add(null);
               // gifCount counts the model-3 cells and is returned by getGifAlphaCount.
               this.gifCount++;
            } else {
               this.cellKinds[i]=1;
               this.cellVideos.add(null);
               this.imageCells.add(null);
               GifImage gifCell=new GifImage(inf[i]);
               gifCell.bounds.set(this.imageBoundary);
               this.gifCells.add(gifCell);
            }
         }
      }

      @Override
      public int getWidth() {
         return this.boundary.width();
      }

      @Override
      public int getHeight() {
         return this.boundary.height();
      }

      @Override
      public int getActiveCell() {
         assert isAttached();
         return this.gallery.getCurActiveCell();
      }

      @Override
      public void setActiveCell(int index) {
         assert isAttached();
         // Titles are rendered again only when the active cell really changes.
         if(this.getActiveCell()==index) {
            return;
         }
         this.gallery.setCurActiveCell(index);
         this.renderTitles();
      }

      @Override
      public Rect getImageBoundary() {
         assert isAttached();
         return this.imageBoundary;
      }

      @Override
      public Rect getImageListBoundary() {
         assert isAttached();
         return this.imageListBoundary;
      }

      @Override
      public Drawable getTitleDrawable() {
         assert isAttached();
         return this.drawable;
      }

      @Override
      public int getCellCount() {
         assert isAttached();
         return this.interactiveCells.length;
      }

      @Override
      public PageItem getCell(int index) {
         assert isAttached();
         return this.interactiveCells[index];
      }

      @Override
      public Rect getCellRect(int index) {
         assert isAttached();
         return this.interactiveCells[index].rect;
      }

      /**
       * Maps two points through the gallery's own selection and ignores the page text.
       */
      @Override
      public Segment getSelection(Point begin,Point end) {
         assert isAttached();
         if(!isPageLoaded()) {
            return new PositionPair();
         }
         if(range.isEmpty()) {
            return new PositionPair();
         }
         QzPos start=new QzPos();
         start.mX=begin.x;
         start.mY=begin.y;
         QzPos finish=new QzPos();
         finish.mX=end.x;
         finish.mY=end.y;
         QzFlowPosition[] positions=this.gallery.getSelectionRange(start,finish);
         return EpubUtils.createRange(EpubUtils.createPosition(positions[0].mChapterIndex,positions[0].mParaIndex,positions[0].mAtomIndex),EpubUtils.createPosition(positions[1].mChapterIndex,positions[1].mParaIndex,positions[1].mAtomIndex));
      }

      /**
       * Renders the active cell's titles. If the first title box is empty (bottom or right 0),
       * slot 0 takes the second title instead. A bitmap is reused only if its height still matches
       * the box; otherwise a new one is made.
       */
      private void renderTitles() {
         if(this.gallery.getTitleCount()>0) {
            this.titleBounds[0]=this.gallery.getFirstTitleBoundaryInGallery().toRect();
            boolean leftTitle=true;
            if(this.titleBounds[0].bottom==0||this.titleBounds[0].right==0) {
               this.titleBounds[0]=this.gallery.getSecondTitleBoundaryInGallery().toRect();
               leftTitle=false;
            }
            if(this.titleBitmaps[0] != null&&this.titleBitmaps[0].getHeight()==this.titleBounds[0].height()) {
               this.titleBitmaps[0].eraseColor(Color.TRANSPARENT);
            } else {
               this.titleBitmaps[0]=com.syteria.reader.common.cache.BitmapCache.createBitmap(this.titleBounds[0].width(),this.titleBounds[0].height(),Bitmap.Config.ARGB_8888);
            }
            QzFlowRenderOption renderOption=new QzFlowRenderOption();
            renderOption.mBitmap=this.titleBitmaps[0];
            renderOption.mWidth=renderOption.mBitmap.getWidth();
            renderOption.mHeight=renderOption.mBitmap.getHeight();
            if(leftTitle) {
               this.gallery.renderCellFirstTitle(this.getActiveCell(),renderOption);
            } else {
               this.gallery.renderCellSecondTitle(this.getActiveCell(),renderOption);
            }
         }
         if(this.gallery.getTitleCount()>1) {
            this.titleBounds[1]=this.gallery.getSecondTitleBoundaryInGallery().toRect();
            if(this.titleBitmaps[1] != null&&this.titleBitmaps[1].getHeight()==this.titleBounds[1].height()) {
               this.titleBitmaps[1].eraseColor(Color.TRANSPARENT);
            } else {
               this.titleBitmaps[1]=com.syteria.reader.common.cache.BitmapCache.createBitmap(this.titleBounds[1].width(),this.titleBounds[1].height(),Bitmap.Config.ARGB_8888);
            }
            QzFlowRenderOption renderOption=new QzFlowRenderOption();
            renderOption.mBitmap=this.titleBitmaps[1];
            renderOption.mWidth=renderOption.mBitmap.getWidth();
            renderOption.mHeight=renderOption.mBitmap.getHeight();
            this.gallery.renderCellSecondTitle(this.getActiveCell(),renderOption);
         }
      }

      /**
       * The engine gallery is recycled first, then every cell and title bitmap is released.
       */
      private void recycleCells() {
         this.gallery.recycle();
         for(ImageCell cell:this.interactiveCells) {
            if(cell != null) {
               cell.release();
            }
         }
         for(ImageCell cell:this.thumbnails) {
            if(cell != null) {
               cell.release();
            }
         }
         for(GifImage cell:this.gifCells) {
            if(cell != null) {
               cell.release();
            }
         }
         for(ImageCell cell:this.imageCells) {
            if(cell != null) {
               cell.release();
            }
         }
         for(Bitmap bitmap:this.titleBitmaps) {
            if(bitmap != null) {
               bitmap.recycle();
            }
         }
      }

      /**
       * Both ends of the range must lie within the gallery's begin and end flow positions for
       * getRectsOf to use the gallery.
       */
      private boolean contains(PositionPair range) {
         QzFlowPosition startPos=this.gallery.getBeginPosition();
         QzFlowPosition endPos=this.gallery.getEndPosition();
         QzFlowPosition startPos2=range.getStart().toFlowPosition(document.getBook());
         QzFlowPosition endPos2=range.getEnd().toFlowPosition(document.getBook());
         return EpubUtils.isWithinRange(startPos2,startPos,endPos)&&EpubUtils.isWithinRange(endPos2,startPos,endPos);
      }

      @Override
      public int getThumbnailCount() {
         return this.thumbnails.length;
      }

      @Override
      public PageItem getThumbnail(int position) {
         // An index outside the thumbnail array returns null instead of throwing.
         if(position<0||position>this.thumbnails.length-1) {
            return null;
         } else {
            return this.thumbnails[position];
         }
      }

      @Override
      public int getCellKind(int position) {
         return this.cellKinds[position];
      }

      @Override
      public ArrayList getCellVideos() {
         return this.cellVideos;
      }

      @Override
      public ArrayList getGifCells() {
         return this.gifCells;
      }

      @Override
      public ArrayList getImageCells() {
         return this.imageCells;
      }

      @Override
      public int getGifAlphaCount() {
         return this.gifCount;
      }
   }

   /**
    * One animated region: the cell box plus one frame per engine animation image.
    */
   private class AnimationCell extends PageLayout {
      private AnimationImageCell[] frames;
      private QzAnimationCellInfo cellInfo;
      private Rect rect;

      public AnimationCell(QzAnimationCellInfo info) {
         this.frames=new AnimationImageCell[0];
         this.cellInfo=info;
         this.rect=this.cellInfo.mCellBox.toRect();
         QzAnimationImage[] imgs=this.cellInfo.AnimationInfoArry;
         if(imgs != null) {
            this.frames=new AnimationImageCell[imgs.length];
            for(int i=0;i<imgs.length;i++) {
               QzAnimationImage image=imgs[i];
               this.frames[i]=new AnimationImageCell(image);
            }
         }
      }

      @Override
      public int getLayerCount() {
         return this.frames.length;
      }

      @Override
      public AnimationFrame getLayer(int position) {
         return this.frames[position];
      }

      private void release() {
         if(this.frames != null) {
            for(AnimationImageCell cell:this.frames) {
               cell.release();
            }
            this.frames=null;
         }
      }

      public Rect getRect() {
         return this.rect;
      }

      @Override
      public int getFrameCount() {
         // Returns the engine's iAniType value.
         return this.cellInfo.iAniType;
      }
   }

   /**
    * Wraps one animation image as a frame whose item is an ImageCell of that image.
    */
   private class AnimationImageCell extends AnimationFrame {
      private QzAnimationImage image;
      private ImageCell cell;

      public AnimationImageCell(QzAnimationImage image) {
         this.image=image;
         QzeHitTestInfo info=this.image.imageInfo;
         this.cell=new ImageCell(info);
      }

      @Override
      public PageItem getItem() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.cell;
      }

      private void release() {
         this.cell.release();
      }

      @Override
      public QzAnimationinInfo[] getAnimations() {
         return this.image.vImageAnimationInfo;
      }
   }

   /**
    * Adapts an engine sequence. Every cell gets the whole sequence boundary, and the titles render
    * the same way as in GalleryCell.
    */
   private class SequentialCell extends GalleryData {
      private final QzeSequential sequential;
      private final Rect boundary;
      private final Rect titleBoundary;
      private final ImageCell[] cells;
      private final Rect[] titleBounds;
      private final Bitmap[] titleBitmaps;
      private final Drawable drawable;

      private SequentialCell(QzeSequential sequential) {
         this.sequential=sequential;
         // Slide is on only when the play count of sequence 0 is 0.
         this.slideEnabled=sequential.getPalyCount(0)==0;
         this.boundary=sequential.getBoundary().toRect();
         this.titleBoundary=this.boundary;
         this.cells=new ImageCell[sequential.getCellCount()];
         for(int i=0;i<this.cells.length;i++) {
            this.cells[i]=new ImageCell(sequential.getCellImageInfo(i));
            this.cells[i].rect.set(this.titleBoundary);
         }
         int count=sequential.getTitleCount();
         this.titleBounds=new Rect[count];
         this.titleBitmaps=new Bitmap[count];
         this.renderTitles();
         this.drawable=new Drawable() {
            @Override
            public void draw(Canvas canvas) {
               Rect bounds=this.getBounds();
               for(int i=0;i<SequentialCell.this.titleBitmaps.length;i++) {
                  canvas.drawBitmap(SequentialCell.this.titleBitmaps[i],bounds.left+SequentialCell.this.titleBounds[i].left,bounds.top+SequentialCell.this.titleBounds[i].top,null);
               }
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
            }

            @Override
            public int getOpacity() {
               return PixelFormat.TRANSLUCENT;
            }
         };
      }

      @Override
      public int getWidth() {
         return this.boundary.width();
      }

      @Override
      public int getHeight() {
         return this.boundary.height();
      }

      @Override
      public int getActiveCell() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.sequential.getCurActiveCell();
      }

      @Override
      public void setActiveCell(int index) {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         if(this.getActiveCell()==index) {
            return;
         }
         this.sequential.setCurActiveCell(index);
         this.renderTitles();
      }

      @Override
      public Rect getImageBoundary() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.titleBoundary;
      }

      @Override
      public Rect getImageListBoundary() {
         return this.titleBoundary;
      }

      @Override
      public Drawable getTitleDrawable() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.drawable;
      }

      @Override
      public int getCellCount() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.cells.length;
      }

      @Override
      public PageItem getCell(int index) {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.cells[index];
      }

      @Override
      public Rect getCellRect(int index) {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.cells[index].rect;
      }

      /**
       * Sequences have no selectable text, so the pair is always empty.
       */
      @Override
      public Segment getSelection(Point begin,Point end) {
         return new PositionPair();
      }

      /**
       * Same title logic as GalleryCell.renderTitles, calling the sequence's own engine methods.
       */
      private void renderTitles() {
         if(this.sequential.getTitleCount()>0) {
            this.titleBounds[0]=this.sequential.getFirstTitleBoundaryInSequential().toRect();
            boolean leftTitle=true;
            if(this.titleBounds[0].bottom==0||this.titleBounds[0].right==0) {
               this.titleBounds[0]=this.sequential.getSecondTitleBoundaryInSequential().toRect();
               leftTitle=false;
            }
            if(this.titleBitmaps[0] != null&&this.titleBitmaps[0].getHeight()==this.titleBounds[0].height()) {
               this.titleBitmaps[0].eraseColor(0);
            } else {
               this.titleBitmaps[0]=com.syteria.reader.common.cache.BitmapCache.createBitmap(this.titleBounds[0].width(),this.titleBounds[0].height(),Bitmap.Config.ARGB_8888);
            }
            QzFlowRenderOption renderOption=new QzFlowRenderOption();
            renderOption.mBitmap=this.titleBitmaps[0];
            renderOption.mWidth=renderOption.mBitmap.getWidth();
            renderOption.mHeight=renderOption.mBitmap.getHeight();
            if(leftTitle) {
               this.sequential.renderCellFirstTitle(this.getActiveCell(),renderOption);
            } else {
               this.sequential.renderCellSecondTitle(this.getActiveCell(),renderOption);
            }
         }
         if(this.sequential.getTitleCount()>1) {
            this.titleBounds[1]=this.sequential.getSecondTitleBoundaryInSequential().toRect();
            if(this.titleBitmaps[1] != null&&this.titleBitmaps[1].getHeight()==this.titleBounds[1].height()) {
               this.titleBitmaps[1].eraseColor(0);
            } else {
               this.titleBitmaps[1]=com.syteria.reader.common.cache.BitmapCache.createBitmap(this.titleBounds[1].width(),this.titleBounds[1].height(),Bitmap.Config.ARGB_8888);
            }
            QzFlowRenderOption renderOption=new QzFlowRenderOption();
            renderOption.mBitmap=this.titleBitmaps[1];
            renderOption.mWidth=renderOption.mBitmap.getWidth();
            renderOption.mHeight=renderOption.mBitmap.getHeight();
            this.sequential.renderCellSecondTitle(this.getActiveCell(),renderOption);
         }
      }

      /**
       * Unlike GalleryCell, the engine sequence itself is not recycled here.
       */
      private void recycleCells() {
         for(ImageCell cell:this.cells) {
            if(cell != null) {
               cell.release();
            }
         }
         for(Bitmap bitmap:this.titleBitmaps) {
            if(bitmap != null) {
               bitmap.recycle();
            }
         }
      }

      @Override
      public PageItem getThumbnail(int position) {
         return null;
      }

      @Override
      public int getCellKind(int position) {
         return 0;
      }

      @Override
      public int getGifAlphaCount() {
         return 0;
      }

      @Override
      public int getThumbnailCount() {
         return 0;
      }

      @Override
      public ArrayList getCellVideos() {
         return null;
      }

      @Override
      public ArrayList getGifCells() {
         return null;
      }

      @Override
      public ArrayList getImageCells() {
         return null;
      }
   }

   /**
    * Groups the cells of an engine sequence, each stretched over the sequence boundary.
    */
   private class PanoramaCell extends PageGroup {
      private Rect boundary;
      private int cellCount;
      private final ImageCell[] cells;
      private boolean needShadow;

      private PanoramaCell(QzeSequential sequential) {
         this.boundary=sequential.getBoundary().toRect();
         this.cellCount=sequential.getCellCount();
         this.cells=new ImageCell[this.cellCount];
         this.needShadow=sequential.getNeedAddShadow(0);
         for(int i=0;i<this.cells.length;i++) {
            this.cells[i]=new ImageCell(sequential.getCellImageInfo(i));
            this.cells[i].rect.set(this.boundary);
         }
      }

      public void release() {
         for(ImageCell cell:this.cells) {
            cell.release();
         }
      }

      public Rect getRect() {
         return this.boundary;
      }

      @Override
      public boolean isEmpty() {
         // Returns the engine's shadow flag for sequence 0.
         return this.needShadow;
      }

      @Override
      public int getSize() {
         return this.cellCount;
      }

      @Override
      public PageItem getItem(int position) {
         return this.cells[position];
      }
   }

   private class ExerciseCell extends Column {
      private QzeExercise exercise;
      private final int kind;
      private Exercise examExercise;

      /**
       * Builds the exam model for one engine exercise. It stops early with a bare Exercise when
       * the exercise is null, has no cells or has no id.
       */
      private ExerciseCell(QzeExercise exercise,int kind,int score) {
         this.exercise=exercise;
         this.kind=kind;
         this.examExercise=new Exercise();
         if(exercise == null) {
            return;
         }
         int cellCount=exercise.getExerciseCellCount();
         if(cellCount<=0) {
            return;
         }
         String eId=exercise.getExerciseId();
         if(eId == null||eId.isEmpty()) {
            return;
         }
         int models=exercise.getExerciseModel();
         // Models 0, 3 and 4 map to quiz, surveys and heartTest; every other value maps to exam.
         switch(models) {
            case 0:
               this.examExercise.kind=Exercise.ExerciseKind.quiz;
               break;
            case 3:
               this.examExercise.kind=Exercise.ExerciseKind.surveys;
               break;
            case 4:
               this.examExercise.kind=Exercise.ExerciseKind.heartTest;
               break;
            default:
               this.examExercise.kind=Exercise.ExerciseKind.exam;
         }
         this.examExercise.bounds=exercise.getBoundary().toRect();
         this.examExercise.title=eId;
         // The array index from loadExercises is stored as totalScore.
         this.examExercise.totalScore=score;
         if(examExercise.title == null) {
            return;
         }
         ArrayList<Page> pages=new ArrayList<Page>();
         examExercise.pages=pages;
         for(int i=0;i<cellCount;i++) {
            Page page=new Page();
            pages.add(page);
            page.bounds=exercise.getExerciseCellBoundary(i).toRect();
            int type=exercise.getExerciseCellType(i);
            Question.QuestionType qualifications=Question.QuestionType.values()[type];
            page.type=qualifications;
            page.index=i;
            ArrayList<Question> questions=new ArrayList<Question>();
            page.questions=questions;
            QzeExerciseCell qcell=new QzeExerciseCell(exercise.getTestExerciseCellObject(i));
            switch(page.type) {
               case SingleChoice:
               case MultiChoice:
               case Judgment: {
                  Question q=new Question();
                  q.state=Question.AnswerState.nodo;
                  q.score=0.0;
                  q.type=page.type;
                  ArrayList<Option> options=new ArrayList<Option>();
                  q.options=options;
                  // A choice or judgment cell gets one Question whose options come from the result
                  // info. The question is added only when that info is not empty.
                  QzExerciseInfo[] infos=qcell.getExerciseResultInfoArray();
                  if(infos != null&&infos.length>0) {
                     for(int j=0;j<infos.length;j++) {
                        Option option=new Option();
                        option.selected=false;
                        option.bounds=infos[j].mBoundingBox.toRect();
                        option.imageBounds=infos[j].mInputBox.toRect();
                        if(infos[j].mInputImagePath != null) {
                           option.content=infos[j].mInputImagePath;
                        }
                        option.score=infos[j].mExerciseValueInfo.dWeight;
                        if(infos[j].mExerciseValueInfo.mValue != null) {
                           option.answer=infos[j].mExerciseValueInfo.mValue;
                        }
                        if(infos[j].mExerciseValueInfo.mId != null) {
                           option.key=infos[j].mExerciseValueInfo.mId;
                        }
                        options.add(option);
                     }
                     questions.add(q);
                  }
                  break;
               }
               // Each blank becomes a Question. Option keys get a "_k" suffix, so id "c1" at
               // position 0 becomes "c1_0". An extra "space_j" option with an empty answer is
               // added to each blank.
               case Cloze: {
                  QzExerciseClozeInfo[] clozeArr=qcell.getExerciseClozeInfo();
                  if(clozeArr == null||clozeArr.length == 0) {
                     break;
                  }
                  for(int j=0;j<clozeArr.length;j++) {
                     Question q1=new Question();
                     q1.state=Question.AnswerState.nodo;
                     q1.score=0.0;
                     q1.type=page.type;
                     q1.bounds=clozeArr[j].mBoundingBox.toRect();
                     ArrayList<Option> options1=new ArrayList<Option>();
                     q1.options=options1;
                     QzExerciseValueInfo[] values=clozeArr[j].mValues;
                     String cId=null;
                     for(int k=0,len=values.length;k<len;k++) {
                        Option option=new Option();
                        option.selected=false;
                        option.score=values[k].dWeight;
                        if(values[k].mValue != null) {
                           option.answer=values[k].mValue;
                        }
                        if(values[k].mId != null) {
                           option.key=values[k].mId;
                           if(cId == null) {
                              cId=option.key;
                           }
                           option.key=option.key+"_"+k;
                        }
                        options1.add(option);
                     }
                     Option space=new Option();
                     space.selected=false;
                     space.score=0.0;
                     space.answer="";
                     space.key="space_"+j;
                     options1.add(space);
                     questions.add(q1);
                  }
                  break;
               }
               // Completion builds one Question per field like cloze, but without the extra space
               // option.
               case Completion: {
                  QzExerciseFillinInfo[] fillArr=qcell.getExerciseFillinInfo();
                  for(int j=0;j<fillArr.length;j++) {
                     Question q1=new Question();
                     q1.state=Question.AnswerState.nodo;
                     q1.score=0.0;
                     q1.type=Question.QuestionType.Completion;
                     q1.bounds=fillArr[j].mBoundingBox.toRect();
                     ArrayList<Option> options1=new ArrayList<Option>();
                     q1.options=options1;
                     QzExerciseValueInfo[] values=fillArr[j].mValues;
                     String cId=null;
                     for(int k=0,len=values.length;k<len;k++) {
                        Option option=new Option();
                        option.selected=false;
                        option.score=values[k].dWeight;
                        if(values[k].mValue != null) {
                           option.answer=values[k].mValue;
                        }
                        if(values[k].mId != null) {
                           option.key=values[k].mId;
                           if(cId == null) {
                              cId=values[k].mId;
                           }
                           option.key=option.key+"_"+k;
                        }
                        options1.add(option);
                     }
                     questions.add(q1);
                  }
                  break;
               }
               // Item type 0 makes an item input whose option keys are the values. Other types
               // make a free input keyed by id. A key is set only when the id is present.
               case Wiresplice: {
                  QzExerciseWirespliceInfo[] slices=qcell.getExerciseWirespliceInfo();
                  for(int j=0;j<slices.length;j++) {
                     Question q1=new Question();
                     q1.state=Question.AnswerState.nodo;
                     q1.score=0.0;
                     q1.type=page.type;
                     q1.bounds=slices[j].mBoundingBox.toRect();
                     int itemType=slices[j].mItemType;
                     if(itemType==0) {
                        q1.inputKind=Question.InputKind.Item;
                     } else {
                        q1.inputKind=Question.InputKind.input;
                     }
                     ArrayList<Option> options2=new ArrayList<Option>();
                     q1.options=options2;
                     QzExerciseValueInfo[] values=slices[j].mValues;
                     for(int k=0;k<values.length;k++) {
                        Option option=new Option();
                        option.score=values[k].dWeight;
                        if(values[k].mValue != null) {
                           option.answer=values[k].mValue;
                        }
                        if(values[k].mId != null) {
                           if(itemType==0) {
                              option.key=values[k].mValue;
                           } else {
                              option.key=values[k].mId;
                           }
                        }
                        options2.add(option);
                     }
                     questions.add(q1);
                  }
                  break;
               }
               default:
                  break;
            }
         }
      }

      /**
       * Recycles the exam model; after this getExercise returns null.
       */
      public void release() {
         if(this.examExercise != null) {
            this.examExercise.recycle();
            this.examExercise=null;
         }
      }

      @Override
      public int getPageKind() {
         return this.kind;
      }

      @Override
      public Exercise getExercise() {
         return this.examExercise;
      }

      @Override
      public QzeExercise getQzeExercise() {
         return this.exercise;
      }
   }

   /**
    * Footnote text and box from the engine. There is no renderer, and both indexes are -1.
    */
   private class FootnoteCell extends RegionModel {
      public final String text;
      public Rect rect;
      public final NoteRenderer renderer;
      public final int startIndex;
      public final int endIndex;

      private FootnoteCell(QzeFootnoteInfo info) {
         this.text=info.mFootInfo;
         this.rect=info.mFootnoteBox.toRect();
         this.renderer=null;
         this.startIndex=-1;
         this.endIndex=-1;
      }

      @Override
      public String getText() {
         return this.text;
      }
   }

   /**
    * Full-page image for chapter types 5 and 6. drawRect is the strip beside the image's clip box,
    * and the bitmap is rendered lazily through the book.
    */
   private class BackgroundCell extends ImageCell implements BitmapItem {
      private Bitmap bitmap=null;
      private final int type;
      private final Rect drawRect;

      private BackgroundCell(QzeHitTestInfo info,int type) {
         super(info);
         this.type=type;
         // Type 5 covers from the clip box's right edge to the image width; other types cover from
         // x 0 to its left edge. Example: clip (0,0,600,800) on a 1000x800 image gives
         // (600,0,1000,800) for type 5.
         if(this.type==5) {
            drawRect=new Rect(getRect().right,0,getStyle().getWidth(),getStyle().getHeight());
         } else {
            drawRect=new Rect(0,0,getRect().left,getStyle().getHeight());
         }
      }

      @Override
      public void release() {
         super.release();
         if(this.bitmap != null) {
            this.bitmap=null;
         }
      }

      @Override
      public Rect getRect2() {
         return drawRect;
      }

      @Override
      public boolean isLoaded() {
         return type==5;
      }

      @Override
      public boolean isDirty() {
         return type==6;
      }

      @Override
      public Bitmap getImage() {
         this.render();
         return this.bitmap;
      }

      /**
       * Renders only once, at the image's full unclipped size.
       */
      private void render() {
         if(this.bitmap != null) {
            return;
         }
         this.bitmap=com.syteria.reader.common.cache.BitmapCache.createBitmap(this.imageInfo.width,this.imageInfo.height,Bitmap.Config.ARGB_8888);
         QzFlowRenderOption option=new QzFlowRenderOption();
         option.mBitmap=this.bitmap;
         QzBox box=new QzBox(0,0,this.imageInfo.width,this.imageInfo.height);
         QzBox clip=new QzBox(0,0,this.imageInfo.width,this.imageInfo.height);
         document.getBook().renderImage(this.imageInfo.imagePath,option,box,clip);
      }
   }

   /**
    * Decodes its bitmap at construction, so the cost falls on the render that loads the page.
    */
   private class InteractiveImage extends ImageCell implements ImageItem {
      private InteractiveImage(QzeHitTestInfo info) {
         super(info);
         this.getBitmap();
      }
   }

   /**
    * Page item backed by a book image. Its rect is clipped to the page, and the clip box is
    * shifted to match.
    */
   private class ImageCell implements PageItem {
      protected Bitmap bitmap=null;
      protected BitmapCache cache=BitmapCache.getInstance();
      protected final boolean enabled;
      protected Rect rect;
      protected final Rect clipRect;
      protected final ImageInfo imageInfo;

      private ImageCell(QzeHitTestInfo info) {
         this.enabled=true;
         this.rect=info.mBoundingBox.toRect();
         this.clipRect=info.mClipBox.toRect();
         this.imageInfo=new ImageInfo(info);
         Rect boundary=new Rect(this.rect);
         // Clipped with the same width-ratio scaling as GifImage; bounds with no overlap with the
         // page keep their original boxes.
         if(boundary.intersect(0,0,document.getPageMetrics().width,document.getPageMetrics().height)) {
            float scale=(float)this.clipRect.width()/this.rect.width();
            this.clipRect.left+=Math.round((boundary.left-this.rect.left)*scale);
            this.clipRect.top+=Math.round((boundary.top-this.rect.top)*scale);
            this.clipRect.right+=Math.round((boundary.right-this.rect.right)*scale);
            this.clipRect.bottom+=Math.round((boundary.bottom-this.rect.bottom)*scale);
            this.rect.set(boundary);
         }
      }

      public void release() {
         if(this.bitmap != null) {
            this.bitmap=null;
         }
      }

      @Override
      public int getWidth() {
         return this.rect.width();
      }

      @Override
      public int getHeight2() {
         return this.rect.height();
      }

      @Override
      public boolean isHighlighted() {
         return this.enabled;
      }

      @Override
      public Rect getRect() {
         return this.clipRect;
      }

      @Override
      public ImageSource getStyle() {
         return this.imageInfo;
      }

      @Override
      public Bitmap getBitmap() {
         this.loadBitmap();
         return this.bitmap;
      }

      /**
       * Decodes the file and scales it to the clipped rect. Example: a 200x100 image in a 400x300
       * rect is scaled by 2 and 3. Missing bytes or zero sizes leave bitmap null.
       */
      private void loadBitmap() {
         if(this.bitmap != null) {
            return;
         }
         byte[] bytes=document.getBook().getFileContent(this.imageInfo.imagePath);
         if(bytes != null&&bytes.length>0) {
            Bitmap mBitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,null);
            int mBitmapWidth=mBitmap.getWidth();
            int mBitmapHeight=mBitmap.getHeight();
            if(mBitmapWidth<=0||mBitmapHeight<=0||this.rect.width()<=0||this.rect.height()<=0) {
               this.bitmap=null;
               return;
            }
            float sx=(float)this.rect.width()/mBitmapWidth;
            float sy=(float)this.rect.height()/mBitmapHeight;
            Matrix matrix=new Matrix();
            matrix.postScale(sx,sy);
            this.bitmap=Bitmap.createBitmap(mBitmap,0,0,mBitmapWidth,mBitmapHeight,matrix,true);
         } else {
            this.bitmap=null;
         }
      }

      /**
       * Cached in the shared BitmapCache under the image path, unlike getBitmap, which keeps its
       * bitmap only in this cell.
       */
      @Override
      public Bitmap getThumbnail() {
         String picId=this.imageInfo.imagePath;
         Bitmap bitmap=this.cache.getBitmap(picId);
         if(bitmap != null) {
            return bitmap;
         }
         byte[] bytes=document.getBook().getFileContent(this.imageInfo.imagePath);
         Bitmap mBitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length,null);
         int mBitmapWidth=mBitmap.getWidth();
         int mBitmapHeight=mBitmap.getHeight();
         float sx=(float)this.rect.width()/mBitmapWidth;
         float sy=(float)this.rect.height()/mBitmapHeight;
         Matrix matrix=new Matrix();
         matrix.postScale(sx,sy);
         bitmap=Bitmap.createBitmap(mBitmap,0,0,mBitmapWidth,mBitmapHeight,matrix,true);
         this.cache.putBitmap(picId,bitmap);
         return bitmap;
      }
   }

   /**
    * Exposes a 3D model's file list, and its image data read through the owning page's book.
    */
   private class ThreeDModelCell implements ModelSource {
      protected Rect rect;
      protected ArrayList<Qz3DModelInfo> models;
      protected Qz3DModel model;
      ChapterPage owner;

      @Override
      public ArrayList<Qz3DModelInfo> getModels() {
         return this.models;
      }

      public void release() {
         this.models=null;
         // Frees the engine model; getData cannot be used afterwards.
         this.model.free3DModel();
      }

      @Override
      public byte[] getData() {
         return this.owner.book.getFileContent(this.model.get3DFileImage());
      }
   }

   /**
    * Image path, size and titles taken from the engine hit info; the size is the unclipped
    * bounding box.
    */
   private class ImageInfo extends ImageSource {
      private final String imagePath;
      private final int width;
      private final int height;
      private final String mainTitle;
      private final String subTitle;

      private ImageInfo(QzeHitTestInfo info) {
         this.imagePath=info.mSrcImagePath;
         this.width=info.mBoundingBox.toRect().width()*1;
         this.height=info.mBoundingBox.toRect().height()*1;
         this.mainTitle=info.mMainTitle;
         this.subTitle=info.mSubTitle;
      }

      @Override
      public int getWidth() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.width;
      }

      @Override
      public int getHeight() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.height;
      }

      @Override
      public String getMainTitle() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.mainTitle;
      }

      @Override
      public String getSubTitle() {
         if(!assertionsDisabled&&!isAttached()) {
            throw new AssertionError();
         }
         return this.subTitle;
      }
   }

   /**
    * One paragraph's audio span, with times in milliseconds. index holds the bControl value and
    * getId returns the paragraph index.
    */
   private class ParaAudioCell extends ParaAudioItem {
      private Rect rect;
      private int index;
      private int paraIndex;
      private String audioPath;
      private long startTime;
      private long endTime;

      private ParaAudioCell(QzAudioParaInfo audioInfo,String audioPath,QzBox box) {
         this.rect=box.toRect();
         this.index=audioInfo.bControl;
         this.paraIndex=audioInfo.iParaIndex;
         this.audioPath=audioPath;
         this.startTime=this.parseTime(audioInfo.mAudioBegin);
         this.endTime=this.parseTime(audioInfo.mAudioEnd);
      }

      // parses "hh:mm:ss.fff" into milliseconds
      private long parseTime(String time) {
         // Example: "01:02:03.5" gives 1*3600+2*60 = 3720 seconds, so 3,720,000 ms, plus 3.5 s as
         // 3,500 ms, for 3,723,500.
         String[] times=time.split(":");
         int minutes=Integer.parseInt(times[0])*60*60+Integer.parseInt(times[1])*60;
         double seconds=Double.parseDouble(times[2]);
         return (long)(minutes*1000)+(long)(seconds*1000);
      }

      @Override
      public long getStartTime() {
         return this.startTime;
      }

      @Override
      public long getEndTime() {
         return this.endTime;
      }

      @Override
      public String getText() {
         return this.audioPath;
      }

      @Override
      public Rect getHighlightRect() {
         return this.rect;
      }

      @Override
      public int getId() {
         return this.paraIndex;
      }

      @Override
      public String toString() {
         return "mAudioPath == "+this.audioPath+"; mParaIndex == "+this.paraIndex+"; mStartTime == "+this.startTime+"; mEndTime == "+this.endTime;
      }
   }

   /**
    * Link hit result. For type 16 the anchor holds the link string; 17 keeps a flow position; 18
    * keeps target id and file name.
    */
   public class LinkTarget extends ParagraphModel {
      private String target;
      private String anchor;
      private QzFlowPosition position;

      public LinkTarget(int type,String target,String anchor,QzFlowPosition position) {
         this.type=type;
         this.target=target;
         this.anchor=anchor;
         this.position=position;
      }

      @Override
      public String getTargetUri() {
         return this.anchor;
      }

      @Override
      public TilePage getTargetAnchor() {
         QzFlowPosition startPos=this.resolveFlowPosition();
         if(startPos != null) {
            return EpubUtils.createPosition(startPos.mChapterIndex,startPos.mParaIndex,startPos.mAtomIndex);
         }
         return null;
      }

      /**
       * Type 17 returns the stored position. Type 18 looks up the chapter by the anchor uri, using
       * chapter 0 when the lookup is negative, then asks the book for target's position in it.
       * Other types give null.
       */
      private QzFlowPosition resolveFlowPosition() {
         if(this.type==17) {
            return this.position;
         }
         if(this.type==18) {
            long index=book.getChapterIndexByUri(anchor);
            if(index<0) {
               index=0;
            }
            return book.getFlowPosition(index,this.target);
         }
         return null;
      }
   }

   private class CodeBlockCell extends Marker {
   }
}
