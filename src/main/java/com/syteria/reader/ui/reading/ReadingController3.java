/*
 * Drives the EPUB reading page and its paragraph-audio playback. Page changes post an idle task
 * that starts or resumes narration for the new page. The player listener registered in onLoaded
 * redraws the visible page views and, when the playing item changes and the page view with the
 * highest layout version holds audio, flips forward and marks autoplay pending so the next page
 * change continues with the following item. The AudioPlaybackCallback from dispatchPause routes
 * audio and video requests to the EpubReadingPanel made in getOptionsController and chooses what
 * to load or resume per play trigger.
 */
package com.syteria.reader.ui.reading;

import android.graphics.Rect;
import android.media.AudioManager;
import android.view.View;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.kernel.QzVideoInfo;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.audio.ParaAudioPlayer;
import com.syteria.reader.domain.audio.PlayTrigger;
import com.syteria.reader.domain.audio.SimpleAudioPlayer;
import com.syteria.reader.domain.book.BookRange;
import com.syteria.reader.domain.book.Document;
import com.syteria.reader.domain.book.StyleConfig;
import com.syteria.reader.domain.book.BookSettings;
import com.syteria.reader.domain.book.Tile;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.epub.BookPosition;
import com.syteria.reader.domain.epub.PagedBook;
import com.syteria.reader.domain.epub.PositionCallback;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.ui.reading.multicallout.QzMultiCalloutViewBrowser;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

import java.util.ArrayList;
import java.util.List;

public class ReadingController3 extends ReadingPage implements PositionCallback {

	public ReadingController3(ComponentHost host, Book book, Tile tile) {
		super(host, book, tile);
	}
	
