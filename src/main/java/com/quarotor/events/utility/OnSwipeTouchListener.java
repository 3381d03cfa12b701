package com.quarotor.events.utility;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Touch listener for a ListView that reports horizontal swipes together with the list position of
 * the row the swipe started on. Touches are never consumed, so the list still scrolls and clicks.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;
    private final ListView listView;

    public OnSwipeTouchListener(Context context, ListView listView) {
        this.listView = listView;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Only mostly horizontal flings that travel far and fast enough count as swipes.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                // The row is the one under the point where the swipe started.
                int position = listView.pointToPosition((int) e1.getX(), (int) e1.getY());
                if (position == AdapterView.INVALID_POSITION) {
                    return false;
                }

                if (diffX > 0) {
                    onSwipeRight(position);
                } else {
                    onSwipeLeft(position);
                }
                return true;
            }
            return false;
        }
    }

    public void onSwipeRight(int pos) {
    }

    public void onSwipeLeft(int pos) {
    }
}
