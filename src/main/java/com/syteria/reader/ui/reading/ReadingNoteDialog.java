/*
 * Wraps an EditableDialog in which the user writes a note for a quoted passage, then reports the
 * result to a NoteDialogListener. The constructor builds the whole dialog: it fills the sample and
 * note views, wires save, cancel and the back key, and posts the keyboard setup. show() must be
 * called afterwards to display it. Save calls onSave with the edited text, while cancel and back
 * both dismiss first and then call onCancel. A null listener just skips the callback.
 */
package com.syteria.reader.ui.reading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qanzone.readercore.R;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ui.general.EditableDialog;
import com.syteria.reader.ui.general.PinView;
import com.syteria.reader.ui.general.QzLabelView;
import com.syteria.reader.ui.general.UiUtils;

public class ReadingNoteDialog {

    public interface NoteDialogListener {

        void onSave(String note, boolean shared);

        void onCancel();
    }

    private Dialog dialog;

    private EditText noteEditText;

    private NoteDialogListener listener;

    private Context context;


    /**
     * note must be non-null, because its length is read to place the cursor; hotLink only affects
     * the shared flag passed to onSave.
     */
    public ReadingNoteDialog(Context context, String content, String note, final boolean hotLink, NoteDialogListener listener) {
        dialog = new EditableDialog(context);
        dialog.setContentView(R.layout.reading__add_note_view);

        PinView sampleText = (PinView) dialog.findViewById(R.id.reading__addnotedlg_view__sample);
        sampleText.setText(content);
        sampleText.setLineRange(1, 15);

        final CheckBox shareCheckBox = (CheckBox) dialog.findViewById(R.id.reading__addnotedlg_view__share);
        shareCheckBox.setTypeface(ReaderEnvironment.getInstance().getPrimaryTypeface());
        // onSave receives shared as hotLink combined with this box's checked state, and the box
        // starts unchecked and invisible.
        shareCheckBox.setChecked(false);
        shareCheckBox.setVisibility(View.INVISIBLE);

        noteEditText = (EditText) dialog.findViewById(R.id.reading__addnotedlg_view__note);
        noteEditText.setText(note);
        // Places the cursor after the existing note text, so new typing appends to it.
        noteEditText.setSelection(note.length());

        QzLabelView cancelButton = (QzLabelView) dialog.findViewById(R.id.reading__addnotedlg_view__cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (ReadingNoteDialog.this.listener != null) {
                    ReadingNoteDialog.this.listener.onCancel();
                }
            }
        });

        // The click and key handlers read these fields when they fire, not when they are created,
        // so assigning them after the cancel handler is set up still takes effect.
        this.context = context;
        this.listener = listener;
        QzLabelView saveButton = (QzLabelView) dialog.findViewById(R.id.reading__addnotedlg_view__save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike cancel, save calls the listener before dismissing, and the note text is
                // read at click time.
                if (ReadingNoteDialog.this.listener != null) {
                    String note = noteEditText.getText().toString();
                    ReadingNoteDialog.this.listener.onSave(note, hotLink && shareCheckBox.isChecked());
                }
                dialog.dismiss();
            }
        });

        // Posting defers the flag change and keyboard request to a later pass of the UI thread's
        // message queue instead of running them while the dialog is still being built.
        noteEditText.post(new Runnable() {

            @Override
            public void run() {
                clearDialogFlags();
                UiUtils.showKeyboard(ReadingNoteDialog.this.context, noteEditText);
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of back is handled and consumed here; its key-down and every
                // other key return false and go to the dialog's own handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_UP == event.getAction()) {
                    ReadingNoteDialog.this.dialog.dismiss();
                    if (ReadingNoteDialog.this.listener != null) {
                        ReadingNoteDialog.this.listener.onCancel();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Clears the layout-in-screen, layout-no-limits and force-not-fullscreen flags from the dialog
     * window in a single clearFlags call.
     */
    private void clearDialogFlags() {
        int flag = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        flag |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        flag |= WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        dialog.getWindow().clearFlags(flag);
    }

    public void show() {
        dialog.show();
    }
}
