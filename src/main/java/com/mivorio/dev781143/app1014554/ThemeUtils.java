package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id an attribute of the context's theme points at, or 0 when the theme does not
     * set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }

        return value.resourceId;
    }

    /**
     * The context's theme with the style themeId laid over it.
     */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();

        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);

        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour halfway between color and the theme's primary colour: a colour dimmed against
     * the theme's background.
     */
    public static int blend(Resources.Theme theme, int color) {
        return ColorUtils.blendARGB(color, getColor(theme, R.attr.colorPrimary), 0.5f);
    }

    /**
     * The colour an attribute of the context's theme holds, or 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});

        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }
}
