package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours and styles read from the current theme. */
final class ThemeUtils {

	/** Kinds of style: dark text on a light background, or light text on a dark one. */
	static final int KIND_LIGHT = 0;
	static final int KIND_DARK = 1;

	private ThemeUtils() {
	}

	/** The colour that a theme attribute gives, or -1 where it gives none. */
	static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, -1);
		} catch (UnsupportedOperationException e) {
			return -1;
		} finally {
			a.recycle();
		}
	}

	/** The resource that a theme attribute names, or 0. */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	/** The kind of a style, from the brightness of its primary text colour. */
	static int resolveStyle(Context context, int styleRes) {
		TypedArray a = context.obtainStyledAttributes(styleRes, new int[] { android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return brightness > 127 ? KIND_DARK : KIND_LIGHT;
	}

	static int getTextColor(int kind) {
		return kind == KIND_DARK ? 0xffffffff : 0xde000000;
	}

	/** The active colour at a lower opacity. */
	static int getInactiveColor(int kind, int activeColor) {
		int alpha = kind == KIND_DARK ? 0x80 : 0x61;
		return (activeColor & 0x00ffffff) | (alpha << 24);
	}
}
