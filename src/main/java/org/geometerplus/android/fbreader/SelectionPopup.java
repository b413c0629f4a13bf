/*
 * Builds and drives the popup shown over selected text. It has a bottom row of actions and a top
 * row of colored-line buttons. setViews inflates the layout once per activity and wires each
 * button; most handlers run a shared closing sequence, then invoke a named reader action.
 * setSelectedNote and showTopLayout switch to the top row, show resets to the bottom row, and hide
 * forgets the selected note. positionPopup places the panel relative to the selection.
 */
package org.geometerplus.android.fbreader;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrevio.activity.LInksNoteActivity;

import java.util.HashMap;

import org.geometerplus.android.fbreader.libraryService.LibraryAccess;
import org.geometerplus.fbreader.book.Bookmark;
import org.geometerplus.fbreader.notes.Note;
import org.geometerplus.fbreader.reader.ReaderApp;
import org.geometerplus.fbreader.reader.ReaderView;
import org.geometerplus.fbreader.selection.TextSelection;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.text.view.TextPosition;
import org.geometerplus.zlibrary.ui.android.R;

/**
 * 选中文字时弹出的窗口
 *
 */
public class SelectionPopup extends PopupPanel implements View.OnClickListener{
	
	/**
	 * Maps each line-button id to the string sent with selectionDrawColorLine; it is filled in
	 * setViews.
	 */
	HashMap<Integer, String>buttonColors = new HashMap<Integer, String>();
	/**
	 * The note the selection belongs to, if any; it is set by setSelectedNote and cleared by hide
	 * or clearSelectedNote.
	 */
	public Note selectedNote;
	ReaderApp model;
	/**
	 * Maps panel button ids to action ids and is filled once when the class is loaded.
	 */
	static HashMap<Integer, String> keyMap = new HashMap<Integer, String>();
	static{
		keyMap.put(R.id.selection_panel_copy, "selectionCopyToClipboard");
		keyMap.put(R.id.selection_panel_share, "selectionShare");
		keyMap.put(R.id.selection_panel_translate, "selectionTranslate");
		keyMap.put(R.id.selection_panel_bookmark, "selectionBookmark");
		keyMap.put(R.id.selection_panel_close, "selectionClear");
	}
			
	SelectionPopup(ReaderApp fbreader) {
		super(fbreader);
        this.model = fbreader;
	}

