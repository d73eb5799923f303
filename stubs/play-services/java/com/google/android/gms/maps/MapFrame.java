// Stands in for Google Play services (the map renderer), plain, for Robolectric.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map view that SupportMapFragment returns: a plain background, the polylines drawn on it,
 * each marker as an ImageView whose tag is its Marker (its icon's bottom centre on the marker's
 * point), and the open info window as a view tagged "info_window" above its marker. Its own
 * children come first, so views that others add later stay on top. No tiles, no gestures beyond
 * taps.
 */
final class MapFrame extends FrameLayout {

    static final String INFO_WINDOW_TAG = "info_window";

    private final GoogleMap map;
    private final Map<Marker, MarkerView> markerViews = new HashMap<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private View infoWindow;
    private Marker infoWindowMarker;
    private Bitmap defaultMarkerBitmap;
    private boolean laidOut;
    private boolean touched;
    private float lastTouchX;
    private float lastTouchY;

    MapFrame(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(0xffe8e6e1);
        setWillNotDraw(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTap();
            }
        });
    }

    // Markers.

    void addMarkerView(Marker marker) {
        Bitmap icon = iconOf(marker);
        MarkerView view = new MarkerView(getContext());
        view.setTag(marker);
        view.show(icon);
        view.setVisibility(marker.isVisible() ? VISIBLE : GONE);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onMarkerTapped((Marker) v.getTag());
            }
        });
        // Marker views come first, in the order they were added; the info window follows them.
        addView(view, markerViews.size(), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        markerViews.put(marker, view);
        placeMarker(view, marker, map.getProjection());
        invalidate();
    }

    /**
     * After a marker's position, icon or visibility changed.
     */
    void updateMarkerView(Marker marker) {
        MarkerView view = markerViews.get(marker);
        if (view == null) {
            return;
        }
        view.show(iconOf(marker));
        view.setVisibility(marker.isVisible() ? VISIBLE : GONE);
        Projection projection = map.getProjection();
        placeMarker(view, marker, projection);
        if (marker.equals(infoWindowMarker)) {
            placeInfoWindow(projection);
        }
        invalidate();
    }

    private Bitmap iconOf(Marker marker) {
        Bitmap icon = marker.getIconBitmap(getContext());
        return icon != null ? icon : defaultMarkerBitmap();
    }

    void removeMarkerView(Marker marker) {
        MarkerView view = markerViews.remove(marker);
        if (view != null) {
            removeView(view);
        }
    }

    /**
     * A marker's view: its icon, set again only when the bitmap changes.
     */
    private static final class MarkerView extends ImageView {

        private Bitmap shown;

        MarkerView(Context context) {
            super(context);
        }

        void show(Bitmap icon) {
            if (icon != shown) {
                shown = icon;
                setImageBitmap(icon);
            }
        }
    }

    /**
     * A red pin, for markers without an icon.
     */
    private Bitmap defaultMarkerBitmap() {
        if (defaultMarkerBitmap == null) {
            float dp = getResources().getDisplayMetrics().density;
            int width = Math.max(1, Math.round(22 * dp));
            int height = Math.max(1, Math.round(36 * dp));
            float radius = width / 2.0f;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffe53935);
            Path pin = new Path();
            pin.moveTo(radius, height);
            pin.lineTo(width * 0.08f, radius * 1.4f);
            pin.lineTo(width * 0.92f, radius * 1.4f);
            pin.close();
            canvas.drawPath(pin, paint);
            canvas.drawCircle(radius, radius, radius, paint);
            paint.setColor(0xff8e0000);
            canvas.drawCircle(radius, radius, radius * 0.35f, paint);
            defaultMarkerBitmap = bitmap;
        }
        return defaultMarkerBitmap;
    }

    // The info window.

    /**
     * Shows the window above the marker; framed puts it in a plain white box. Only one at a time.
     */
    void showInfoWindow(final Marker marker, View content, boolean framed) {
        hideInfoWindow();
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        FrameLayout window = new InfoWindowFrame(getContext());
        window.setTag(INFO_WINDOW_TAG);
        if (framed) {
            float dp = getResources().getDisplayMetrics().density;
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.WHITE);
            box.setStroke(Math.max(1, Math.round(dp)), 0xffbdbdbd);
            box.setCornerRadius(3 * dp);
            window.setBackground(box);
            int padding = Math.round(8 * dp);
            window.setPadding(padding, padding, padding, padding);
        }
        ViewGroup.LayoutParams params = content.getLayoutParams();
        window.addView(content, params != null ? new LayoutParams(params) : new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.onInfoWindowTapped(marker);
            }
        });
        addView(window, markerViews.size(), new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindow = window;
        infoWindowMarker = marker;
        placeInfoWindow(map.getProjection());
        invalidate();
    }

    void hideInfoWindow() {
        if (infoWindow != null) {
            removeView(infoWindow);
            infoWindow = null;
            infoWindowMarker = null;
        }
    }

    /**
     * The title in bold over the snippet, for markers whose adapter gives no view.
     */
    View defaultInfoContents(Marker marker) {
        LinearLayout contents = new LinearLayout(getContext());
        contents.setOrientation(LinearLayout.VERTICAL);
        if (marker.getTitle() != null) {
            TextView title = new TextView(getContext());
            title.setText(marker.getTitle());
            title.setTextColor(Color.BLACK);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            contents.addView(title);
        }
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.GRAY);
            snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            contents.addView(snippet);
        }
        return contents;
    }

    /**
     * Takes every touch, so a tap anywhere on the window is a tap on the window, as on a device
     * where the window is a picture.
     */
    private static final class InfoWindowFrame extends FrameLayout {

        InfoWindowFrame(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return true;
        }
    }

    // Placing and drawing.

    /**
     * Puts the marker views and the info window where the camera shows their points.
     */
    void placeChildren() {
        Projection projection = map.getProjection();
        for (Map.Entry<Marker, MarkerView> entry : markerViews.entrySet()) {
            placeMarker(entry.getValue(), entry.getKey(), projection);
        }
        placeInfoWindow(projection);
        invalidate();
    }

    /**
     * The bottom centre of the icon on the marker's point.
     */
    private void placeMarker(MarkerView view, Marker marker, Projection projection) {
        if (view.getVisibility() == GONE) {
            return;
        }
        PointF point = projection.toScreenLocation(marker.getPosition());
        measureChild(view);
        int left = Math.round(point.x - view.getMeasuredWidth() / 2.0f);
        int top = Math.round(point.y) - view.getMeasuredHeight();
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * The bottom centre of the window on the top centre of its marker's icon.
     */
    private void placeInfoWindow(Projection projection) {
        if (infoWindow == null) {
            return;
        }
        MarkerView markerView = markerViews.get(infoWindowMarker);
        PointF point = projection.toScreenLocation(infoWindowMarker.getPosition());
        int markerHeight = markerView == null ? 0 : markerView.getMeasuredHeight();
        measureChild(infoWindow);
        int left = Math.round(point.x - infoWindow.getMeasuredWidth() / 2.0f);
        int bottom = Math.round(point.y) - markerHeight;
        infoWindow.layout(left, bottom - infoWindow.getMeasuredHeight(),
                left + infoWindow.getMeasuredWidth(), bottom);
    }

    private void measureChild(View child) {
        int width = getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getHeight() > 0
                ? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChildren();
        if (!laidOut && getWidth() > 0 && getHeight() > 0) {
            laidOut = true;
            post(new Runnable() {
                @Override
                public void run() {
                    map.onViewLaidOut();
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<PolylineOptions> polylines = map.getPolylines();
        if (polylines.isEmpty()) {
            return;
        }
        Projection projection = map.getProjection();
        for (PolylineOptions line : polylines) {
            linePath.reset();
            boolean first = true;
            for (LatLng point : line.getPoints()) {
                PointF screen = projection.toScreenLocation(point);
                if (first) {
                    linePath.moveTo(screen.x, screen.y);
                    first = false;
                } else {
                    linePath.lineTo(screen.x, screen.y);
                }
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(linePath, linePaint);
        }
    }

    // Taps on the map itself.

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            touched = true;
            lastTouchX = event.getX();
            lastTouchY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /**
     * The point under the last touch, or under the centre when the click came without one.
     */
    private void onTap() {
        float x = touched ? lastTouchX : getWidth() / 2.0f;
        float y = touched ? lastTouchY : getHeight() / 2.0f;
        touched = false;
        map.onMapTapped(map.getProjection().fromScreenLocation(x, y));
    }
}
