package com.mivorio.dev781143.app1014554;

import android.content.Context;

/**
 * The app's name as its manifest labels it.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /**
     * The string resource of the application's label.
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
