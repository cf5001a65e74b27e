/*
 * Stand-in for com.chauthai.swipereveallayout (not served by the registries reachable here): a row
 * that a horizontal swipe to the left opens, showing its first child (the view beneath, laid out at
 * the right edge) from under its last child (the main view). Written for ResultAdapter's rows.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    private final int touchSlop;
    private float downX;
    private float startOffset;
    private boolean dragging;
    private boolean open;
    ViewBinderHelper binder;
    String key;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    private int revealWidth() {
        return getChildAt(0).getWidth();
    }

    void setOpen(boolean open) {
        this.open = open;
        if (!open)
            mainView().setTranslationX(0);
        else if (revealWidth() > 0)
            mainView().setTranslationX(-revealWidth());
        else // not laid out yet: slide once the sizes are known
            post(() -> mainView().setTranslationX(this.open ? -revealWidth() : 0));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                break;
        }
        // while closed, the view beneath gets no touches: they are this layout's
        return dragging || !open;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfMoved(ev)) {
                    float offset = startOffset + ev.getX() - downX;
                    mainView().setTranslationX(Math.max(-revealWidth(), Math.min(0, offset)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // a tap closes an open row; a drag settles on the nearer side
                boolean opened = dragging && mainView().getTranslationX() < -revealWidth() / 2f;
                dragging = false;
                setOpen(opened);
                if (binder != null)
                    binder.onStateChanged(this, opened);
                return true;
        }
        return true;
    }

    private void touchDown(MotionEvent ev) {
        downX = ev.getX();
        startOffset = mainView().getTranslationX();
        dragging = false;
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }
}
