/*
 * An EditText that, once setDropDown has put an arrow at its right end, turns a finger lift over
 * that arrow into a drop-down callback instead of normal editing. Touches elsewhere, and all
 * touches before setDropDown, go to the normal EditText handling.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 输入框。setDropDown() 之后右端显示一个下拉箭头，点击箭头时回调 OnDropDownListener。
 */
public class ViewEditText extends EditText {

    public interface OnDropDownListener {
        void onDropDown();
    }

    /**
     * Set only by setDropDown and never cleared, so the arrow hit test stays active from then on.
     */
    private boolean dropDown = false;
    private OnDropDownListener onDropDownListener;

    public ViewEditText(Context context) {
        super(context);
    }

    public ViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 在右端显示下拉箭头
     */
    public void setDropDown() {
        dropDown = true;
        Drawable arrow = getResources().getDrawable(android.R.drawable.arrow_down_float);
        Drawable[] ds = getCompoundDrawables();
        // Keeps the existing left, top and bottom drawables and replaces only the right one; the
        // intrinsic-bounds call gives the arrow the bounds whose width onTouchEvent reads.
        setCompoundDrawablesWithIntrinsicBounds(ds[0], ds[1], arrow, ds[3]);
    }

    public void setOnDropDownListener(OnDropDownListener listener) {
        onDropDownListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dropDown && event.getAction() == MotionEvent.ACTION_UP) {
            Drawable arrow = getCompoundDrawables()[2];
            if (arrow != null) {
                // 箭头区域：从右内边距往左数箭头宽度（加上它与文字的间距）
                int left = getWidth() - getPaddingRight() - arrow.getBounds().width() - getCompoundDrawablePadding();
                // With width 300, right padding 10, arrow width 24 and drawable padding 8, left is
                // 258, so a lift at x 258 or more counts as an arrow tap.
                if (event.getX() >= left) {
                    // 以 CANCEL 结束这次触摸（取消长按等），不弹出输入法
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (onDropDownListener != null) {
                        onDropDownListener.onDropDown();
                    }
                    // Returning true consumes the lift, so the real ACTION_UP never reaches
                    // EditText.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }
}
