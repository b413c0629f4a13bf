/*
 * Shows a category's name in a header bar and lets the user rename it in place. Tapping the name
 * swaps the label for an edit field. A rename is committed either by a keyboard action in
 * onEditorAction or by tapping anywhere else on the header while the field is visible. Both paths
 * ask BookshelfManager to rename, restore the old label with a toast if it refuses, and report
 * success through HeaderListener.onRename. When no rename is in progress, a header tap reports
 * onToggle instead, and the edit field's visibility is the only state that tells the two cases
 * apart.
 */
package com.syteria.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qanzone.readercore.R;
import com.syteria.core.app.ManagedContextWrapper;
import com.syteria.reader.ReaderView;
import com.syteria.reader.common.AnimationUtils2;
import com.syteria.reader.domain.bookshelf.BookCategory;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.ui.general.UiUtils;

/**
 * 文件夹管理模式的顶部View
 * 
 */
public class CategoryExpandHeaderView extends FrameLayout implements TextView.OnEditorActionListener {
    private BookCategory category;
    private TextView nameView;
    private EditText renameEdit;
    /**
     * Called without a null check on every header tap and every accepted rename, so the listener
     * given to the constructor must not be null.
     */
    private HeaderListener listener;

    public CategoryExpandHeaderView(Context context, BookCategory category, HeaderListener listener) {
        super(context);

        this.category = category;
        this.listener = listener;

        LayoutInflater.from(context).inflate(R.layout.bookshelf__category_expand_header_view, this, true);

        nameView = (TextView) findViewById(R.id.bookshelf__category_expand_header_view__name);
        renameEdit = (EditText) findViewById(R.id.bookshelf__category_expand_header_view__rename_edit);

        nameView.setText(this.category.getName());
        // The field starts hidden; from here on, its visibility is the flag the header click
        // handler reads to choose between committing a rename and toggling.
        renameEdit.setVisibility(View.INVISIBLE);
        renameEdit.setOnEditorActionListener(this);
        nameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                beginRename();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible edit field means a rename is in progress, so this tap commits it. An
                // empty entry is dropped without renaming, but the field still closes through
                // endRename.
                if (renameEdit.getVisibility() == View.VISIBLE) {
                    String oldName = CategoryExpandHeaderView.this.category.getName();
                    String newName = renameEdit.getText().toString();
                    if (!TextUtils.isEmpty(newName)) {
                        // The label changes before the manager decides, and is restored from
                        // oldName, captured above, when renameCategory returns false, with a toast
                        // saying the category exists.
                        nameView.setText(newName);
                        if (BookshelfManager.getInstance().renameCategory(CategoryExpandHeaderView.this.category, newName)) {
                            CategoryExpandHeaderView.this.listener.onRename(CategoryExpandHeaderView.this.category, newName);
                        } else {
                            nameView.setText(oldName);
                            Toast.makeText(getContext(), "此分类存在", Toast.LENGTH_SHORT).show();
                        }
                    }
                    endRename();
                } else {
                    CategoryExpandHeaderView.this.listener.onToggle();
                }
            }
        });
        // Alpha 204 of 255 gives black at about 80% opacity behind the header.
        setBackgroundColor(Color.argb(204, 0, 0, 0));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is the action id reported for the Enter key, so a hardware Enter commits the
        // same way as the keyboard's Go or Done.
        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
            String newName = renameEdit.getText().toString();
            // Unlike the header tap, an empty name keeps the field open and shows a message
            // through the host's ReaderView component, and the action is still consumed.
            if (TextUtils.isEmpty(newName)) {
                ReaderView readerView = ManagedContextWrapper.findHostContext(getContext())
                                                             .getComponent(ReaderView.class);
                readerView.showMessage(getContext().getString(R.string.general__shared__input_null));
                return true;
            }
            endRename();
            nameView.setText(newName);
            String oldName = category.getName();
            if (BookshelfManager.getInstance().renameCategory(category, newName)) {
                listener.onRename(category, newName);
            } else {
                nameView.setText(oldName);
                Toast.makeText(getContext(), "此分类存在", Toast.LENGTH_SHORT).show();
            }
        }
        // Every editor action is reported as handled, including ids not listed above, so none fall
        // through to the default handling.
        return true;
    }

    /**
     * Prefills the field with the current name and runs a scale animation on it. Focus, selection,
     * highlight colour and the soft keyboard are applied in the Runnable handed to scaleAnimate.
     */
    private void beginRename() {
        nameView.setVisibility(View.GONE);
        renameEdit.setVisibility(View.VISIBLE);
        renameEdit.setText(category.getName());
        AnimationUtils2.scaleAnimate(renameEdit, 0f, 1f, 1f, 1f, 200, true, new Runnable() {
            @Override
            public void run() {
                renameEdit.requestFocus();
                // Moving the cursor to the end is followed by selectAll, so the whole name ends up
                // selected and the first typed character replaces it.
                renameEdit.setSelection(category.getName().length());
                renameEdit.selectAll();
                renameEdit.setHighlightColor(Color.parseColor("#ed6c00"));
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(renameEdit,
                                                                                                                 0);
            }
        });

    }

    /**
     * Hides the field at once and hides the keyboard in the scaleAnimate callback. Every commit
     * path calls it, including a rename the manager rejected.
     */
    private void endRename() {
        nameView.setVisibility(View.VISIBLE);
        renameEdit.setVisibility(View.INVISIBLE);
        AnimationUtils2.scaleAnimate(renameEdit, 1f, 0f, 1f, 1f, 200, false, new Runnable() {
            @Override
            public void run() {
                UiUtils.hideKeyboard(getContext(), renameEdit);
            }
        });
    }

    /**
     * onToggle comes from header taps while no rename is open; onRename fires only after
     * BookshelfManager accepted the new name.
     */
    public interface HeaderListener {
        void onToggle();

        void onRename(BookCategory category, String newName);
    }
}
