/*
 * Builds the confirm dialog for deleting shelf books and reports the user's choice through
 * DeleteCallback. Delete buttons call onDelete with the check box state as clearCache plus a
 * clearCloud flag, the cancel button calls onCancel, and each clears pendingCancel before
 * dismissing. The dismiss listener then calls onCancel only when the dialog closed without any
 * button, so a button press yields a single callback.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.EventTracker;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.domain.bookshelf.BookReadProgress;
import com.syteria.reader.ui.general.DialogBase;

import java.util.List;

public class DeleteBookDialog extends DialogBase {

    private CheckBox checkBox;

    private DeleteCallback callback;

    /**
     * Starts true and is cleared by any button; the dismiss listener reads it to spot closes that
     * no button handled.
     */
    private boolean pendingCancel = true;

    public DeleteBookDialog(Context context, List<BookReadProgress> books, boolean shared,
            DeleteCallback callback) {
        super(context);

        this.callback = callback;

        View root = LayoutInflater.from(getContext()).inflate(
                R.layout.bookshelf__delete_book_dialog_view, null);

        final View deleteAllDevices = root
                .findViewById(R.id.bookshelf__delete_book_dialog_view__delete_from_all_devices);
        final View deleteLocal = root
                .findViewById(R.id.bookshelf__delete_book_dialog_view__delete_from_this_device);
        final View deleteAll = root.findViewById(R.id.bookshelf__delete_book_dialog_view__delete);

        setContentView(root);

        View cancel = root.findViewById(R.id.bookshelf__delete_book_dialog_view__cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onCancel is called here directly, then pendingCancel is cleared so the dismiss
                // listener does not call it a second time.
                DeleteBookDialog.this.callback.onCancel();
                pendingCancel = false;
                dismiss();
            }
        });

        // This button and the all-devices one both pass clearCloud true; only the this-device
        // button passes false.
        deleteAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checkBox is assigned later in the constructor, but it is read only at click
                // time, after construction has finished.
                callback.onDelete(checkBox.isChecked(), true);
                pendingCancel = false;
                DeleteBookDialog.this.dismiss();
            }
        });

        deleteAllDevices.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the two device-specific buttons log an event; the plain delete and cancel
                // buttons do not.
                EventTracker.getInstance().logEventWithValue("V3_SHELF_BOOK_ACTION",
                        "DeleteAllDevices");
                callback.onDelete(checkBox.isChecked(), true);
                pendingCancel = false;
                DeleteBookDialog.this.dismiss();
            }
        });

        deleteLocal.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventTracker.getInstance().logEventWithValue("V3_SHELF_BOOK_ACTION",
                        "DeleteLocal");
                callback.onDelete(checkBox.isChecked(), false);
                pendingCancel = false;
                DeleteBookDialog.this.dismiss();
            }
        });

        checkBox = (CheckBox) root
                .findViewById(R.id.bookshelf__delete_book_dialog_view__check_box);
        // Unchecked by default, so a delete reports clearCache false unless the user ticks the
        // box.
        checkBox.setChecked(false);
        checkBox.setTypeface(ReaderEnvironment.getInstance().getPrimaryTypeface());

        TextView tips = (TextView) root.findViewById(R.id.bookshelf__delete_book_dialog_view__tips);
        // Shared books get only the plain delete button, the shared tip and a hidden check box, so
        // clearCache is always false for them.
        if (shared) {
            deleteAllDevices.setVisibility(View.GONE);
            deleteLocal.setVisibility(View.GONE);
            deleteAll.setVisibility(View.VISIBLE);
            tips.setText(R.string.bookshelf__general_shared__delete_recently_book);
            checkBox.setVisibility(View.GONE);
        } else {
            boolean supportsSync = ReaderEnvironment.getInstance().isBookshelfSyncEnabled();
            // In this branch both device-specific buttons end up hidden and the plain delete
            // button shown, whatever the sync setting returns.
            deleteAllDevices.setVisibility(!supportsSync ? View.GONE : View.GONE);
            deleteLocal.setVisibility(!supportsSync ? View.GONE : View.GONE);
            deleteAll.setVisibility(!supportsSync ? View.VISIBLE : View.VISIBLE);

            // The check box appears only for a non-null, non-empty list; the tip text is hidden
            // here.
            checkBox.setVisibility(!hasBooks(books) ? View.GONE : View.VISIBLE);
            books.size();
            tips.setVisibility(View.GONE);
        }

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Fires for dismissals that no button handled, such as back, and only when a
                // callback was given.
                if (pendingCancel && DeleteBookDialog.this.callback != null) {
                    DeleteBookDialog.this.callback.onCancel();
                }
            }
        });
    }

    /**
     * Null and empty lists both count as having no books.
     */
    private boolean hasBooks(List<BookReadProgress> books) {
        return books != null && books.size() != 0;
    }

    public interface DeleteCallback {

        void onDelete(boolean clearCache, boolean clearCloud);

        void onCancel();
    }

}
