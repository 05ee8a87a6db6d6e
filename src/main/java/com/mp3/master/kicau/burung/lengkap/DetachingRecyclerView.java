package com.mp3.master.kicau.burung.lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Subclass of {@link RecyclerView} that detaches its adapter when it is
 * detached from a window.
 */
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
        // Runs after the superclass detach. Dropping the adapter and recycling its views means the
        // list shows nothing if reattached, until an adapter is set again.
        super.onDetachedFromWindow();

        // Swap in a null adapter
        swapAdapter(null, true);
    }
}
