// Stand-in for the ResideMenu library (the side-menu library isn't served): wraps an activity's window content with a side menu that a button or a horizontal swipe opens.
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * The menus lie under the content. While a menu is open the content is scaled by the scale value
 * and shifted aside (right for the left menu), a tap on the content closes it, and the content
 * gets no other touches.
 */
public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {

        void openMenu();

        void closeMenu();
    }

    // the part of the width the content moves aside while a menu is open
    private static final float CONTENT_SHIFT = 0.55f;

    private final List<List<ResideMenuItem>> menuItems = new ArrayList<List<ResideMenuItem>>();
    private final ScrollView[] menuViews = new ScrollView[2];
    private final LinearLayout[] menuLayouts = new LinearLayout[2];
    private final boolean[] swipeDisabled = new boolean[2];
    private final List<View> ignoredViews = new ArrayList<View>();
    private View contentView;
    private OnMenuListener menuListener;
    private float scaleValue = 0.5f;
    private boolean opened = false;
    private int openDirection = DIRECTION_LEFT;

    // the gesture in progress
    private float downX;
    private float downY;
    private boolean ignoringGesture;
    private boolean swiped;
    private boolean tappingContent;
    private final int touchSlop;

    public ResideMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        for (int direction = DIRECTION_LEFT; direction <= DIRECTION_RIGHT; direction++) {
            menuItems.add(new ArrayList<ResideMenuItem>());
            menuLayouts[direction] = new LinearLayout(context);
            menuLayouts[direction].setOrientation(LinearLayout.VERTICAL);
            menuViews[direction] = new ScrollView(context);
            menuViews[direction].addView(menuLayouts[direction]);
            menuViews[direction].setVisibility(GONE);
            addView(menuViews[direction], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | (direction == DIRECTION_LEFT ? Gravity.LEFT : Gravity.RIGHT)));
        }
    }

    /**
     * Moves the activity's window content into this view, above the menus, and puts this view in
     * its place.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        contentView = decorView.getChildAt(0);
        decorView.removeViewAt(0);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decorView.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBackground(int imageResource) {
        setBackgroundResource(imageResource);
    }

    public void setMenuListener(OnMenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        menuItems.get(direction).add(menuItem);
        menuLayouts[direction].addView(menuItem);
    }

    public List<ResideMenuItem> getMenuItems(int direction) {
        return menuItems.get(direction);
    }

    public void setSwipeDirectionDisable(int direction) {
        swipeDisabled[direction] = true;
    }

    public void addIgnoredView(View v) {
        ignoredViews.add(v);
    }

    public void clearIgnoredViewList() {
        ignoredViews.clear();
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * The scale and shift apply at once here, where the library animates them.
     */
    public void openMenu(int direction) {
        opened = true;
        openDirection = direction;
        menuViews[direction].setVisibility(VISIBLE);
        menuViews[1 - direction].setVisibility(GONE);
        int width = getWidth();
        contentView.setPivotX(direction == DIRECTION_LEFT ? 0 : width);
        contentView.setPivotY(getHeight() / 2f);
        contentView.setScaleX(scaleValue);
        contentView.setScaleY(scaleValue);
        contentView.setTranslationX((direction == DIRECTION_LEFT ? 1 : -1) * width * CONTENT_SHIFT);
        if (menuListener != null) {
            menuListener.openMenu();
        }
    }

    /**
     * Also instant, where the library animates the content back to full size.
     */
    public void closeMenu() {
        opened = false;
        menuViews[DIRECTION_LEFT].setVisibility(GONE);
        menuViews[DIRECTION_RIGHT].setVisibility(GONE);
        contentView.setScaleX(1f);
        contentView.setScaleY(1f);
        contentView.setTranslationX(0f);
        if (menuListener != null) {
            menuListener.closeMenu();
        }
    }

    /**
     * The activity passes every touch here. A horizontal swipe that starts outside the ignored
     * views opens the menu on the side it moves away from, or closes an open menu; the views below
     * then get a cancel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiped = false;
                ignoringGesture = isInIgnoredView(ev);
                tappingContent = opened && isInContent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    tappingContent = false;
                }
                // The menu opens or closes in one step once the swipe passes three touch slops;
                // the library instead scales the content along with the finger and settles on
                // release.
                if (!swiped && !ignoringGesture && Math.abs(dx) > touchSlop * 3 && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                    if (opened) {
                        if (direction != openDirection) {
                            swiped = true;
                            closeMenu();
                        }
                    } else if (!swipeDisabled[direction]) {
                        swiped = true;
                        openMenu(direction);
                    }
                    if (swiped) {
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tappingContent && !swiped) {
                    tappingContent = false;
                    closeMenu();
                    return true;
                }
                break;
        }
        if (swiped || (opened && isInContent(ev))) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View v : ignoredViews) {
            if (v.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private boolean isInContent(MotionEvent ev) {
        float left = contentView.getX() + contentView.getPivotX() * (1 - contentView.getScaleX());
        float right = left + contentView.getWidth() * contentView.getScaleX();
        return ev.getX() >= left && ev.getX() < right;
    }
}
