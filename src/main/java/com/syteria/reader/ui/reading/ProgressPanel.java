/*
 * Hosts the page-seek controls inside a reading page and turns each control event into navigation
 * on the shared ReadingFeature component. Every handler in the listener checks controller flag 2.
 * When the flag is set, the request goes straight to the reading host's page-index calls.
 * Otherwise the handler logs an analytics event, calls updateFlags(1, 0) and moves by book
 * positions or ranges on the controller. The seek view class is picked by the document's writing
 * direction. onStart and onStop register and unregister that view for controller events and host
 * progress callbacks, so it gets updates only while started.
 */
package com.syteria.reader.ui.reading;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.reader.EventTracker;
import com.syteria.reader.domain.book.PageDirection;
import com.syteria.reader.domain.book.TocNavigator;
import com.syteria.reader.domain.book.TocNode;
import com.syteria.reader.domain.book.BookRange;

class ProgressPanel extends PageNode
{
	/**
	 * Looked up once, when the field is initialised, and shared by every listener method and by
	 * the lifecycle methods.
	 */
	private final ReadingFeature controller = getContext2().getComponent(ReadingFeature.class);
	/**
	 * Serves both as this page's content view and as the listener registered with the controller
	 * and the reading host.
	 */
	private final SeekPageView pageController;

	public ProgressPanel(ComponentHost host)
	{
		super(host);

		// The listener is built first because both seek view constructors take it as an argument.
		SeekPageView.PageSeekListener listener = new SeekPageView.PageSeekListener()
		{

			@Override
			public void onPrevPage()
			{
				// With flag 2 set, the host turns the page by index; otherwise the tap is logged,
				// updateFlags(1, 0) runs, and then the controller pages backward.
				if (controller.hasFlag(2))
				{
					controller.getReadingHost().gotoPrevPage();
				}
				else
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "PrevPage");
					controller.updateFlags(1, 0);
					controller.pageBackward();
				}
			}

