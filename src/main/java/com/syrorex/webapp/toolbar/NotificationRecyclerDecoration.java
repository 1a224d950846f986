/*
 * Item decoration whose one setting, fixed when it is built, is reported as the bottom offset of
 * every row, whatever the row's position or the list's state.
 */
package com.syrorex.webapp.toolbar;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the given space in pixels below each list item.
 */
public class NotificationRecyclerDecoration extends RecyclerView.ItemDecoration {
    public final int divHeight;

    public NotificationRecyclerDecoration(int divHeight) {
        this.divHeight = divHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the bottom edge is set, so the gap falls after every row, the last one included; a
        // divHeight of 0 adds no space at all.
        outRect.bottom = divHeight;
    }
}
