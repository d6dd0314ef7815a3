/*
 * Checks how AspectRatioImageView sizes itself when it holds a 100 by 50 bitmap and is measured
 * with an exact 300 by 300 spec, first from the drawable's ratio alone and then capped by a
 * fraction of a named ancestor.
 */
package com.mivorio.dev781143.app1014554;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Puts the view in a 400 by 400 FrameLayout whose id is android.R.id.content, the id the
     * capped test names as parentView, then measures it exactly 300 wide and 300 high.
     */
    private AspectRatioImageView measure(AttributeSet attrs) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ancestor.addView(view);
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        int spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view;
    }

    @Test
    public void sizesItselfFromTheDrawablesAspectRatio() {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitToDrawable, "width|height")
                .build());

        // The width keeps the spec's 300 and the height follows the drawable's 2:1 ratio: 300 * 50
        // / 100 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void capsAtAFractionOfTheNamedAncestor() {
        AspectRatioImageView view = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitToDrawable, "width|height")
                .addAttribute(R.attr.parentView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());

        // A widthRatio of 0.5 of the ancestor's 400 gives 200, and the 2:1 ratio then gives 100
        // high.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