			@Override
			public void onNextPage()
			{
				if (controller.hasFlag(2))
				{
					controller.getReadingHost().gotoNextPage();
				}
				else
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "NextPage");
					controller.updateFlags(1, 0);
					controller.pageForward();
				}
			}

			@Override
			public void onPrevChapter()
			{
				// An empty current position leaves nothing to measure chapters against, so the
				// chapter buttons do nothing.
				if (controller.getCurrentPosition().isEmpty())
				{
					return;
				}

				TocNavigator tocNav = controller.getDocument().getToc();
				if (controller.hasFlag(2))
				{
					// Starts at the entry just before the TOC entry found for the host's current
					// anchor.
					TocNode currentNode = tocNav.findPrev(tocNav.findByType(controller.getReadingHost().getCurrentAnchor()));
					int start = -1;
					// Walks back until an entry's measured page is strictly before the current
					// page. For example, on page 40, an entry starting at page 40 (the current
					// chapter's start) is skipped, and an entry at page 25 stops the loop, so 25
					// becomes the target.
					while (currentNode != null)
					{
						start = (int) controller.getDocument().measureLocation(currentNode.getPosition());
						// measureLocation is expected to give a non-negative page for entries
						// reached on this path; the assert only runs when assertions are enabled.
						assert (start >= 0);
						if (start < controller.getReadingHost().getCurrentPageIndex())
						{
							break;
						}
						currentNode = tocNav.findPrev(currentNode);
					}
					// The walk runs out of entries only when no TOC entry starts before the current page.
					if (currentNode == null)
					{
						controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_first_chapter));
					}
					else
					{
						controller.getReadingHost().gotoPage(start);
					}
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "PrevChapter");
					controller.updateFlags(1, 0);
					// Controller path: starts before the entry at the start of the visible range,
					// and skips entries whose position lies inside that range, so a chapter that
					// begins on the current screen is not chosen.
					TocNode currentNode = tocNav.findPrev(tocNav.findByType(controller.getCurrentPosition().getStart()));
					while (currentNode != null && controller.getCurrentPosition().contains(currentNode.getPosition()))
					{
						currentNode = tocNav.findPrev(currentNode);
					}
					if (currentNode == null)
					{
						controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_first_chapter));
					}
					else
					{
						// The found entry's position becomes the controller's new target.
						controller.setInitialTarget(currentNode.getPosition());
					}
				}
			}

			@Override
			public void onNextChapter()
			{
				if (controller.getCurrentPosition().isEmpty())
				{
					return;
				}

				TocNavigator tocNav = controller.getDocument().getToc();
				if (controller.hasFlag(2))
				{
					// Unlike the backward case, only the single entry after the current anchor's
					// entry is tried.
					TocNode currentNode = tocNav.findNext(tocNav.findByType(controller.getReadingHost().getCurrentAnchor()));
					if (currentNode == null)
					{
						controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_last_chapter));
					}
					else
					{
						int start = (int) controller.getDocument().measureLocation(currentNode.getPosition());
						// A negative measured page is treated like having no next chapter and
						// shows the same message.
						if (start < 0)
						{
							controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_last_chapter));
						}
						else
						{
							controller.getReadingHost().gotoPage(start);
						}
					}
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "NextChapter");
					controller.updateFlags(1, 0);
					// Searches from the end of the visible range, then skips entries that still
					// fall inside it.
					TocNode currentNode = tocNav.findNext(tocNav.findByType(controller.getCurrentPosition().getEnd()));
					while (currentNode != null && controller.getCurrentPosition().contains(currentNode.getPosition()))
					{
						currentNode = tocNav.findNext(currentNode);
					}
					if (currentNode == null)
					{
						controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_last_chapter));
					}
					else
					{
						controller.setInitialTarget(currentNode.getPosition());
					}
				}
			}

			@Override
			public void onSeek(long page)
			{
				if (controller.hasFlag(2))
				{
					// The rollback point is marked before the jump so the rollback button can
					// return to the page shown before seeking.
					controller.getReadingHost().markRollbackPoint();
					controller.getReadingHost().gotoPage((int)page);
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "SeekBar");
					controller.updateFlags(1, 0);
					// The current position is remembered before the jump, which gives the
					// controller something to return to.
					controller.rememberReturnPosition();
					// The value is the seek bar's progress, passed as is to the controller.
					controller.jumpToOffset(page);
				}
			}

			@Override
			public void onPrevPageHold()
			{
				if (controller.hasFlag(2))
				{
					controller.getReadingHost().flipBackward(false);
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "PrevPage");
					controller.updateFlags(1, 0);
					// The view repeats this every 100 ms while the button is held, each time
					// targeting the range before the current one.
					BookRange range = controller.getDocument().previousRange(controller.getCurrentPosition());
					controller.setInitialTarget(range);
				}
			}

			@Override
			public void onNextPageHold()
			{
				if (controller.hasFlag(2))
				{
					controller.getReadingHost().flipForward(false);
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "NextPage");
					controller.updateFlags(1, 0);
					BookRange range = controller.getDocument().nextRange(controller.getCurrentPosition());
					controller.setInitialTarget(range);
				}
			}

			@Override
			public void onRollback()
			{
				if (controller.hasFlag(2))
				{
					controller.getReadingHost().rollBack();
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "Rollback");
					controller.updateFlags(1, 0);
					// On the controller path, onRollback calls goForward and onRollbackHold calls
					// goBack; the seek view chooses between the two with isSeekForward.
					controller.goForward();
				}
			}

			@Override
			public void onRollbackHold()
			{
				if (controller.hasFlag(2))
				{
					controller.getReadingHost().rollForward();
				}
				else 
				{
					EventTracker.getInstance().logEventWithValue("V2_READING_PROGRESSPANEL", "Rollback");
					controller.updateFlags(1, 0);
					controller.goBack();
				}
			}
		};

		// Right-to-left books get a PageSeekBarView, which the field's type requires to be a
		// SeekPageView.
		if ( controller.getDocument().getWritingDirection() == PageDirection.RIGHT_TO_LEFT )
		{
			pageController = new PageSeekBarView(getContext2(), listener);
		}
		else
		{
			pageController = new SeekPageView(getContext2(), listener);
		}
		
		setContentView(pageController);
	}

	public void getActiveChild()
	{
		// Runs the same refresh and registration as onStart, with userVisible set to true.
		onStart(true);
	}
	
	@Override
	protected void onStart(boolean userVisible)
	{
		// The bar is refreshed before registering, so it shows the current state before any event
		// arrives.
		pageController.updateSeekBar();
		controller.addEventListener(pageController);
		controller.getReadingHost().addProgressListener(pageController);
	}


	@Override
	protected void onStop()
	{
		// Removes both registrations added in onStart, so the view stops receiving controller and
		// host updates.
		controller.removeEventListener(pageController);
		controller.getReadingHost().removeProgressListener(pageController);
	}
}
