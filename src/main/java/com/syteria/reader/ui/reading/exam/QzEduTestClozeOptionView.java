/*
 * Shows the chosen answer for one cloze blank, together with a drop-down list of that blank's
 * options. bind places the view over the blank's rectangle, inflates the answer text, adds a
 * right-aligned arrow, and builds a hidden list container that the OptionListener attaches
 * elsewhere when the list first opens. Tapping the answer text toggles the list with alpha fades;
 * visible flips only when a fade ends, and until then animating blocks further toggles. Picking a
 * row updates the text, closes the list and reports the option's key.
 */
package com.syteria.reader.ui.reading.exam;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.reader.domain.exam.Option;
import com.syteria.reader.domain.exam.Question;

public class QzEduTestClozeOptionView extends FrameLayout
        implements View.OnTouchListener {

    /**
     * Rectangle of the blank in the parent's coordinates; it sets this view's position and size
     * and is handed to onDropdownOpen.
     */
    private Rect anchorRect;
    private boolean animating;
    private boolean expanded;

    public TextView valueText;
    public ImageButton arrowButton;
    public FrameLayout dropdownContainer;
    public ListView optionList;
    private OptionAdapter adapter;
    /**
     * Total list height in pixels, one anchor-height row per option.
     */
    private int dropdownHeight;

    public Question question;
    private int position;
    /**
     * May be null; every call site checks for that.
     */
    private OptionListener listener;

    // 选项展开的标记
    private boolean visible;
    // menubtn tag
    private final String menuTag = "menubtn";
    // 是否显示在textview下面
    public boolean layoutToBelow;

    public interface OptionListener {
        public void onDropdownOpen(Rect aboveRect, int aboveDew, View aboveView, boolean show);
        public void onDropdownClose(FrameLayout frameLayout);
        public void onPositionChanged(int position);
        public void onOptionPicked(String opt, Question que);
    }

    public QzEduTestClozeOptionView(Context context, OptionListener optionListener) {
        super(context);
        listener = optionListener;
    }

    /**
     * Each call adds a new set of child views. question.options must not be empty, since the
     * initial text comes from its last element.
     */
    public void bind(Rect rect, Question question, int index) {
        position = index;
        anchorRect = rect;

        setX(anchorRect.left);
        setY(anchorRect.top);
        this.setLayoutParams(new LayoutParams(anchorRect.width(), anchorRect.height()));

        expanded = false;
        animating = visible = false;
        this.question = question;

        // textView
        FrameLayout optionView = (FrameLayout) View.inflate(getContext(), R.layout.edu_test_cloze_option_view_layout, null);
        valueText = (TextView) optionView.findViewById(R.id.edt_edu_test_cloze_option_view);
        valueText.setText(question.options.get(question.options.size() - 1).answer);
        addView(optionView);
        valueText.setFocusable(false);
        valueText.setOnTouchListener(this);
        valueText.setTag(menuTag);

        // button
        arrowButton = new ImageButton(getContext());
        Drawable menuDrawable = getResources().getDrawable(R.drawable.reading_edu_cloze_down_normal);
        int menuHeight = menuDrawable.getIntrinsicHeight();
        int menuWidth = menuDrawable.getIntrinsicWidth();
        arrowButton.setBackgroundDrawable(menuDrawable);
        addView(arrowButton);

        Rect menuButtonRect = new Rect();
        // The arrow sits at the right edge, centred vertically: an anchor of 200x60 with a 40x30
        // drawable gives left 160 and top 15.
        menuButtonRect.left = anchorRect.width() - menuWidth;
        menuButtonRect.top = (anchorRect.height() - menuHeight) / 2;
        menuButtonRect.right = anchorRect.width();
        menuButtonRect.bottom = menuButtonRect.top + menuHeight;
        arrowButton.setX(menuButtonRect.left);
        arrowButton.setY(menuButtonRect.top);
        LayoutParams menuButtonLayoutParams = new LayoutParams(menuButtonRect.width(), menuButtonRect.height());
        arrowButton.setLayoutParams(menuButtonLayoutParams);

        // 候选view
        int itemHeight = anchorRect.height();
        // For example, four options on a 60px blank give 240px.
        dropdownHeight = question.options.size() * itemHeight;
        dropdownContainer = new FrameLayout(getContext());
        dropdownContainer.setAlpha(0.0f);
        // Not added to this view; the listener places it when the list first opens.
        dropdownContainer.setVisibility(View.GONE);

        optionList = new ListView(getContext());
        adapter = new OptionAdapter(getContext());
        optionList.setAdapter(adapter);
        optionList.setAlpha(0.95f);
        dropdownContainer.addView(optionList);
        optionList.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long itemId) {
                // Shows the picked text, closes the list, then reports the option's key, not its
                // answer text, together with the question.
                valueText.setText(adapter.getOptionText(itemPosition));
                toggleDropdown();
                if (listener != null) {
                    listener.onOptionPicked(QzEduTestClozeOptionView.this.question.options.get(itemPosition).key, QzEduTestClozeOptionView.this.question);
                }
            }
        });
    }

    /**
     * Ignored while a fade runs. Closing starts the fade and tells the listener at once. Opening
     * calls onDropdownOpen only while the container has no parent, then reports this blank's
     * position on every open before fading in.
     */
    private void toggleDropdown() {
        if (animating) {
            return;
        }
        animating = true;

        if (visible) {
            hideDropdown(true, "hide");
            if (dropdownContainer.getParent() != null && listener != null) {
                listener.onDropdownClose(dropdownContainer);
            }
        } else {
            if (dropdownContainer.getParent() == null) {
                if (listener != null) {
                    listener.onDropdownOpen(anchorRect, dropdownHeight, dropdownContainer, layoutToBelow);
                }
            }
            if (listener != null) {
                listener.onPositionChanged(position);
            }
            showDropdown(true, "show");
        }
    }

    private void showDropdown(boolean animated, String state) {
        if (animated && !TextUtils.isEmpty(state)) {
            // Fades alpha 0 to 0.95 over 200ms. The container is made visible before the fade;
            // visible changes only in animationEnd.
            dropdownContainer.setVisibility(View.VISIBLE);
            Animator animator = ObjectAnimator.ofFloat(dropdownContainer, "alpha", new float[] { 0.0f, 0.95f });
            animator.setDuration(200);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationEnd(state);
                }
            });
        } else {
            dropdownContainer.setAlpha(0.95f);
            dropdownContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideDropdown(boolean animated, String state) {
        if (animated && !TextUtils.isEmpty(state)) {
            Animator animator = ObjectAnimator.ofFloat(dropdownContainer, "alpha", new float[] { 0.95f, 0.0f });
            // Hiding fades out over 500ms; GONE and visible = false are applied only in
            // animationEnd.
            animator.setDuration(500);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationEnd(state);
                }
            });
        } else {
            // Without animation the change is immediate, and visible and animating are left as
            // they are.
            dropdownContainer.setAlpha(0.0f);
            dropdownContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Completes a fade by clearing animating and setting the final visibility and visible flag;
     * any other state only clears animating.
     */
    private void animationEnd(String state) {
        animating = false;
        if ("show".equals(state)) {
            dropdownContainer.setVisibility(View.VISIBLE);
            visible = true;
        } else if ("hide".equals(state)) {
            dropdownContainer.setVisibility(View.GONE);
            visible = false;
        }
    }

    // 点击文本切换选项列表
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the tagged answer text reacts: DOWN is consumed so that UP arrives, and UP toggles
        // the list.
        if (menuTag.equals(v.getTag())) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                toggleDropdown();
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the list only when it is fully shown; unlike toggleDropdown, it neither checks nor
     * sets animating.
     */
    public void dismiss() {
        if (visible == true) {
            hideDropdown(true, "hide");
            if (dropdownContainer.getParent() != null && listener != null) {
                listener.onDropdownClose(dropdownContainer);
            }
        }
    }

    // 下拉列表
    public class OptionAdapter extends BaseAdapter {
        private Context context;

        public OptionAdapter(Context context) {
            this.context = context;
        }

        /**
         * Returns 0 for a null or empty option list, so the ListView shows no rows.
         */
        @Override
        public int getCount() {
            if (QzEduTestClozeOptionView.this.question.options == null) {
                return 0;
            } else if (QzEduTestClozeOptionView.this.question.options.isEmpty()) {
                return 0;
            }
            return QzEduTestClozeOptionView.this.question.options.size();
        }

        @Override
        public Object getItem(int i) {
            return getOptionText(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public String getOptionText(int i) {
            return QzEduTestClozeOptionView.this.question.options.get(i).answer;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            QzEduTestClozeCell cell;

            // Reuses the recycled row when one is given; a new cell gets its text view here, which
            // the lines below rely on.
            if (view == null) {
                cell = new QzEduTestClozeCell(getContext());
                cell.ensureTextView();
            } else {
                cell = (QzEduTestClozeCell) view;
            }

            Option option = QzEduTestClozeOptionView.this.question.options.get(i);
            // Each row's text is sized to the question's bounds rather than to the anchor
            // rectangle.
            cell.textView.setLayoutParams(new FrameLayout.LayoutParams(QzEduTestClozeOptionView.this.question.bounds.width(), QzEduTestClozeOptionView.this.question.bounds.height()));
            cell.textView.setText(option.answer);
            cell.textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            cell.textView.setTextColor(Color.DKGRAY);

            return cell;
        }
    }

}
