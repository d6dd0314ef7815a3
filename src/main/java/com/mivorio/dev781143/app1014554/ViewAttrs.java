package com.mivorio.dev781143.app1014554;

/**
 * The app's styleable attribute sets, as the custom views read them.
 */
public final class ViewAttrs {

    public static final class StyleableIds {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }

}
