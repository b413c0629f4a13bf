/*
 * Shows a popup list of the notes attached to a text position in the current book, placed near the
 * tapped text. showNotes builds the popup from the layout given by setViews if needed. It then
 * loads the notes for that position from the note repository and binds them through
 * NoteListAdapter. Finally it sets a top margin that puts the list below or above the tap point,
 * or centres it if neither fits. Tapping a row opens the note editor for that note.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrevio.activity.LInksNoteEditActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.geometerplus.android.fbreader.libraryService.NoteRepository;
import org.geometerplus.fbreader.book.Note;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.resources.ZLResource;
import org.geometerplus.zlibrary.ui.android.R;

public class NoteListPopup extends PopupWindowAction
									implements View.OnClickListener {
	private ListView noteListView;
	
	FBReaderApp application;
	
	HashMap<Integer,String> noteTexts = new HashMap<Integer, String>();
	
	NoteListPopup(FBReaderApp fbreader) {
		super(fbreader);
		application = fbreader;
	}

	/*
	 * 创建弹窗
	 */
	@Override
	public void createPopup(FBReader fbReader,
			RelativeLayout layout) {
		if ((popup != null)
				&& (fbReader == popup.getContext())) {
			return;
		}
		fbReader.getLayoutInflater().inflate(
				R.layout.note_list, layout);
		popup = (SimplePopupWindow) layout
				.findViewById(R.id.NoteList);
		
		// The list view is looked up in the whole layout, not only inside the popup.
		noteListView = (ListView) layout.findViewById(R.id.note_list_view);
		
		final ZLResource ResText = ZLResource
				.resource("noteListPopup");
	}

	@Override
	protected void show() {
		super.show();
	}
	@Override
	protected void hide() {
		super.hide();
	}
	/*
	 * 显示弹窗
	 * 参数0: 文字的x坐标
	 * 参数1: 文字的y坐标
	 * 参数2: 文字的position
	 */
	public void showNotes(Object ...params){
		if((popup == null) && (reader != null)){
			createPopup(reader, layout);
		}
		//获得笔记文字
		ArrayList<Note> notes = null;
		// params[2] is parsed from its string form, so both an Integer and a numeric String work.
		// A null result from the repository returns before the popup is touched.
		if(params != null){
			 notes = loadNotes(Integer.valueOf(params[2].toString()));
			//params[2] textPosition
			if(notes == null)
				return;
		}
		//显示ListVIew
		NoteListAdapter array = new NoteListAdapter(reader, R.layout.note_list_item, notes);
		
		noteListView.setAdapter(array);
		
		//显示弹窗
		RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		int x = Integer.valueOf(params[0].toString());
		int y = Integer.valueOf(params[1].toString());
		// The parent's height is the vertical space available, and all margins are measured from
		// the parent's top.
		int buttomHeight = ((View)popup.getParent()).getHeight();
		int canInH = buttomHeight - (y + 50);
		int ySet = 50;
		int popH = popup.getHeight();
		// Example: with a parent 1000 high, a popup 300 high and a tap at y 200, y is not above
		// 400 but 250 <= 700. Since canInH 750 > 200, the list goes at 270, below the tap.
		if (y > popH + 100 || y + 50 <= buttomHeight - popup.getHeight()) {
			if (canInH > y) {
				ySet = y + 50 + 20;
			} else {
				// Otherwise the popup's bottom edge sits 50 pixels above the tap point.
				ySet = y - popH - 50;
			}
		} 
		else {
			// When neither side fits, the list is centred vertically in the parent.
			ySet = (buttomHeight - popH) / 2;
		}
		// A negative margin becomes 50, and a margin that would push the popup past the parent's
		// bottom is clamped to the last position that fits.
		if(ySet < 0){
			ySet = 50;
		}
		else if(ySet > ((View)popup.getParent()).getHeight()-popup.getHeight()){
			ySet = ((View)popup.getParent()).getHeight()-popup.getHeight();
		}
		layoutParams.topMargin = ySet;
		// The left margin is the tap x as given and is not clamped.
		layoutParams.leftMargin = x;
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		popup.setLayoutParams(layoutParams);
	}

	/*
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
	}
	
	
	/*
	 * 将long类型转成yyyy-MM-dd类型的字符创
	 */
	public static String formatDate(long timeLong){
		// Uses the default time zone, so the same timestamp can show a different day on another
		// device.
		Date date = new Date(timeLong);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String str = sdf.format(date);
		return str;
	}
	
	/*
	 * 加载笔记
	 * 参数：position 当前阅读文字的位置
	 */
	public ArrayList<Note> loadNotes(int position){
		// Queries by the book id held in Globals and the given position; a null result makes
		// showNotes show nothing.
		ArrayList<Note> notes = NoteRepository.getInstance().findNotes(
				com.velrevio.Globals.bookId, position, true);
		
		return notes;
	}
	
	@Override
	public String getId() {
		return "NoteListPopup";
	}
	
	@Override
	protected void update() {
	}

	// 自定义adapter
	public class NoteListAdapter extends ArrayAdapter{
		/**
		 * Kept so a row click can start the note editor from this activity.
		 */
		private Activity activity;
		private final int itemLayout;

		public NoteListAdapter(Activity context,int itemLayout, List<Note> notes) {
			super(context, itemLayout, notes);

			activity = context;
			this.itemLayout = itemLayout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

				// Each call inflates a new row view, whatever convertView holds.
				LayoutInflater inflater = LayoutInflater.from(this.getContext());
				view = inflater.inflate(itemLayout, null);

			final Note note = (Note) this.getItem(position);
			TextView notetext = (TextView) view.findViewById(R.id.notetext);
			notetext.setText(note.getText());
			TextView orgtext = (TextView) view.findViewById(R.id.orgtext);
			orgtext.setText(note.myOriginalText);
			TextView createTime = (TextView) view
					.findViewById(R.id.createTime);
			createTime.setText(formatDate(note.CreationTimestamp));
			
			// Each row opens the editor for its own note, captured when the row is bound.
			view.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					LInksNoteEditActivity.startEdit(activity, note, 0);
				}
			});
			
			return view;

		}

	}
	
}
