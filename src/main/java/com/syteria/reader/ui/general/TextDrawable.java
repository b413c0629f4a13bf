/*
 * Renders a CharSequence as a drawable, laid out with a StaticLayout or drawn along a path when
 * one is set. The constructor seeds size, typeface, style and color from the theme's
 * textAppearance, falling back to 15 pixels and opaque black. Each change to text, size or
 * typeface rebuilds the layout through updateLayout, which resets textBounds and so the intrinsic
 * size. Color goes through a ColorStateList so that state changes can recolor the text. Setting
 * bounds overwrites textBounds, so the intrinsic size reports the bounds until the next rebuild.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/*
 * Draws text as a drawable; the initial size, typeface, style and color come from the theme's textAppearance.
 */
public class TextDrawable extends Drawable
{
	/**
	 * Read first, to find the textAppearance style the theme points to.
	 */
	private static final int[] textAppearanceAttrs =
	{
		android.R.attr.textAppearance,
	};

	/**
	 * Order matters: the constructor's switch matches each attribute by its index in this array, 0
	 * through 3.
	 */
	private static final int[] textStyleAttrs =
	{
		android.R.attr.textSize,
		android.R.attr.typeface,
		android.R.attr.textStyle,
		android.R.attr.textColor
	};

	private final Resources resources;
	private final TextPaint textPaint;
	private Alignment alignment;

	private StaticLayout layout;
	private CharSequence text;
	private ColorStateList colorStateList;
	/**
	 * Source of getIntrinsicWidth and getIntrinsicHeight; an empty rect makes both return -1.
	 */
	private Rect textBounds;

	private Path path;

	public TextDrawable(Context context)
	{
		alignment = Alignment.ALIGN_NORMAL;
		text = "";

		resources = context.getResources();
		textBounds = new Rect();

		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.density = resources.getDisplayMetrics().density;
		textPaint.setDither(true);

		Theme theme = context.getTheme();
		TypedArray textAppearance = theme.obtainStyledAttributes(textAppearanceAttrs);
		// -1 signals that the theme has no textAppearance, in which case all defaults apply.
		final int textAppearanceId = textAppearance.getResourceId(0, -1);
		textAppearance.recycle();

		TypedArray textStyle = null;
		if (textAppearanceId != -1)
			textStyle = context.obtainStyledAttributes(textAppearanceId, textStyleAttrs);

		// This value is in pixels, since it goes straight to setTextSizeInternal; setTextSize, by
		// contrast, takes dip.
		int textSize = 15; // DEFAULT_TEXT_SIZE
		int typefaceIndex = -1;
		int styleIndex = -1;
		ColorStateList textColor = null;
		if (textStyle != null)
		{
			for (int i = 0; i < textStyle.getIndexCount(); i++)
			{
				final int attr = textStyle.getIndex(i);
				switch (attr)
				{
					case 0: // android.R.attr.textSize:
						textSize = textStyle.getDimensionPixelSize(attr, textSize);
						break;
					case 1: // android.R.attr.typeface:
						typefaceIndex = textStyle.getInt(attr, typefaceIndex);
						break;
					case 2: // android.R.attr.textStyle:
						styleIndex = textStyle.getInt(attr, styleIndex);
						break;
					case 3: // android.R.attr.textColor:
						textColor = textStyle.getColorStateList(attr);
						break;
					default:
						// irrelevant attribute
						break;
				}
			}

			textStyle.recycle();
		}

		if (textColor == null)
		{
			textColor = ColorStateList.valueOf(0xFF000000); // DEFAULT_COLOR
		}

		setTextColor(textColor);
		setTextSizeInternal((float) textSize);

		Typeface typeface;
		// Values follow the android:typeface enum. 0 and unknown values leave the typeface null,
		// so the paint's default is used.
		switch (typefaceIndex)
		{
			case 1: // SANS
				typeface = Typeface.SANS_SERIF;
				break;

			case 2: // SERIF
				typeface = Typeface.SERIF;
				break;

			case 3: // MONOSPACE
				typeface = Typeface.MONOSPACE;
				break;

			case 0: // DEFAULT
			default:
				typeface = null;
				break;
		}

		setTypefaceStyle(typeface, styleIndex);
	}

	public void setText(CharSequence text)
	{
		if (text == null)
			text = "";

		this.text = text;

		updateLayout();
	}

