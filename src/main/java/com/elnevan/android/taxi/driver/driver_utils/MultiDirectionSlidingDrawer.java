/*
 * Vertical drawer layout. Child 0 is the collapsible content, and every later child is a handle
 * that stays visible. A vertical swipe starting on the handle area, tracked by trackSwipe from
 * both the intercept and touch paths, opens or closes the drawer. animateOpen and animateClose
 * toggle visibility at once, then play short translate animations so the change looks like a
 * slide.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * 竖直抽屉：第一个子控件是抽屉内容，其余子控件是始终显示的把手。
 * 打开时内容可见，关闭时内容 GONE。在把手上下滑可开合。
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private static final int ANIM_DURATION = 200;

    /**
     * Corrected in onFinishInflate from the inflated content's visibility.
     */
    private boolean opened = true;
    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;

    // 把手上的滑动
    private final float swipeDistance;
    /**
     * A value of -1 means no swipe is being tracked in the current gesture.
     */
    private float downY = -1;

    public MultiDirectionSlidingDrawer(Context context) {
        this(context, null);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 30 dp in pixels. Example: at density 3 this is 90 px.
        swipeDistance = 30 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContent();
        // With no children the drawer counts as open.
        opened = content == null || content.getVisibility() == VISIBLE;
    }

    private View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        onDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        onDrawerCloseListener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Fires the listener even if the drawer is already open.
     */
    public void open() {
        View content = getContent();
        if (content != null) {
            content.setVisibility(VISIBLE);
        }
        opened = true;
        if (onDrawerOpenListener != null) {
            onDrawerOpenListener.onDrawerOpened();
        }
    }

    public void animateOpen() {
        open();
        View content = getContent();
        // getHeight is the last laid-out height. A never-laid-out view gives 0, so the drawer
        // opens without animation.
        int h = content == null ? 0 : content.getHeight();
        if (h > 0) {
            // 内容与把手从上方滑下
            for (int i = 0; i < getChildCount(); i++) {
                // Every child starts h pixels higher and moves to its new place, so the content
                // appears to drop in with the handles.
                slide(getChildAt(i), -h);
            }
        }
    }

    private void close() {
        View content = getContent();
        if (content != null) {
            content.setVisibility(GONE);
        }
        opened = false;
        if (onDrawerCloseListener != null) {
            onDrawerCloseListener.onDrawerClosed();
        }
    }

    public void animateClose() {
        View content = getContent();
        // Measured before close sets GONE. An already hidden content gives 0, so nothing animates.
        int h = content == null || content.getVisibility() != VISIBLE ? 0 : content.getHeight();
        close();
        if (h > 0) {
            // 把手从原位置滑上去
            for (int i = 1; i < getChildCount(); i++) {
                // Handles start at their old offset h below and rise into the space the content
                // left. Index 0 is skipped because the content is now gone.
                slide(getChildAt(i), h);
            }
        }
    }

    private void slide(View v, float fromY) {
        TranslateAnimation anim = new TranslateAnimation(0, 0, fromY, 0);
        anim.setDuration(ANIM_DURATION);
        v.startAnimation(anim);
    }

    /** 触点是否在把手区域（内容以下） */
    private boolean onHandle(MotionEvent ev) {
        View content = getContent();
        // With the content hidden the handle area starts at 0, so a touch anywhere counts.
        int handleTop = content == null || content.getVisibility() == GONE ? 0 : content.getBottom();
        return ev.getY() >= handleTop;
    }

    /** 跟踪把手上的竖直滑动，滑够距离后开合；返回是否已处理 */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A touch-down off the handle stores -1, so the rest of that gesture is ignored.
            downY = onHandle(ev) ? ev.getY() : -1;
            break;
        case MotionEvent.ACTION_MOVE:
            if (downY >= 0) {
                float dy = ev.getY() - downY;
                // A negative dy means the finger moved up, which closes the drawer. Example: with
                // swipeDistance 90, moving from y 200 to y 100 gives dy -100 and closes. Resetting
                // downY means one gesture toggles at most once.
                if (dy < -swipeDistance) {
                    downY = -1;
                    if (opened) {
                        animateClose();
                    }
                    // Returns true even when the drawer is already closed, so the gesture is
                    // consumed either way.
                    return true;
                } else if (dy > swipeDistance) {
                    downY = -1;
                    if (!opened) {
                        animateOpen();
                    }
                    return true;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            downY = -1;
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Once trackSwipe returns true the drawer takes over the gesture, and the child under the
     * finger receives ACTION_CANCEL.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 把手上的按钮先拿到按下事件；滑够距离时由抽屉接管
        return trackSwipe(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // && binds tighter than ||. The drawer claims a touch-down while a swipe is being tracked;
        // it never claims an untracked touch-down, and other events fall back to the LinearLayout
        // default.
        trackSwipe(ev);
        // 把手上没有子控件接收的按下事件由抽屉接收，以便收到后续滑动
        return downY >= 0 || ev.getAction() != MotionEvent.ACTION_DOWN && super.onTouchEvent(ev);
    }
}
