/*
 * Shows the annotation popup for a tapped highlight inside a balloon dialog and turns its button
 * presses into calls on the TextSelectionListener. showMenu stores the annotation in the book
 * field, and every listener callback reads that field, so the callbacks rely on showMenu having
 * run first. Each handled action ends by dismissing the dialog. The dismiss override also clears
 * the reader's selection and hides the floating bar.
 */
package com.syteria.reader.ui.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.domain.bookshelf.Annotation;
import com.syteria.reader.domain.bookshelf.CommentColorPicker;
import com.syteria.reader.domain.bookshelf.HighlightComment;
import com.syteria.reader.domain.book.Leaf;
import com.syteria.reader.domain.book.Segment;
import com.syteria.reader.ui.general.BalloonDialog;

public class AnnotationMenuController {

	private final AnnotationEditView annotationView;
	private BalloonDialog dialog;
	private final ReadingFeature reader;
	/**
	 * The annotation currently on screen, set by each showMenu call and read by the listener
	 * callbacks.
	 */
	private HighlightComment book;
	/**
	 * Screen rectangles of the annotation's text, recomputed in showMenu and used to place the
	 * bar.
	 */
	private Rect[] highlightRects;

	public AnnotationMenuController(Activity activity, final ReadingFeature reader, final TextSelectionListener controller) {

		this.reader = reader;
		
		annotationView = new AnnotationEditView(
				ManagedContextWrapper.findHostContext(activity),
				new AnnotationEditView.AnnotationEditListener() {

					@Override
					public void onSearch() {
						controller.lookUp(book.getContent());
						dialog.dismiss();
					}

					@Override
					public void onCopy() {
						controller.copyText(book.getContent());
						dialog.dismiss();
					}

					@Override
					public void onNote() {
						controller.editComment(book);
						dialog.dismiss();
					}

					@Override
					public void onExcerpt() {
					}

					@Override
					public void onDelete() {
						controller.removeAnnotation(book);
						dialog.dismiss();
					}

					// The picker's index is set first and its selected color read back, so the
					// annotation gets the color at that index (onColor3 uses index 2). changeColor
					// then receives the updated annotation.
					@Override
					public void onColor1() {
						CommentColorPicker.getInstance().setSelectedIndex(0);
						book.setHighlightColor(CommentColorPicker.getInstance().getSelectedColor());
						controller.changeColor(book);
						dialog.dismiss();
					}

					@Override
					public void onColor2() {
						CommentColorPicker.getInstance().setSelectedIndex(1);
						book.setHighlightColor(CommentColorPicker.getInstance().getSelectedColor());
						controller.changeColor(book);
						dialog.dismiss();
					}

					@Override
					public void onColor3() {
						CommentColorPicker.getInstance().setSelectedIndex(2);
						book.setHighlightColor(CommentColorPicker.getInstance().getSelectedColor());
						controller.changeColor(book);
						dialog.dismiss();
					}

					@Override
					public void onColor4() {
						CommentColorPicker.getInstance().setSelectedIndex(3);
						book.setHighlightColor(CommentColorPicker.getInstance().getSelectedColor());
						controller.changeColor(book);
						dialog.dismiss();
					}
				});

		// After the normal dismiss, this clears the reader's selection and calls getActiveChild,
		// which in SelectionBarView sets the floating bar to GONE.
		dialog = new BalloonDialog(activity, true) {
			@Override
			public void dismiss() {
				super.dismiss();
				reader.setSelection(null);
				annotationView.getActiveChild();
			}
		};
		dialog.setContentView(annotationView.getContentView());
		// A click that lands on the content view itself, not on one of its buttons, closes the
		// popup.
		annotationView.getContentView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The order matters: the selection is cleared, the annotation stored, its rects measured, the
	 * content and color reset, the dialog shown, and only then the bar placed. The casts throw
	 * unless the annotation is a HighlightComment whose start and end are Leaf objects.
	 */
	public void showMenu(Annotation book, View view) {
		reader.setSelection(null);
		this.book = (HighlightComment) book;
		Segment segment = reader.getDocument().createSelection((Leaf) book.getStart(), (Leaf) book.getEnd());
		highlightRects = reader.getSelectionRects(segment);
		annotationView.resetContent(this.book.getContent(), false);
		// Selects the color button at the index the picker reports for the annotation's current
		// color.
		annotationView.selectColor(CommentColorPicker.getInstance().indexOfColor(this.book.getColor()));
		dialog.show();

		// With null or zero rects the bar is anchored to the whole reading area, from 0,0 to the
		// reading width and height.
		if (highlightRects != null && highlightRects.length > 0) {
			annotationView.showAt(highlightRects);
		} else {
			Rect rect = new Rect(0, 0, reader.getReadingWidth(), reader.getReadingHeight());
			annotationView.showAt(rect);
		}

	}

}