	@Override
	public void setViews(final FBReader fbreader, RelativeLayout rl) {
		// Skips inflation when the popup already belongs to this activity; a different activity
		// gets a fresh inflation into its layout.
		if (popup != null && fbreader == popup.getContext()) {
			return;
		}
		fbreader.getLayoutInflater().inflate(R.layout.selection_panel, rl);
		popup = (SimplePopupWindow) rl.findViewById(R.id.selection_panel);
		ZLResource.resource("selectionPopup");
		TextView btn_select_copy = (TextView)popup.findViewById(R.id.btn_select_copy);
		TextView btn_select_share = (TextView)popup.findViewById(R.id.btn_select_share);
		TextView btn_select_highlight = (TextView)popup.findViewById(R.id.btn_select_highlight);
		TextView btn_select_share_page = (TextView)popup.findViewById(R.id.btn_select_share_page);
		
		buttonColors.put(R.id.btn_heigh_1, "11");
		buttonColors.put(R.id.btn_heigh_3, "13");
		buttonColors.put(R.id.btn_heigh_4, "14");
		buttonColors.put(R.id.btn_heigh_5, "15");
		popup.findViewById(R.id.btn_heigh_1).setOnClickListener(this);
		popup.findViewById(R.id.btn_heigh_3).setOnClickListener(this);
		popup.findViewById(R.id.btn_heigh_4).setOnClickListener(this);
		popup.findViewById(R.id.btn_heigh_5).setOnClickListener(this);
		
		View iv_clear = popup.findViewById(R.id.iv_clear);
		View iv_line_note = popup.findViewById(R.id.iv_line_note);
		popup.findViewById(R.id.top_layout).setVisibility(View.GONE);
		popup.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
		iv_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each handler closes the same way: applyPosition, drop savedPosition, hide the
				// active popup, then run its action if it has one.
				applyPosition();
				savedPosition = null;
				application.hideActivePopup();
				application.runAction("selectionDelete");
			}
		});
		btn_select_copy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyPosition();
				savedPosition = null;
				application.hideActivePopup();
				application.runAction("selectionCopyToClipboard");
			}
		});

		//书写笔记，非分享
		iv_line_note.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReaderView textView = model.getTextView();
				final TextSelection selection = textView.getSelection();
				// With no selection the click is ignored and the popup stays open.
				if (selection == null) {
					return;
				}

				// A selected note opens in the editor through its stored bookmark. If no bookmark
				// matches its id, or no note is selected, the editor starts from the selected
				// text.
				if(selectedNote!=null){
		            Bookmark mark = LibraryAccess.getInstance().getBookmark(selectedNote.getMyId());
					if(mark==null){
			            String selectedText = selection.getText();
						LInksNoteActivity.startNoteWithText(fbreader,selectedText,4);
					}else
						LInksNoteActivity.startNote(fbreader,mark,4);
				}else{
		            String selectedText = selection.getText();
					LInksNoteActivity.startNoteWithText(fbreader,selectedText,4);
				}

				applyPosition();
				savedPosition = null;
				application.hideActivePopup();
			}
		});

		//书写笔记
		btn_select_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ReaderView textView = model.getTextView();
				final TextSelection selection = textView.getSelection();
				if (selection == null) {
					return;
				}
				String selectedText = selection.getText();
				// When the selected note has a stored bookmark, both are moved to the current
				// selection before the editor opens; otherwise the editor gets only the text.
				Bookmark mark = selectedNote != null ? LibraryAccess.getInstance().getBookmark(selectedNote.getMyId()) : null;
				if(mark!=null){
					mark.myOriginalText = selectedText;
                    TextPosition startInfo = textView.getSelectionStartPosition();
					mark.ParagraphIndex = startInfo.getParagraphIndex();
					mark.ElementIndex = startInfo.getElementIndex();
					mark.CharIndex = startInfo.getCharIndex();
                    TextPosition endInfo = textView.getSelectionEndPosition();
					int end_paragraph = endInfo.getParagraphIndex();
					int end_element = endInfo.getElementIndex();
                    // Example: start element 12 and the text "Hi, there!" strip to "Hithere",
                    // length 7, so the note's index becomes 19. Characters outside ASCII letters,
                    // digits and the CJK ideograph range are not counted.
                    String originalText = selectedText.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "");
					selectedNote.setMyIndex(startInfo.getElementIndex() + originalText.length());
					selectedNote.setMyEndParagraphIndex(end_paragraph);
					selectedNote.setMyEndElementIndex(end_element);
					selectedNote.update();
					LInksNoteActivity.startNote(fbreader,mark,4);
				}else
					LInksNoteActivity.startNoteWithText(fbreader,selectedText,4);
				applyPosition();
				savedPosition = null;
				application.hideActivePopup();
			}
		});
		
		//划线
		btn_select_highlight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only swaps to the color row; the popup stays open and no action runs.
				showTopLayout();
			}
		});

		//分享
		btn_select_share_page.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyPosition();
				savedPosition = null;
				application.hideActivePopup();
				application.runAction("selectionShare");
			}
		});
	}

	/**
	 * Requires setViews to have run, since it touches the inflated popup.
	 */
	public void setSelectedNote(Note selectedNote) {
		this.selectedNote = selectedNote;
		popup.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
		popup.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
	}

	public void showTopLayout(){
		popup.findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
		popup.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
	}
	
	public void positionPopup(int selectionStartY,int selectionEndY) {
		if(popup==null&&reader!=null)
			setViews(reader, layout);
		
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		View viewer = (View)popup.getParent();
		int height = viewer.getHeight();
		// This is the space between the selection's bottom and the parent's bottom, compared with
		// the space above the selection to pick a side.
		int selectionHeight = height  - selectionEndY;
		params.bottomMargin = 0;
		params.topMargin = 0;
		int popupHeight = popup.getHeight();
		int topLimit = 50;
		// Example with parent height 1000 and popup height 200: a selection from 300 to 400 fails
		// the centering test (400 is not past 800) and has 600 below versus 300 above, so top is
		// 420. A selection from 700 to 800 has only 200 below, so top is 700-200-50 = 450.
		int top;
		//选中文字从屏幕上方一直延伸到下方时，popup居中
		if(selectionStartY<=popupHeight+100  //选中文字起点靠近屏幕顶部
				&&selectionEndY>height-popup.getHeight()){ //选中文字终点在下方
			top =  (height-popup.getHeight())/2;
		}else if(selectionHeight>selectionStartY) //popup放在选中文字下方
			top = selectionEndY + 20;
		else //popup放在选中文字上方
			top = selectionStartY - popupHeight - 50;
			
		// A negative top snaps to 50, and a top that would push the popup past the bottom snaps to
		// height minus popup height.
		if(top<0 ) top = topLimit;
		else if(top>height-popup.getHeight())
			top = height-popup.getHeight();
		
		params.topMargin = top;
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		popup.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View v) {
		// The string mapped to the clicked line button is sent as the parameter of
		// selectionDrawColorLine.
		final String id = buttonColors.get(v.getId());
		application.runAction("selectionDrawColorLine", id);
	}

	@Override
	protected void show() {
		super.show();
		popup.findViewById(R.id.top_layout).setVisibility(View.GONE);
		popup.findViewById(R.id.bottom_layout).setVisibility(View.VISIBLE);
	}

	public void clearSelectedNote(){
		selectedNote = null;
	}

	@Override
	protected void hide() {
		super.hide();
		selectedNote = null;
	}

	@Override
	public String getId() {
		return "SelectionPopup";
	}

	@Override
	protected void update() {
	}
}