	@Override
	protected void deactivate() {
	    super.deactivate();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

    /**
     * Posts at most one follow-up task at a time: pendingAudioTask stays non-null from posting
     * until the task runs. The first branch continues narration already active on a page with
     * audio; the second picks up an autoplay flagged by onItemIdChanged once the player has
     * stopped.
     */
    @Override
    protected void onPageChanged(Page2 prev, Page2 current) {
        super.onPageChanged(prev, current);
        
        if (pendingAudioTask == null && ParaAudioPlayer.getInstance().isActive() && isAudioPageActive()) {
            applyFlipMode();
            
            Runnable afterPageChanged = new Runnable() {

                @Override
                public void run() {
                    
                    // A task that is no longer the stored one does nothing, so clearing or
                    // replacing pendingAudioTask cancels it before it runs.
                    if (this != pendingAudioTask) {
                        /* task canceled */
                        return;
                    }
                    
                    final int pageCount = (int) control.getDocument().getPageCount();
                    pendingAudioTask = null;
                    // A page count of -1 or 0 pauses narration instead of starting it; the check
                    // runs on idle, after the new page is in place.
                    if (pageCount == -1 || pageCount == 0) {
                        control.pauseAudio();
                        refreshReadingSettings();
                        return;
                    }
                    
                    if (ParaAudioPlayer.getInstance().isActive()) {
                        // Index -1 with PAGECHANGE makes playParaAudio start from the first audio
                        // item on the new page.
                        control.playParaAudio(-1, PlayTrigger.PAGECHANGE);
                    }
                    refreshReadingSettings();
                }
                
            };
            pendingAudioTask = afterPageChanged;
            control.postIdle(afterPageChanged);
        }else if (pendingAudioTask == null && autoPlayPending && !ParaAudioPlayer.getInstance().isActive()&&isAudioPageActive()) {
            applyFlipMode();
            Runnable afterPageChanged = new Runnable() {

                @Override
                public void run() {
                    
                    if (this != pendingAudioTask) {
                        /* task canceled */
                        return;
                    }
                    
                    pendingAudioTask = null;
                    autoPlayPending = false;
                	// Continues with the item after the one reported to onItemIdChanged:
                	// lastAudioPage 6 requests 7, which playParaAudio keeps when the page's first
                	// item id is 7 or 8 and otherwise replaces with that first id.
                	control.playParaAudio(lastAudioPage + 1, PlayTrigger.AUTOPAGECHANGE);
                    
                    refreshReadingSettings();
                }
                
            };
            pendingAudioTask = afterPageChanged;
            control.postIdle(afterPageChanged);
        }
    }


    /** Whether the current page has paragraph audio. */
    private boolean isAudioPageActive() {
        Page2 page = control.getCurrentPage();
        return page != null && ((DocPageView) page.getView()).hasParaAudios();
    }

    /**
     * pageRenderer is set by getOptionsController and used by the AudioPlaybackCallback methods
     * that forward to it, so that method must run before those calls; autoPlayPending and
     * lastAudioPage carry state from onItemIdChanged to the next onPageChanged.
     */
    private ReadingController pageRenderer;
    private Runnable pendingAudioTask = null;
    private AudioManager audioManager = null;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;
    private ParaAudioPlayer.ParaAudioListener audioListener = null;
    
    private boolean autoPlayPending = false;
    private int lastAudioPage = -1;
    
    /**
     * Builds a fresh panel on each call and replaces the stored one.
     */
    @Override
    protected ReadingController getOptionsController() {
        pageRenderer = new EpubReadingPanel(getContext2(), getControl(), readingView);
        return pageRenderer;
    }

    @Override
    protected ReadingView createView() {
        return new EpubView(getContext2(), this);
    }

    /**
     * Returns a new callback on each call; every instance shares this page's pageRenderer and
     * readingView.
     */
    @Override
    protected ReadingControl dispatchPause() {
        return new AudioPlaybackCallback();
    }

    @Override
    protected void configureLoading(StyleConfig status) {
        super.configureLoading(status);
        // epubStatus is the same object as status, so a status text set here is what showPagesLeft
        // and pagesLeftFormat copy below.
        com.syteria.reader.domain.epub.BookSettings epubStatus = (com.syteria.reader.domain.epub.BookSettings) status;
        // When the setting is enabled, the pages-left string replaces the status text and is
        // forced visible.
        if (getControl().isSettingEnabled()) {
            epubStatus.statusText = getResources2().getString(R.string.reading__shared__pages_left);
            epubStatus.showStatusText = true;
        }
        // The EPUB pages draw from their own fields: the theme's page behind the text (also
        // while a page is pending, with the loading text), the header and footer in the status
        // size and colour, night mode's text and image dimming.
        epubStatus.backgroundDrawable = status.pageBackground;
        epubStatus.background = status.pageBackground;
        epubStatus.label = status.loadingText;
        epubStatus.top = status.statusColor;
        epubStatus.infoTextSize = status.statusTextSize;
        epubStatus.optimizeForNight = getControl().isNightMode();
        epubStatus.nightAlpha = status.imageAlpha;
        epubStatus.showPagesLeft = status.showStatusText;
        if (status.statusText != null) {
            epubStatus.pagesLeftFormat = status.statusText;
        }
    }

    @Override
    protected void configureLayout(BookSettings options) {
        super.configureLayout(options);
    }

    @Override
    protected BookRange findPosition(TocNode node) {
        return document.locateTarget(node.getPosition());
    }

    @Override
    protected int dispatchResume() {
        // The settings' background colour once the book is loaded; 0 (transparent) before.
        if (loaded) {
            return getControl().getSettings().getBackgroundColor();
        }
        return 0;
    }

    /**
     * Builds a fresh settings object and fills it through configureLayout, so changes there change
     * this result too.
     */
    @Override
    protected BookSettings dispatchDestroy() {
        BookSettings options = new BookSettings();
        configureLayout(options);
        return options;
    }

    /**
     * Builds a fresh EPUB settings object and fills it through configureLoading, so changes there
     * change this result too.
     */
    @Override
    protected StyleConfig dispatchMenu() {
        StyleConfig status = new com.syteria.reader.domain.epub.BookSettings();
        configureLoading(status);
        return status;
    }

    @Override
    protected float getPageProgress(BookRange range) {
        // Java assertions are off unless enabled, so an invalid or unbounded range is not rejected
        // here at run time.
        assert range.isValid() && range.isBounded();
        PagedBook pagedBook = (PagedBook) this.document;
        BookPosition position = (BookPosition) range.getStart();
        float numerator;
        float denominator;
        float percent;
        // A negative page count means progress by content size: chapter 2 at offset 100, chapters
        // 0 and 1 of sizes 500 and 300 and a total of 2000 give (100 + 800) / 2000 = 45%, and a
        // zero total counts as 100%. Otherwise it is page-based: a measureRange result of 4 in a
        // 10-page book gives (4 + 1) / 10 = 50%. Either result is clamped to 0–100.
        if (pagedBook.getPageCount() < 0) {
            if (pagedBook.getTotalSize() == 0L) {
                percent = 100.0F;
            } else {
                long chapterIndex = position.getChapter();
                long offset = position.getOffset();
                // add the lengths of all chapters before the current one
                for (int i = 0; i < chapterIndex; i++) {
                    offset += pagedBook.getChapterSize(i);
                }
                numerator = offset;
                denominator = pagedBook.getTotalSize();
                percent = numerator / denominator * 100.0F;
            }
        } else {
            numerator = pagedBook.measureRange(range) + 1L;
            denominator = pagedBook.getPageCount();
            percent = numerator / denominator * 100.0F;
        }
        return Math.max(0.0F, Math.min(percent, 100.0F));
    }

    /**
     * Does nothing until a position is known. With flag 2 set it reopens at the range of the
     * navigator's current page index, otherwise at currentPosition with no page index (-1); the
     * track's orientation is recorded only when the host is not enabled.
     */
    @Override
    protected void dispatchUp() {
        if (currentPosition != null) {
            if (control.hasFlag(2)) {
                int index = navigator.getCurrentPageIndex();
                jumpToPosition(document.rangeTo(index), index, control.getReadingTrack());
            } else {
                jumpToPosition(currentPosition, -1, control.getReadingTrack());
            }
            if (!ReaderEnvironment.getInstance().isHostEnabled()) {
                control.getReadingTrack().setOrientation(control.isWideLayout() ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT);
            }
        }
    }

    /**
     * Requests ActivityInfo orientation 2 (follow the user's setting) on tablets and 1 (portrait)
     * on other devices.
     */
    @Override
    protected void dispatchBackPressed() {
        if (ReaderEnvironment.getInstance().isTabletDevice()) {
            getActivity().setRequestedOrientation(2);
        } else {
            getActivity().setRequestedOrientation(1);
        }
    }

    @Override
    public void onLoaded(Document doc) {
        super.onLoaded(doc);
        // The listener is created once per page and registered again on each open;
        // onClosed removes it.
        if (audioListener == null) {
            audioListener = new ParaAudioPlayer.ParaAudioListener() {

                // State changes go to every visible page view, while item changes reach only views
                // that have paragraph audio; each method casts the visible views to DocPageView.
                @Override
                public void onStateChanged(ParaAudioPlayer.ParaPlaybackState state) {
                    View[] pageViews = readingView.getShowingPagesView().getPageViews();
                    for (int i = 0; i < pageViews.length; i++) {
                        ((DocPageView) pageViews[i]).onParaAudioStateChanged(state);
                    }
                }

                @Override
                public void onItemChanged(ParaAudioItem item) {
                    View[] pageViews = readingView.getShowingPagesView().getPageViews();
                    for (int i = 0; i < pageViews.length; i++) {
                        DocPageView view = (DocPageView) pageViews[i];
                        if (view.hasParaAudios()) {
                            view.onParaAudioUpdated(item);
                        }
                    }
                }

                @Override
                public void onItemIdChanged(int page) {
                    View[] pageViews = readingView.getShowingPagesView().getPageViews();
                    // Two or fewer visible page views end the handling here, so no automatic flip
                    // happens.
                    if (pageViews.length <= 2) {
                        return;
                    }
                    // pick the page view with the highest page index
                    DocPageView lastView = null;
                    // getLayoutVersion orders the views; the largest value wins, and a tie keeps
                    // the earlier view.
                    long lastIndex = -1L;
                    for (int i = 0; i < pageViews.length; i++) {
                        DocPageView view = (DocPageView) pageViews[i];
                        long pageIndex = view.getPageDrawable().getLayoutVersion();
                        if (pageIndex > lastIndex) {
                            lastView = view;
                            lastIndex = pageIndex;
                        }
                    }
                    if (lastView == null) {
                        return;
                    }
                    // Flipping forward triggers onPageChanged, whose second branch consumes
                    // autoPlayPending and lastAudioPage once the player is no longer active.
                    if (lastView.hasParaAudios()) {
                        control.pageForward();
                        autoPlayPending = true;
                        lastAudioPage = page;
                    }
                }
            };
        }
        ParaAudioPlayer.getInstance().addListener(audioListener);
    }

    /**
     * After detaching the listener, releases both the paragraph player and the simple player;
     * onLoaded registers the listener again on the next open.
     */
    @Override
    public void onClosed(Document doc) {
        super.onClosed(doc);
        if (audioListener != null) {
            ParaAudioPlayer.getInstance().removeListener(audioListener);
        }
        ParaAudioPlayer.getInstance().release();
        SimpleAudioPlayer.getInstance(getContext2()).release();
    }

    @Override
    protected void onReadingStartSerial() {
    }

    public void seekToPosition(PagedBook document, long chapterIndex, long position) {
    }

    public void seekToChapter(PagedBook document, long chapterIndex) {
    }    
    
    /**
     * Forwards most requests to pageRenderer and handles paragraph-audio playback itself; auto
     * flipping is always refused.
     */
    private class AudioPlaybackCallback extends ReadingControl {

		@Override
		public void refreshPages() {
			readingView.repaint();
		}

		@Override
		public void playAudio(QzAudioInfo info, int retry) {
			pageRenderer.playAudio(info, retry);
		}

		@Override
		public void prepareAudio(QzAudioInfo info) {
			pageRenderer.prepareAudio(info);
		}

		@Override
		public void showCallout(
				QzMultiCalloutViewBrowser.AudioListener listener) {
			pageRenderer.showCallout(listener);
		}

		@Override
		public void hideCallout(
				QzMultiCalloutViewBrowser.AudioListener listener) {
			pageRenderer.hideCallout(listener);
		}

		@Override
		public void onVideoSelected(QzVideoInfo video, Rect rect, int center) {
			pageRenderer.onVideoSelected(video, rect, center);
		}

		@Override
		public void activate() {
			pageRenderer.activate();
		}

		@Override
		public void hideCallout(ParaAudioItem item) {
			pageRenderer.playParaAudio(item);
		}
		
		@Override
		public boolean canAutoFlip() {
		    return false;
		}

		/**
		 * Gathers the audio items of each sentence index on the current page drawable, stamping
		 * each with that index and its bounds, then picks the item id to play from the trigger and
		 * either resumes the player or loads this page's items and plays that id.
		 */
		@Override
		public void playParaAudio(int pageIndex,PlayTrigger palyTrigger) {
			int framePageCount=control.getPageDrawable().getSentenceCount();
			List<ParaAudioItem> pAudios = new ArrayList<>();
			boolean findmark=false;
			for (int i = 0; i < framePageCount; i++) {
				List<ParaAudioItem> paras=control.getPageDrawable().getParaAudioAt(i).items;
					if(paras!=null){
						for (int j=0;j<paras.size();j++) {
							ParaAudioItem paraitem=paras.get(j);
							paraitem.pageIndex=i;
							paraitem.bounds=control.getPageDrawable().getRectForIndex(i,j);
							
						}
						pAudios.addAll(paras);
					}				
			}

			// PAGECHANGE and MENUPLAYBTN start from the first item's id, and GESTURE uses the
			// requested value as the id. AUTOPAGECHANGE keeps the request only if it equals the
			// first id or one below it: with a first id of 7, a request of 6 stays 6 while 3
			// becomes 7. Any other trigger returns without playing.
			int currplay=pageIndex;
			if (palyTrigger == PlayTrigger.PAGECHANGE) {
				currplay=pAudios.get(0).getId();
			} else if (palyTrigger == PlayTrigger.MENUPLAYBTN) {
				currplay= pAudios.get(0).getId();
			}else if (palyTrigger == PlayTrigger.GESTURE) {
				// a gesture keeps the requested item
			}
			else if (palyTrigger == PlayTrigger.AUTOPAGECHANGE) {
				if(pageIndex==pAudios.get(0).getId()||pageIndex==pAudios.get(0).getId()-1){
				}else{
					currplay=pAudios.get(0).getId();
				}
							
			}else {
				currplay=-1;
			}
			if(currplay==-1)
			return;
				
				// With nothing held by the player, this page's items are loaded and the chosen id
				// played.
				ParaAudioItem playinfo = ParaAudioPlayer.getInstance().getPlayingItem();
				if (playinfo!=null) {
					// The menu button resumes when the held item matches one on this page by text,
					// start time and end time, and otherwise reloads the list and plays the chosen
					// id.
					if(palyTrigger == PlayTrigger.MENUPLAYBTN){
						for (int f = 0; f < pAudios.size(); f++) {
							if(pAudios.get(f).getText().equals(playinfo.getText())&&pAudios.get(f).getStartTime()==playinfo.getStartTime()&& pAudios.get(f).getEndTime()==playinfo.getEndTime()){
								findmark=true;
								break;
							}
						}
						if(findmark){
							
							ParaAudioPlayer.getInstance().resume();
						}else{
								ParaAudioPlayer.getInstance().load(pAudios, getBook().getBookId(), getContext2());
							
								ParaAudioPlayer.getInstance().playItemById(pAudios, currplay);
						}
						
					}else if (palyTrigger == PlayTrigger.PAGECHANGE || palyTrigger == PlayTrigger.GESTURE) {
						// For page changes and gestures, the same id resumes (a page change
						// reloads the list first) and a different id loads and plays; an
						// AUTOPAGECHANGE while an item is held matches neither branch and leaves
						// the player as it is.
						if (playinfo.getId() == currplay){
							if (palyTrigger == PlayTrigger.PAGECHANGE)
								ParaAudioPlayer.getInstance().load(pAudios, getBook().getBookId(), getContext2());
							ParaAudioPlayer.getInstance().resume();
						}
						else{
							ParaAudioPlayer.getInstance().load(pAudios, getBook().getBookId(), getContext2());
							ParaAudioPlayer.getInstance().playItemById(pAudios, currplay);
						}
					}
				} else {
					ParaAudioPlayer.getInstance().load(pAudios, getBook().getBookId(), getContext2());
					ParaAudioPlayer.getInstance().playItemById(pAudios, currplay);
				}
		}

		@Override
		public void pauseAudio() {
			ParaAudioPlayer.getInstance().pause();
		}

    }
}
