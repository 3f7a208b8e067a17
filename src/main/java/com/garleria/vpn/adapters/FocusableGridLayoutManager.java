package com.garleria.vpn.adapters;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid of list rows for TV screens, as many columns as fit.
 */
public class FocusableGridLayoutManager extends GridLayoutManager {

    public FocusableGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /** How many columns of that width (dp) fit the screen; at least one. */
    public static int calculateNoOfColumns(Context context, int columnWidthDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = metrics.widthPixels / metrics.density;
        return Math.max(1, (int) (screenWidthDp / columnWidthDp));
    }
}
