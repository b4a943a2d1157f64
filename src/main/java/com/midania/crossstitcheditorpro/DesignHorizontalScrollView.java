/*
 * Horizontal scroll view whose touch interception and handling are both gated by a flag that is on
 * by default, so scrolling can be switched off at run time and gestures are left to child views.
 */
package com.midania.crossstitcheditorpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView for the design area whose scrolling can be disabled.
 */
public class DesignHorizontalScrollView extends HorizontalScrollView {

    private boolean scrollingEnabled = true;

    public DesignHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled, the short-circuit skips super entirely and returns false, so a drag never
        // moves the view.
        return isScrollingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isScrollingEnabled() && super.onTouchEvent(ev);
    }

    public void setEnableScrolling(boolean enableScroll) {
        scrollingEnabled = enableScroll;
    }
}
