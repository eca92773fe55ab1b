/*
 * Gives every grid cell the same gap on all four sides, so neighbouring cells end up two gaps
 * apart.
 */
package com.dradario.teloletbuskekinian;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves a thin gap around every cell of a photo grid. */
final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    GridSpacingDecoration(Context context) {
        // One density-independent pixel rounded to whole pixels, e.g. a density of 2.625 gives 3.
        spacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
