/*
 * A clickable FrameLayout that shows a subclass-built content view and opens a drop-down list in a
 * popup anchored to itself. Clicking opens the popup. Picking an item, or selecting one with
 * dismissal, closes the popup after the list's animation and then reports the index to the
 * SelectionListener. The popup is built lazily once and wraps the drop-down list, and a
 * DismissListener is told of every close.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.qanzone.readercore.R;
import com.syteria.util.CommonUtils;

abstract public class SpinnerView extends FrameLayout {
	private DropDownPopup popupWindow;
	private DropDownListView dropDownView;
	private DismissListener dismissListener = null;
	private SelectionListener selectionListener = null;

	public SpinnerView(Context context) {
		this(context, null);
	}

	public SpinnerView(Context context, AttributeSet attributeset) {
		super(context, attributeset);
		// The drop-down list is built here, before any click can open the popup that wraps it.
		dropDownView = createDropDownView();
		dropDownView.setOnItemClickListener(new DropDownListView.OnDropItemClickListener() {
			public void onItemClick(View view, String txt, int position) {
				// An item click closes the popup; the selection callback then gets the clicked
				// position.
				dismissPopup(txt, position, null);
			}
		});

		setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showPopup();
			}
		});
		// createContentView is called during construction, before a subclass's own fields are set.
		addView(createContentView(context), new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
	}

	/**
	 * 设置选中的选项
	 * @param index 将要选中的选项
	 */
    public void setActivedDropItem(int index) {
    	selectItem(index, true);
    }

    
    /**
     * Marks the item active in the list. With isDismiss the popup is also closed, and the listener
     * hears of the choice only if the popup was showing.
     */
    public void selectItem(int index, boolean isDismiss) {
        dropDownView.setActivedDropItem(index);
        if (isDismiss) {
        	String item = dropDownView.getActivedDropItemText();
        	dismissPopup(item, index, null);
        }
    }
    
    /**
     * 获取下拉列表数目
     */
    public int getDropItemCount(){
    	return dropDownView.getDropItemCount();
    }

    /**
     * 设置选中选项的监听类。
     * <p>
     * 当选中某Item后回调此接口的实现类。
     */
	public void setActivedItemChangedListener(SelectionListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * 设置Dismiss监听类。
	 */
	public void setDropDownViewDissmissListener(DismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * 隐藏下拉窗口，并且在隐藏操作完成后运行一个runnable
	 * @param code 当前选中的Item, null表示没有变更当前选中的Item
	 */
    protected void dismissPopup(final String code, final int position, final Runnable runnable) {
        DropDownPopup popupWindow = getPopupWindow();
        
        // When the popup is already closed, nothing runs: neither the runnable nor the selection
        // listener.
        if (popupWindow.isShowing()) {
        	// The runnable runs first and then the listener, both after the popup has been
        	// dismissed.
        	popupWindow.dismissThen(new Runnable() {
        		@Override
        		public void run() {
		            if (runnable != null) {
		                runnable.run();
		            }
		            if (selectionListener != null) {
		            	selectionListener.onItemSelected(position);
		            }
        		}
        	});
        }
    }
    
    /**
     * 显示下拉窗口
     */
    protected void showPopup() {
        PopupWindow popupWindow = getPopupWindow();
        // A second click while the popup is open does nothing.
        if (popupWindow.isShowing()) {
            return;
        }
        
        // Subclasses shift the popup with getShowOffset; the default is (0, 0).
        Point offset = getShowOffset();
        popupWindow.showAsDropDown(this, offset.x, offset.y);
        dropDownView.showAt(new Rect[] { CommonUtils.getViewScreenRect(this) }, true, 200);
    }
    
    /**
     * 复写此函数，以便生成一个其他视图
     */
    abstract public View createContentView(Context context);
    
    /**
     * 复写此函数，以便生成自定义的Spinner下拉窗口.
     */
	protected DropDownListView createDropDownView() {
	    DropDownListView dropDownView = new DropDownListView(getContext());
	    dropDownView.setContentPadding(0, 2, 0, 0);
	    dropDownView.setUpArrow(R.drawable.general__spinner_view__arrow);
	    return dropDownView;
    }
	
	/**
	 * 复写此函数，以便自定义下拉列表显示的偏移位置
	 */
	protected Point getShowOffset(){
		// default
		return new Point(0, 0);
    }

    /**
     * Created on first use and kept. Its dismiss listener reads dismissListener at each close, so
     * a listener set later still applies.
     */
    private DropDownPopup getPopupWindow() {
        if (popupWindow == null) {
            popupWindow = new DropDownPopup(getPopWindowContentView(),
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
		        	if(dismissListener != null){
		        		dismissListener.onDismiss2();
		        	}
				}});
        }
        
        return popupWindow;
    }
    
    private View getPopWindowContentView() {
    	// When the list has layout params, it is placed in a new FrameLayout so those params
    	// apply; without them, the list itself is the popup content.
    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dropDownView.getLayoutParams();
    	if (layoutParams == null){
    		return dropDownView;
    	}
    	FrameLayout frameLayout = new FrameLayout(SpinnerView.this.getContext());
    	frameLayout.addView(dropDownView, layoutParams);
    	return frameLayout;
    }

    public interface SelectionListener {
        public void onItemSelected(int index);
    }

    public interface DismissListener {
        public void onDismiss2();
    }
    
    /**
     * A PopupWindow whose dismiss waits for the drop-down list's animation to finish and can run
     * one action after it closes. The dismissing flag blocks re-entry until the close completes.
     */
    private class DropDownPopup extends PopupWindow {
		private boolean dismissing = false;
		private Runnable pendingAction;

		public DropDownPopup(View contentView, int width, int height) {
			super(contentView, width, height);
			// Focusable, with outside touches allowed, a background drawable set and no window
			// animation.
			setFocusable(true);
			setAnimationStyle(0);
            setOutsideTouchable(true);
			setBackgroundDrawable(new BitmapDrawable());
		}
		
        public void dismiss() {
			// A dismiss during a pending close is ignored.
			if (dismissing) {
				return;
			}
			
			dismissing = true;
			dropDownView.runAfterAnimation(new Runnable() {
				public void run() {
					performDismiss();
				}
			});
		}
        
        public void dismissThen(Runnable runnable) {
        	// While a close is pending, the new runnable is dropped and the earlier pending action
        	// stays.
        	if (dismissing) {
        		return;
        	}
        	
        	pendingAction = runnable;
        	dismiss();
        }
        
        private void performDismiss() {
		    // super.dismiss closes the window before the pending action runs; the action is then
		    // cleared so it runs once.
		    super.dismiss();
		    if (pendingAction != null) {
		        pendingAction.run();
		        pendingAction = null;
		    }
		    // Cleared last, so a dismissThen called from inside the pending action is still
		    // ignored.
		    dismissing = false;
        }
    }
}
