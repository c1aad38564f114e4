/*
 * A SurfaceView that draws a bar chart of StatisticsMessage entries: one bar per entry, its value
 * above, its time below, and the unit label at the end of the x axis. The entries and unit are
 * fixed at construction. The same drawChart routine paints on the surface whenever it is created
 * or resized, and on the ordinary view canvas through draw. Values are parsed as doubles and every
 * bar is scaled against the tallest one.
 */
package com.elnevan.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 收入统计柱状图：每项一根柱子，柱下为时间，柱上为数值，横轴末端为单位。
 */
public class ViewGraphical extends SurfaceView implements SurfaceHolder.Callback {

    private static final int HEIGHT_DP = 240;

    private final String unitLabel;
    // 复制一份：调用者会清空并复用自己的列表
    private final ArrayList<StatisticsMessage> data = new ArrayList<StatisticsMessage>();
    private final float density;

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * There is no setter for the data or the unit, so new figures need a new view.
     */
    public ViewGraphical(Context context, AttributeSet attrs, String unitLabel, LinkedList<StatisticsMessage> list) {
        super(context, attrs);
        this.unitLabel = unitLabel == null ? "" : unitLabel;
        if (list != null) {
            data.addAll(list);
        }
        density = context.getResources().getDisplayMetrics().density;

        axisPaint.setColor(Color.GRAY);
        axisPaint.setStrokeWidth(Math.max(1, density));
        barPaint.setColor(0xFFF39800);
        barPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFCFD8DC);   // 浅色字：图画在深色背景上
        textPaint.setTextAlign(Paint.Align.CENTER);

        // A transparent format lets the layout behind show through wherever the cleared surface
        // has no drawing.
        getHolder().setFormat(PixelFormat.TRANSPARENT);
        getHolder().addCallback(this);
        // 也在 draw(Canvas) 中画，软件截图时同样可见
        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified or zero width falls back to the screen width.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        // The default is 240 dp in pixels, rounded: at density 2 that is 480.5, cast to 480.
        // EXACTLY replaces it and AT_MOST caps it.
        int height = (int) (HEIGHT_DP * density + 0.5f);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        drawOnSurface(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        drawOnSurface(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void drawOnSurface(SurfaceHolder holder) {
        // When lockCanvas gives no canvas, this frame is skipped.
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            // Clearing first removes the previous frame, since a locked canvas can still hold old
            // pixels.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            drawChart(canvas);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * 不调用 super.draw()：SurfaceView 的 draw 会在窗口上挖一个透明洞，
     * 这里直接把图画进窗口，这样无论 Z 序如何图都显示在布局背景之上。
     */
    @Override
    public void draw(Canvas canvas) {
        drawChart(canvas);
    }

    public void drawChart(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float left = 16 * density;
        float top = 24 * density;
        float bottom = height - 28 * density;
        textPaint.setTextSize(12 * density);
        float unitWidth = textPaint.measureText(unitLabel);
        // The x axis stops short of the right edge by the unit label's width plus 12 dp, leaving
        // room for the label drawn after it.
        float axisEnd = width - unitWidth - 12 * density;
        // A view too small for these margins gets nothing drawn.
        if (bottom <= top || axisEnd <= left) {
            return;
        }

        // 坐标轴
        canvas.drawLine(left, bottom, axisEnd, bottom, axisPaint);
        canvas.drawLine(left, top, left, bottom, axisPaint);
        // 横轴末端的单位
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(unitLabel, axisEnd + 4 * density, bottom + 4 * density, textPaint);
        textPaint.setTextAlign(Paint.Align.CENTER);

        int n = data.size();
        if (n == 0) {
            canvas.drawText("暂无数据", (left + axisEnd) / 2, (top + bottom) / 2, textPaint);
            return;
        }

        double[] values = new double[n];
        double max = 0;
        for (int i = 0; i < n; i++) {
            values[i] = parse(data.get(i).getValue());
            if (values[i] > max) {
                max = values[i];
            }
        }
        // If every value is zero, negative or unparsable, max becomes 1, so the division below is
        // defined and no bar is taller than zero.
        if (max <= 0) {
            max = 1;
        }

        // Each entry gets an equal share of the axis, and its bar fills the middle 60% of that
        // share.
        float slot = (axisEnd - left) / n;
        float barWidth = slot * 0.6f;
        float chartHeight = bottom - top;

        // 文字缩小到能放进每格
        float textSize = 12 * density;
        textPaint.setTextSize(textSize);
        float widest = 0;
        for (int i = 0; i < n; i++) {
            StatisticsMessage m = data.get(i);
            widest = Math.max(widest, textPaint.measureText(nullToEmpty(m.getTime())));
            widest = Math.max(widest, textPaint.measureText(nullToEmpty(m.getValue())));
        }
        // For example at density 1, with a slot of 40 and a widest label of 50, the size becomes
        // 12 × 38 / 50 = 9.12. It never goes below 6 dp, so very long labels can still overlap.
        if (widest > slot * 0.95f) {
            textSize = Math.max(6 * density, textSize * slot * 0.95f / widest);
            textPaint.setTextSize(textSize);
        }

        for (int i = 0; i < n; i++) {
            StatisticsMessage m = data.get(i);
            float cx = left + slot * i + slot / 2;
            // For example, values 50 and 100 over a 200 px chart give bars of 100 and 200 px.
            float barHeight = (float) (values[i] / max * chartHeight);
            float barTop = bottom - barHeight;
            // A zero or negative value draws no bar, and its value text sits next to the axis.
            if (barHeight > 0) {
                canvas.drawRect(cx - barWidth / 2, barTop, cx + barWidth / 2, bottom, barPaint);
            }
            // 柱上数值
            canvas.drawText(nullToEmpty(m.getValue()), cx, barTop - 4 * density, textPaint);
            // 柱下时间
            canvas.drawText(nullToEmpty(m.getTime()), cx, bottom + textSize + 4 * density, textPaint);
        }
    }

    /**
     * A null or non-numeric string counts as 0 instead of stopping the drawing.
     */
    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
