/*
 * A centred spinner and message box meant to lie over other content. It shows either a
 * spinner-only loading state or a message-only no-result state and is hidden again with hide. Each
 * show method sets the visibility of both children as well as the frame, so the calls can come in
 * any order.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 盖在内容上的加载/无结果提示。初始为 GONE。
 */
public class ViewLoading extends FrameLayout {

    private ProgressBar progressBar;
    private TextView tvMsg;

    public ViewLoading(Context context) {
        this(context, null);
    }

    public ViewLoading(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);

        progressBar = new ProgressBar(context);
        box.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        tvMsg = new TextView(context);
        tvMsg.setTextColor(Color.DKGRAY);
        tvMsg.setTextSize(16);
        tvMsg.setGravity(Gravity.CENTER);
        box.addView(tvMsg, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Wrap-content with centre gravity keeps the box in the middle of the frame without
        // filling it.
        addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // 不拦截触摸：无结果时下面的列表仍可下拉刷新
        setVisibility(GONE);
    }

    /**
     * 显示加载中（转圈）
     */
    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        // The old message is cleared as well as hidden.
        tvMsg.setText("");
        tvMsg.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * 显示无结果提示（不转圈）
     */
    public void showNoResult(String msg) {
        // A null msg leaves the text view empty but still shown.
        progressBar.setVisibility(GONE);
        tvMsg.setText(msg);
        tvMsg.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Only the frame is hidden; the children keep their last state until the next show call.
     */
    public void hide() {
        setVisibility(GONE);
    }
}
