/*
 * Wraps a ListView with a text header. Pulling down from the top past a threshold calls onRefresh,
 * and reaching the last row calls onLoadMore. The refreshing and loadingMore flags block repeat
 * calls until the owner calls onRefreshComplete or onLoadMoreComplete. The touch listener watches
 * the pull without consuming events, and the scroll listener checks for load-more.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、滑到底自动加载更多的列表。
 * mListView 只有一个表头（提示文字），所以列表项位置比数据下标大 1。
 */
public class PullDownListView extends LinearLayout {

    public interface OnRefreshListioner {
        void onRefresh();

        void onLoadMore();
    }

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_REFRESHING = "正在刷新…";

    /**
     * Public so callers can set the adapter and other list options directly.
     */
    public ListView mListView;
    private TextView tvHeader;

    private OnRefreshListioner refreshListioner;
    /**
     * Starts false, so setAutoLoadMore(true) is required before onLoadMore is ever called.
     */
    private boolean autoLoadMore = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;

    private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    // 手指按下时列表在顶端才记录起点，否则为 -1
    private float downY = -1;
    /**
     * 60 dp in pixels. Example: at density 2 this is 120 px.
     */
    private final float threshold;

    public PullDownListView(Context context) {
        this(context, null);
    }

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = 60 * context.getResources().getDisplayMetrics().density;

        mListView = new ListView(context);
        tvHeader = new TextView(context);
        tvHeader.setText(TEXT_PULL);
        tvHeader.setTextColor(Color.GRAY);
        tvHeader.setGravity(Gravity.CENTER);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        tvHeader.setPadding(pad, pad, pad, pad);
        // The false argument makes the header unselectable. It counts in getCount and
        // getHeaderViewsCount.
        mListView.addHeaderView(tvHeader, null, false);
        addView(mListView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A pull is only tracked if the list is at the top when the finger goes down.
                    downY = isAtTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Example: with threshold 120, moving from y 50 to y 200 at the top gives 150
                    // and refreshes once. downY is reset, so the same gesture cannot trigger
                    // again.
                    if (downY >= 0 && event.getY() - downY > threshold && isAtTop()) {
                        downY = -1;
                        startRefresh();
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        downY = -1;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    downY = -1;
                    break;
                default:
                    break;
                }
                // 不消费，列表照常滚动
                return false;
            }
        });

        // Both callbacks run checkLoadMore while a scroll is under way, and once more when the
        // list settles.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // 只响应用户滚动；布局变化引起的回调不算，免得数据不满一屏时不停加载
                if (scrollState != SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }
        });
    }

    public void setRefreshListioner(OnRefreshListioner listener) {
        refreshListioner = listener;
    }

    public void setAutoLoadMore(boolean auto) {
        autoLoadMore = auto;
    }

    /**
     * Without this call, refreshing stays true and blocks both later refreshes and load-more.
     */
    public void onRefreshComplete() {
        refreshing = false;
        tvHeader.setText(TEXT_PULL);
    }

    /**
     * Without this call, loadingMore stays true and onLoadMore is never called again.
     */
    public void onLoadMoreComplete() {
        loadingMore = false;
    }

    private boolean isAtTop() {
        if (mListView.getFirstVisiblePosition() != 0) {
            return false;
        }
        View first = mListView.getChildAt(0);
        // An empty list with no children counts as at the top.
        return first == null || first.getTop() >= mListView.getPaddingTop();
    }

    private void startRefresh() {
        // A pull during a refresh is ignored.
        if (refreshing) {
            return;
        }
        refreshing = true;
        tvHeader.setText(TEXT_REFRESHING);
        if (refreshListioner != null) {
            refreshListioner.onRefresh();
        }
    }

    private void checkLoadMore() {
        if (!autoLoadMore || loadingMore || refreshing || refreshListioner == null) {
            return;
        }
        int total = mListView.getCount();
        // 只有表头（没有数据）时不加载更多
        if (total <= mListView.getHeaderViewsCount()) {
            return;
        }
        // getCount includes the header. Example: header plus 10 rows gives 11, so a last visible
        // position of 10 triggers a load.
        if (mListView.getLastVisiblePosition() >= total - 1) {
            loadingMore = true;
            refreshListioner.onLoadMore();
        }
    }
}
