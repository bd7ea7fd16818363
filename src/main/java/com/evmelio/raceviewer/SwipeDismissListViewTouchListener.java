/*
 * Turns sideways drags on a ListView's rows into dismissals. On touch-down it picks the row under
 * the finger and keeps it only if canDismiss allows that position. On moves it starts a swipe once
 * the drag passes the touch slop and is mostly sideways, then slides the row with the finger. On
 * lift it dismisses a row moved more than half its width and otherwise puts it back. The listener
 * from makeScrollListener shares the paused flag with onTouch, so pausing during scrolls happens
 * only if that listener is installed on the same list.
 */
package com.evmelio.raceviewer;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a ListView row be swiped sideways to dismiss it. A row dragged past half its width is
 * handed to the callbacks by its tag; a shorter drag springs back. While the list scrolls,
 * swiping is paused, and the end of a scroll is reported through onStopScrolling.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss gates a row at touch-down; on a dismissal onDismissIdentifier is called first
     * with the row's tag, then onDismiss with a one-element array holding its position.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        /** The dismissed row's tag, as the adapter set it. */
        void onDismissIdentifier(ListView listView, Object rowTag);

        /**
         * Called each time the list's scroll state turns idle.
         */
        void onStopScrolling();

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels, scaled for the screen's density, that a finger must travel sideways
     * before a drag counts as a swipe.
     */
    private final int mSlop;

    /**
     * Set only by the scroll listener; while true, new touches and moves are ignored.
     */
    private boolean mPaused;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * mDownView null means no row is tracked for the current gesture; reset returns both fields to
     * this state.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    private View mDownView;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
    }

    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only a finger-driven scroll pauses; a fling or idle state clears the flag.
                mPaused = (scrollState == SCROLL_STATE_TOUCH_SCROLL);
                if (scrollState == SCROLL_STATE_IDLE) {
                    mCallbacks.onStopScrolling();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touch-down is never consumed, so the list still handles taps and scrolling.
                if (mPaused) {
                    return false;
                }
                // getX and getY are in the list's own coordinates, matching the hit rects findRow
                // checks.
                mDownView = findRow((int) event.getX(), (int) event.getY());
                if (mDownView != null) {
                    // Raw screen coordinates are used for the deltas so the row's own translation
                    // does not shift the measured distance.
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    // A refused row is dropped, so the following moves and the lift ignore it.
                    if (!mCallbacks.canDismiss(mDownPosition)) {
                        mDownView = null;
                    }
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mDownView == null || mPaused) {
                    return false;
                }
                float deltaX = event.getRawX() - mDownX;
                // Example: with a slop of 16, a move 30 px sideways and 10 px down starts a swipe
                // because 10 is under 15; 30 sideways and 20 down does not. The disallow call
                // keeps the list from taking the gesture as a scroll.
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(event.getRawY() - mDownY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    // Consuming moves once swiping stops the list from also reacting to them.
                    mDownView.setTranslationX(deltaX);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
                boolean handled = mSwiping;
                // Example: a row 400 px wide is dismissed once the finger ends more than 200 px
                // away, in either direction.
                if (mSwiping && Math.abs(event.getRawX() - mDownX) > mDownView.getWidth() / 2f) {
                    View row = mDownView;
                    // The offset is cleared before the callbacks so the row view is not left
                    // shifted.
                    row.setTranslationX(0);
                    mCallbacks.onDismissIdentifier(mListView, row.getTag());
                    mCallbacks.onDismiss(mListView, new int[]{mDownPosition});
                } else if (mDownView != null) {
                    mDownView.setTranslationX(0);
                }
                // Per-gesture state is cleared after every lift, dismissed or not.
                reset();
                return handled;

            // A cancelled gesture never dismisses; the row just springs back.
            case MotionEvent.ACTION_CANCEL:
                if (mDownView != null) {
                    mDownView.setTranslationX(0);
                }
                reset();
                return false;
        }
        return false;
    }

    private void reset() {
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    /** The row under a point in the list's own coordinates, or null. */
    private View findRow(int x, int y) {
        // Walks the laid-out children and returns the first whose hit rect holds the point; a
        // point in a gap or past the last row gives null.
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }
}
