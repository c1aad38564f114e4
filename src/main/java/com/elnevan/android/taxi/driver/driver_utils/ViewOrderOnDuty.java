/*
 * One page of pre-booked orders for the on-duty screen, inflated from view_order_on_duty with two
 * rows, a first and a next order. The constructor looks up the eight text views once, and each
 * setter writes its text straight into one of them. hideNextOrder removes the second row and its
 * divider when a page holds a single order.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elnevan.android.taxi.driver.R;

/**
 * 当班首页预约订单的一页，显示两单（layout_order_pre / layout_order_next）。
 */
public class ViewOrderOnDuty extends FrameLayout {

    private TextView tvPreTime, tvPreAddrStart, tvPreAddrEnd, tvPrePosition;
    private TextView tvNextTime, tvNextAddrStart, tvNextAddrEnd, tvNextPosition;

    public ViewOrderOnDuty(Context context) {
        super(context);
        // With attachToRoot true this frame becomes the parent of the inflated views, so the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.view_order_on_duty, this, true);
        tvPreTime = (TextView) findViewById(R.id.tv_pre_order_time);
        tvPreAddrStart = (TextView) findViewById(R.id.tv_pre_order_addr_start);
        tvPreAddrEnd = (TextView) findViewById(R.id.tv_pre_order_addr_end);
        tvPrePosition = (TextView) findViewById(R.id.tv_pre_order_position);
        tvNextTime = (TextView) findViewById(R.id.tv_next_order_time);
        tvNextAddrStart = (TextView) findViewById(R.id.tv_next_order_addr_start);
        tvNextAddrEnd = (TextView) findViewById(R.id.tv_next_order_addr_end);
        tvNextPosition = (TextView) findViewById(R.id.tv_next_order_position);
    }

    public void setPreOrderTime(String text) {
        tvPreTime.setText(text);
    }

    public void setPreOrderAddrStart(String text) {
        tvPreAddrStart.setText(text);
    }

    public void setPreOrderAddrEnd(String text) {
        tvPreAddrEnd.setText(text);
    }

    public void setPreOrderPosition(String text) {
        tvPrePosition.setText(text);
    }

    public void setNextOrderTime(String text) {
        tvNextTime.setText(text);
    }

    public void setNextOrderAddrStart(String text) {
        tvNextAddrStart.setText(text);
    }

    public void setNextOrderAddrEnd(String text) {
        tvNextAddrEnd.setText(text);
    }

    public void setNextOrderPosition(String text) {
        tvNextPosition.setText(text);
    }

    /**
     * 本页只有一单时隐藏下面一行
     */
    public void hideNextOrder() {
        // Nothing in this class shows these views again, so a reused page keeps the second row
        // hidden.
        findViewById(R.id.layout_order_next).setVisibility(View.GONE);
        findViewById(R.id.view_order_divider).setVisibility(View.GONE);
    }
}
