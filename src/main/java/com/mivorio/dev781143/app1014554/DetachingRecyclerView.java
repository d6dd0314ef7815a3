/*
 * Makes a RecyclerView release its adapter when it leaves a window, recycling its item views so
 * the detached view stops showing or holding adapter content.
 */
package com.mivorio.dev781143.app1014554;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true recycles the current item views instead of keeping them; after reattaching,
        // the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }

}