	public void setTextSize(float size)
	{
		// The size is in dip: at display density 2, setTextSize(15) sets 30 pixels.
		setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public void setTextSizeWithUnit(int unit, float size)
	{
		setTextSizeInternal(TypedValue.applyDimension(unit, size, resources.getDisplayMetrics()));
	}

	private void setTextSizeInternal(float size)
	{
		// An unchanged size skips the layout rebuild.
		if (size != textPaint.getTextSize())
		{
			textPaint.setTextSize(size);
			updateLayout();
		}
	}

	public void setTypeface(Typeface typeface)
	{
		if (textPaint.getTypeface() != typeface)
		{
			textPaint.setTypeface(typeface);
			updateLayout();
		}
	}

	public void setTypefaceStyle(Typeface fontTypeface, int style)
	{
		// Positive style bits pick a styled typeface, and any bits it cannot supply are faked. For
		// example, style 3 (bold and italic) on a face whose getStyle() returns 1 gives need = 2,
		// so fake bold stays off and the text is skewed by -0.25.
		if (style > 0)
		{
			Typeface typeface = null;
			if (fontTypeface == null)
			{
				typeface = Typeface.defaultFromStyle(style);
			}
			else
			{
				typeface = Typeface.create(fontTypeface, style);
			}

			setTypeface(typeface);

			// now compute what (if any) algorithmic styling is needed
			int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
			int need = style & ~typefaceStyle;
			textPaint.setFakeBoldText((need & 1) != 0);
			textPaint.setTextSkewX((need & 2) != 0 ? -0.25f : 0);
		}
		else
		{
			// Zero or negative style clears any earlier faked bold or skew before the plain face
			// is applied.
			textPaint.setFakeBoldText(false);
			textPaint.setTextSkewX(0);
			setTypeface(fontTypeface);
		}
	}

	public void setTextColor(int color)
	{
		setTextColor(ColorStateList.valueOf(color));
	}

	public void setTextColor(ColorStateList colorStateList)
	{
		this.colorStateList = colorStateList;

		if (updateColor(getState()))
			invalidateSelf();
	}

	private void updateLayout()
	{
		// With a path the text is drawn along it, so no layout or intrinsic size is kept.
		if (path != null)
		{
			layout = null;
			textBounds.setEmpty();
		}
		else
		{
			// The layout width is the text's natural width rounded up, so the text is not wrapped
			// beyond its own line breaks.
			double desiredWidth = Math.ceil(Layout.getDesiredWidth(text, textPaint));
			layout = new StaticLayout(text, textPaint, (int) desiredWidth, alignment, 1f, 0f, false);
			textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
		}

		invalidateSelf();
	}

	private boolean updateColor(int[] state)
	{
		// Picks the color for the given drawable state; returning true tells callers a redraw is
		// needed.
		final int color = colorStateList.getColorForState(state, -1);
		final Paint textPaint = this.textPaint;
		if (textPaint.getColor() != color)
		{
			textPaint.setColor(color);
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		// Replaces the layout size, so the intrinsic size now follows the bounds.
		textBounds.set(bounds);
	}

	@Override
	public boolean isStateful()
	{
		// Relies on colorStateList, which the constructor always sets.
		return colorStateList.isStateful();
	}

	@Override
	protected boolean onStateChange(int[] state)
	{
		return updateColor(state);
	}

	@Override
	public int getIntrinsicHeight()
	{
		return textBounds.isEmpty() ? -1 : textBounds.bottom - textBounds.top;
	}

	@Override
	public int getIntrinsicWidth()
	{
		return textBounds.isEmpty() ? -1 : textBounds.right - textBounds.left;
	}

	@Override
	public void draw(Canvas canvas)
	{
		final Rect textBounds = getBounds();

		// Translating to the bounds origin puts the layout, which draws at 0,0, in place;
		// restoreToCount undoes the translation.
		final int restoreTotal = canvas.save();
		canvas.translate(textBounds.left, textBounds.top);
		if (path == null)
			layout.draw(canvas);
		else
			canvas.drawTextOnPath(text.toString(), path, 0, 0, textPaint);
		canvas.restoreToCount(restoreTotal);
	}

	@Override
	public void setAlpha(int alpha)
	{
		if (textPaint.getAlpha() != alpha)
		{
			textPaint.setAlpha(alpha);
		}
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		if (textPaint.getColorFilter() != cf)
		{
			textPaint.setColorFilter(cf);
		}
	}

	/**
	 * Wraps the layout to the given pixel width instead of the natural width. The next change to
	 * text, size or typeface goes back to the natural width.
	 */
	public void setLayoutWidth(int width)
	{
		if (path != null)
		{
			layout = null;
			textBounds.setEmpty();
		}
		else
		{
			layout = new StaticLayout(text, textPaint, width, alignment, 1f, 0f, false);
			textBounds.set(0, 0, layout.getWidth(), layout.getHeight());
		}

		invalidateSelf();
	}
}
