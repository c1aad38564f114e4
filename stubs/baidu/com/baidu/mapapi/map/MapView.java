// Stand-in for the Baidu SDK class MapView: a plain FrameLayout that holds a BaiduMap and a
// ZoomControls child, and paints a light grey ground with a caption of the centre and zoom,
// the route lines, their ends and the own position, scaled around the map centre. No tiles.
// This is not the SDK.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.Locale;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        addView(new ZoomControls(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.END));
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        invalidate();
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(235, 235, 235));
        MapStatus status = map.getMapStatus();
        LatLng c = status.target;
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(28f);
        canvas.drawText(c == null ? String.format(Locale.US, "地图 (stand-in) -,- %.1f", status.zoom)
                : String.format(Locale.US, "地图 (stand-in) %.5f,%.5f %.1f", c.latitude, c.longitude,
                status.zoom), 10f, 36f, paint);
        if (c == null) {
            return;
        }
        // Pixels per degree of longitude at this zoom (256 px world at zoom 0), Mercator-ish in y.
        double px = 256 * Math.pow(2, status.zoom) / 360.0;
        double py = px / Math.cos(Math.toRadians(c.latitude));
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStrokeWidth(8f);
        for (DrivingRouteLine line : map.getRouteLines()) {
            float x1 = (float) (cx + (line.getStart().longitude - c.longitude) * px);
            float y1 = (float) (cy - (line.getStart().latitude - c.latitude) * py);
            float x2 = (float) (cx + (line.getEnd().longitude - c.longitude) * px);
            float y2 = (float) (cy - (line.getEnd().latitude - c.latitude) * py);
            paint.setColor(Color.rgb(60, 120, 220));
            canvas.drawLine(x1, y1, x2, y2, paint);
            paint.setColor(Color.rgb(0, 150, 0));
            canvas.drawCircle(x1, y1, 12f, paint);
            paint.setColor(Color.rgb(220, 120, 0));
            canvas.drawCircle(x2, y2, 12f, paint);
        }
        MyLocationData me = map.getMyLocationData();
        if (me != null && map.isMyLocationEnabled()) {
            paint.setColor(Color.RED);
            canvas.drawCircle((float) (cx + (me.longitude - c.longitude) * px),
                    (float) (cy - (me.latitude - c.latitude) * py), 14f, paint);
        }
    }
}
