/*
 * Slides a BottomNavigationView below the bottom edge while nested content is scrolled down, and
 * back into place when it is scrolled up, as a CoordinatorLayout behavior attached to that view.
 * The coordinator asks onStartNestedScroll whether to follow a scroll, then passes each pre-scroll
 * delta to onNestedPreScroll, which picks hide or show from the sign of dy.
 */
package com.syrorex.webapp.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {

    public BottomNavigationBehavior() {
        super();
    }

    /**
     * This constructor lets the behavior be named in a layout attribute and created by the
     * coordinator during inflation.
     */
    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
        return dependency instanceof FrameLayout;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView
            child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes) {
        // Only a purely vertical scroll is followed; a mask that also contains the horizontal axis
        // fails this equality.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull BottomNavigationView
            child, @NonNull View target, int dx, int dy, @NonNull int[] consumed) {
        // Nothing is written to consumed, so the scrolling view still gets the whole delta; a dy
        // of zero leaves the bar where it is.
        if (dy < 0) {
            showBottomNavigationView(child);
        } else if (dy > 0) {
            hideBottomNavigationView(child);
        }
    }

    public final void hideBottomNavigationView(BottomNavigationView view) {
        // Translating by the view's own height puts it fully below its laid-out position.
        view.animate().translationY(view.getHeight());
    }

    public final void showBottomNavigationView(BottomNavigationView view) {
        view.animate().translationY(0);
    }
}
