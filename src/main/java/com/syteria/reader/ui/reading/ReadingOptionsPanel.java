package com.syteria.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.DismissMode;
import com.syteria.core.app.PageNode;
import com.syteria.core.ui.DensityUtil;
import com.syteria.reader.ReaderEnvironment;
import com.syteria.reader.ReaderView;
import com.syteria.reader.ui.general.ToolBarView;
import com.syteria.util.CommonUtils;

/**
 * Options panel for brightness, theme, font size, typesetting, toolbar mode, custom fonts and page
 * animation. After each change, getActiveChild() re-reads every control's state from the
 * controller.
 */
class ReadingOptionsPanel extends PageNode
{
    private final ReadingFeature controller;

    private final ViewGroup optionsView;

    private final SeekBar brightnessSeek;

    private final ToolBarView themeBar;

    private final CheckBox translationCheck;

    private final CheckBox slideCheck;

    private final View slideShowAnimView;

    /**
     * Order fixes the button order; tool i of themeBar must match themeArray[i].
     */
    private final ThemeMode themeArray[];

    private Runnable pendingDismiss = null;

    private Runnable pendingClose = null;

    /**
     * i is captured, so the click applies the theme at that same index. Padding is 10dp on the
     * left and right only.
     */
    private final ThemeButton createThemeButton(final int i)
    {
        ThemeButton bk = new ThemeButton(getContext2(), controller.getSettings().resolveTheme(themeArray[i]));

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        int px = CommonUtils.dp2px(getContext2(), 10);

        bk.setPadding(px, 0, px, 0);
        bk.setLayoutParams(lp);

        bk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Every option click here calls updateState(1, 0) before applying its change.
                controller.updateFlags(1, 0);

                controller.setTheme(themeArray[i]);

                getActiveChild();
            }
        });

        return bk;
    }

    public ReadingOptionsPanel(ComponentHost host)
    {
        super(host);

        controller = getHost().queryFeature(ReadingFeature.class);

        {
            optionsView = (ViewGroup) LayoutInflater.from(getContext2()).inflate(R.layout.reading__reading_options_view, null);
            // 320dp wide when the host is enabled, otherwise full width.
            optionsView.setLayoutParams(new ViewGroup.LayoutParams(ReaderEnvironment.getInstance().isHostEnabled() ? DensityUtil.dp2px(getHost(), 320) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(optionsView);
        }

        {
            slideShowAnimView = findView(R.id.reading__reading_options_view__slide_show_anim);
        }

        {
            themeArray = new ThemeMode[]{
                    ThemeMode.THEME0,
                    ThemeMode.THEME1,
                    ThemeMode.THEME5,
                    ThemeMode.THEME6,
                    ThemeMode.THEME4
            };

            brightnessSeek = (SeekBar) findView(R.id.reading__reading_options_view__seek_brightness);
            themeBar = (ToolBarView) findView(R.id.reading__reading_options_view__theme_bar);

            // Stops at length - 1, so THEME4, the last entry, gets no button.
            for (int i = 0; i < themeArray.length - 1; i++)
            {
                themeBar.addTool(createThemeButton(i));
            }

            themeBar.setScrollRightResource(R.drawable.general__shared__arrow_right1);
            themeBar.setScrollLeftResource(R.drawable.general__shared__arrow_left1);

            int padding = CommonUtils.dp2px(getContext2(), 12);

            themeBar.setToolPadding(padding, padding, padding, padding);

            // Initial sync of all controls with the controller's current state.
            getActiveChild();

            {
                findView(R.id.reading__reading_options_view__zoom_out).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        controller.updateFlags(1, 0);

                        // A false return means the minimum size was already reached; a toast
                        // reports it and nothing else changes.
                        if (!controller.decreaseFontSize())
                            controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_min_size));
                    }
                });

                findView(R.id.reading__reading_options_view__zoom_in).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        controller.updateFlags(1, 0);

                        if (!controller.increaseFontSize())
                            controller.getReaderView().showMessage(getString2(R.string.reading__shared__reach_max_size));
                    }
                });
            }

            {
                brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // setProgress in getActiveChild also fires this with fromUser false; the
                        // check keeps that from writing the value back.
                        if (fromUser)
                        {
                            float range[] = controller.getMarginArray();

                            // Progress is taken as 0..1000 mapped linearly onto the range.
                            // Example: range {0.1, 0.9} and progress 500 give 0.1 + 0.8 × 0.5 =
                            // 0.5.
                            float f = range[0] + (range[1] - range[0]) * (progress / 1000.0f);

                            controller.setScale(f);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Touching the bar switches to MANUAL first, then refreshes so the bar and
                        // labels show as enabled.
                        if (controller.getDismissMode() != DismissMode.MANUAL)
                        {
                            controller.setDismissMode(DismissMode.MANUAL);
                            getActiveChild();
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
            }

            slideShowAnimView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Selected means SIMPLE, so each click toggles between SIMPLE and NONE.
                    controller.setToolbarMode(v.isSelected() ? ToolbarMode.NONE : ToolbarMode.SIMPLE);

                    getActiveChild();
                }
            });

            {
                // Each typesetting button stores its mode, commits, re-lays the page, then
                // refreshes which button is selected.
                findView(R.id.reading__reading_options_view__typesetting_tight).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        controller.updateFlags(1, 0);

                        controller.getSettings().setLineSpacing(LineSpacing.TIGHT);
                        controller.getSettings().applySettings();
                        controller.refreshPageState();

                        getActiveChild();
                    }
                });

                findView(R.id.reading__reading_options_view__typesetting_normal).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        controller.updateFlags(1, 0);

                        controller.getSettings().setLineSpacing(LineSpacing.NORMAL);
                        controller.getSettings().applySettings();
                        controller.refreshPageState();

                        getActiveChild();
                    }
                });

                findView(R.id.reading__reading_options_view__typesetting_loose).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        controller.updateFlags(1, 0);

                        controller.getSettings().setLineSpacing(LineSpacing.LOOSE);
                        controller.getSettings().applySettings();
                        controller.refreshPageState();


                        getActiveChild();
                    }
                });

                findView(R.id.reading__reading_options_view__typesetting_original).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        controller.updateFlags(1, 0);

                        controller.getSettings().setLineSpacing(LineSpacing.ORIGINAL);
                        controller.getSettings().applySettings();
                        controller.refreshPageState();


                        getActiveChild();
                    }
                });
            }

            {
                findView(R.id.reading__reading_prefs_view__custom_fonts_setting).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Reading is stopped before the custom fonts page opens as a popup.
                        controller.onReadingStop();

                        getHost().queryFeature(ReaderView.class).pushPage(new FontSettingsPage(getContext2(), false));
                    }
                });
            }

        }
        {
            translationCheck = (CheckBox) findView(R.id.reading__reading_options_view__typesetting_translation);
            slideCheck = (CheckBox) findView(R.id.reading__reading_options_view__typesetting_slide);

            // Exactly one box starts checked; any style other than TRANSLATION checks the slide
            // box.
            if (controller.getPageFlippingEffect() == PageAnimationStyle.TRANSLATION)
                translationCheck.setChecked(true);
            else
                slideCheck.setChecked(true);

            // The two boxes act as a radio pair. A click has already toggled the box. Checking one
            // unchecks the other, and unchecking the checked one re-checks it, so one always stays
            // checked.
            translationCheck.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (translationCheck.isChecked() == true)
                    {
                        controller.setPageFlippingEffect(PageAnimationStyle.TRANSLATION);


                        // The selection state gets the animation and is committed after the
                        // controller's style is set.
                        controller.getSettings().setPageAnimation(PageAnimation.TRANSLATION);
                        controller.getSettings().applySettings();

                        slideCheck.setChecked(false);
                    } else if (translationCheck.isChecked() == false)
                    {
                        translationCheck.setChecked(true);
                    }
                }
            });

            slideCheck.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (slideCheck.isChecked() == true)
                    {
                        controller.setPageFlippingEffect(PageAnimationStyle.SLIDE_OUT);

                        translationCheck.setChecked(false);


                        controller.getSettings().setPageAnimation(PageAnimation.SLIDE_OUT);
                        controller.getSettings().applySettings();

                    } else if (slideCheck.isChecked() == false)
                    {
                        slideCheck.setChecked(true);
                    }
                }
            });

        }
    }

    /**
     * Each pending runnable runs at most once after the exit and is then cleared.
     */
    @Override
    protected void onExit()
    {
        super.onExit();

        if (pendingDismiss != null)
        {
            pendingDismiss.run();
            pendingDismiss = null;
        }

        if(pendingClose != null)
        {
            pendingClose.run();
            pendingClose = null;
        }
    }

    /**
     * Updates views only: enabled state, drawable, progress, selection. It changes no controller
     * setting.
     */
    private final void getActiveChild()
    {
        // The min and max brightness views are enabled only in MANUAL mode.
        findView(R.id.reading__reading_options_view__min_brightness).setEnabled(controller.getDismissMode() == DismissMode.MANUAL);
        findView(R.id.reading__reading_options_view__max_brightness).setEnabled(controller.getDismissMode() == DismissMode.MANUAL);

        if (controller.getDismissMode() == DismissMode.MANUAL)
        {
            brightnessSeek.setProgressDrawable(getDrawable2(R.drawable.reading__reading_options_view__seek_brightness_normal));
        } else
        {
            brightnessSeek.setProgressDrawable(getDrawable2(R.drawable.reading__reading_options_view__seek_brightness_disabled));
        }

        {
            float range[] = controller.getMarginArray();

            float b = controller.getScale();

            // Inverse of the seek mapping: 0.5 in range {0.1, 0.9} gives 0.5, so progress 500.
            // Equal range ends make this NaN or infinite; Math.round turns NaN into 0.
            float dif = (b - range[0]) / (range[1] - range[0]);

            brightnessSeek.setProgress(Math.round(dif * 1000));
        }

        {
            findView(R.id.reading__reading_options_view__typesetting_tight).setSelected(controller.getSettings().getLineSpacing() == LineSpacing.TIGHT);
            findView(R.id.reading__reading_options_view__typesetting_normal).setSelected(controller.getSettings().getLineSpacing() == LineSpacing.NORMAL);
            findView(R.id.reading__reading_options_view__typesetting_loose).setSelected(controller.getSettings().getLineSpacing() == LineSpacing.LOOSE);
            findView(R.id.reading__reading_options_view__typesetting_original).setSelected(controller.getSettings().getLineSpacing() == LineSpacing.ORIGINAL);
        }

        {
            slideShowAnimView.setSelected(controller.getToolbarMode() == ToolbarMode.SIMPLE);
        }

        ThemeMode theme = controller.getSettings().getTheme();

        // Bounded by the tool count, one less than themeArray, so THEME4 is never marked selected.
        for (int i = 0; i < themeBar.getToolCount(); ++i)
        {
            themeBar.getTool(i).setSelected(themeArray[i] == theme);

        }

    }
}
