/*
 * Shows a dialog whose content sits inside a clickable backdrop. In host mode the content is a
 * centered panel sized to the screen; otherwise it is a full-screen white page. The overridden
 * createFrame builds both frames and stores them in fields that show, dismiss and the styling
 * helpers use later. show fades the backdrop in and then opens the keyboard for any focused
 * EditText. dismiss hides that keyboard, animates both views out and calls the real dismiss only
 * when the backdrop fade ends.
 */
package com.syteria.reader.ui.general;

import android.graphics.Color;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.qanzone.readercore.R;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;

public class EditableDialog extends BalloonDialog {
    /**
     * Shared by all instances and filled from the first dialog's host activity; a width of zero
     * means not yet measured.
     */
    private static int screenWidth;
    private static int screenHeight;
    private View contentView2;
    private View backgroundView;
    /**
     * Kept so show can check whether the content still has the default center background before
     * swapping in the nested variant.
     */
    private Drawable centerBackground;

    public EditableDialog(Context context) {
        super(context, true);
        // Pans instead of resizing when the keyboard appears and starts with the keyboard hidden;
        // show opens it after the fade.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    protected FrameLayout createFrame(Context context) {
        FrameLayout backDrop = new FrameLayout(context);
        // Clickable so the backdrop takes taps that land outside the content.
        backDrop.setClickable(true);
        backDrop.setBackgroundColor(Color.TRANSPARENT);
        backgroundView = backDrop;

        FrameLayout contentView = new FrameLayout(context);
        backDrop.addView(contentView);
        // applyLayout reads the layout params that addView assigned, so it must run after the
        // content is added to the backdrop.
        applyLayout(contentView);
        contentView2 = contentView;
        return contentView;
    }

    @Override
    public void show() {
        super.show();

        // A nested dialog in host mode gets the lighter scrim, and gets the nested background only
        // if the content still shows the default one, so a color set through applyGravity is kept.
        boolean bSubDialog = getParentDialog() != null;
        if (bSubDialog && ReaderEnvironment.getInstance().isHostEnabled()) {
            if (centerBackground != null && contentView2.getBackground() == centerBackground) {
                contentView2.setBackgroundResource(R.drawable.general__shared__nested_center_dialog_bg);
            }
        }

        if (bSubDialog && ReaderEnvironment.getInstance().isHostEnabled()) {
            backgroundView.setBackgroundColor(getContext().getResources().getColor(R.color.general__shared__00000019));
        } else {
            backgroundView.setBackgroundColor(getContext().getResources().getColor(R.color.general__shared__000000b2));
        }

        Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.general__shared__alpha_show_from_0);
        anim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs at the end of the fade so the keyboard opens only once the dialog is
                // visible.
                EditText focusedEditText = syncParentDialogs(); // 自动显示键盘
                if (focusedEditText != null) {
                    UiUtils.showKeyboard(getContext(), focusedEditText);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        backgroundView.startAnimation(anim1);

        Animation anim2 = AnimationUtils.loadAnimation(getContext(), ReaderEnvironment.getInstance().isHostEnabled() ? R.anim.general__shared__scale_center_in : R.anim.general__shared__push_down_in);
        contentView2.startAnimation(anim2);
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden first, while the focused EditText can still be found in the
        // content tree.
        final EditText focusedEditText = syncParentDialogs(); // 自动隐藏键盘
        if (focusedEditText != null) {
            UiUtils.hideKeyboard(getContext(), focusedEditText);
        }

        // Posting queues the exit animations on the content view, after the keyboard-hide request.
        contentView2.post(new Runnable() {
            @Override
            public void run() {
                Animation anim1 = AnimationUtils.loadAnimation(getContext(), ReaderEnvironment.getInstance().isHostEnabled() ? R.anim.general__shared__scale_center_out : R.anim.general__shared__push_down_out);
                anim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden at the end so the content does not return to full size while the
                        // backdrop is still fading.
                        contentView2.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                contentView2.startAnimation(anim1);

                Animation anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.general__shared__alpha_dismiss);
                anim2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The base dismiss waits for the backdrop fade, so the window stays up for
                        // the whole exit animation.
                        EditableDialog.super.dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                backgroundView.startAnimation(anim2);
            }
        });
    }

    private EditText syncParentDialogs() {
        EditText focusedEditText = null;
        focusedEditText = findFocusedEditText(contentView2);
        return focusedEditText;
    }

    /**
     * Depth-first search that returns the first focused EditText in child order, or null if none
     * is found.
     */
    private EditText findFocusedEditText(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                EditText editText = findFocusedEditText(viewGroup.getChildAt(i));
                if (editText != null) {
                    return editText;
                }
            }
            return null;
        } else {
            if (view instanceof EditText && view.isFocused()) {
                return (EditText) view;
            }
            return null;
        }
    }

    /**
     * In host mode the color becomes a RoundedRectDrawable built from two 7dp values to match the
     * centered panel; otherwise the whole page gets the plain color.
     */
    public void applyGravity(int bkgColor) {
        if (ReaderEnvironment.getInstance().isHostEnabled()) {
            RoundedRectDrawable d = new RoundedRectDrawable(DensityUtil.dipToPx(getContext(), 7.0f), DensityUtil.dipToPx(getContext(), 7.0f), bkgColor);
            contentView2.setBackgroundDrawable(d);
        } else {
            contentView2.setBackgroundColor(bkgColor);
        }
    }

    protected void applyLayout(FrameLayout contentView) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        if (ReaderEnvironment.getInstance().isHostEnabled()) {
            centerBackground = contentView.getResources().getDrawable(R.drawable.general__shared__center_dialog_bg);
            contentView.setBackgroundDrawable(centerBackground);
            applySize(contentView, layoutParams);
        } else {
            contentView.setBackgroundColor(getContext().getResources().getColor(R.color.general__shared__ffffff));
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        contentView.setLayoutParams(layoutParams);
    }

    protected void applySize(FrameLayout contentView, FrameLayout.LayoutParams layoutParams) {
        // Measured only once; for example, a 1080x1920 screen fills both static fields, and every
        // later panel is sized 1080 by 1920 and centered.
        if (screenWidth == 0) {
            Point size = DensityUtil.getScreenSize(getHostActivity());
            screenWidth = size.x;
            screenHeight = size.y;
        }
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        layoutParams.gravity = Gravity.CENTER;
    }

    public static void styleWebViewDefault(EditableDialog dialog, WebView webview) {
        styleWebView(dialog, webview, webview.getContext().getResources().getColor(R.color.general__shared__ebebeb));
    }

    /**
     * Gives the web view and the dialog content the same color so they look like one surface.
     */
    public static void styleWebView(EditableDialog dialog, WebView webview, int bkgColor) {
        applyWebViewBackground(webview, bkgColor);
        dialog.applyGravity(bkgColor);
    }

    public static void applyWebViewBackground(WebView webView, int bkgColor) {
        if (ReaderEnvironment.getInstance().isHostEnabled()) {
            // This cast requires the web view's parent to give it margin layout params; the 7dp
            // bottom margin matches the rounded panel's 7dp values.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            lp.bottomMargin = DensityUtil.dipToPx(webView.getContext(), 7.0f);
            webView.setLayoutParams(lp);
        }
        webView.setBackgroundColor(bkgColor);
    }

}
