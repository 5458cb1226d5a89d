// Stand-in for the Google Maps Android API (not served for support-library apps; the real one draws only with
// Google Play services on a device): only the members this app calls, drawn plainly inside the map fragment.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what the app puts on the map and draws it in the map area: each marker is an image view tagged with its
 * Marker, each polyline a view tagged with its Polyline, and at most one info window, placed by a flat projection
 * of the camera (256 px per 360 degrees at zoom 0, doubled per zoom level).
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<View> drawn = new ArrayList<>();
    private FrameLayout area;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private final int[] padding = new int[4];
    private final float[] touch = new float[]{-1, -1};
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private Marker infoWindowMarker;
    private View infoWindow;

    void attach(FrameLayout area) {
        this.area = area;
        area.setClickable(true);
        area.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touch[0] = event.getX();
                touch[1] = event.getY();
                return false;
            }
        });
        area.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(touch[0] < 0 ? camera.target : fromScreen(touch[0], touch[1]));
                }
            }
        });
        area.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                place();
            }
        });
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        place();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(this, options.getPosition());
        ImageView view = new ImageView(area.getContext());
        if (options.getIcon() != null && options.getIcon().bitmap != null) {
            view.setImageBitmap(options.getIcon().bitmap);
        } else {
            view.setImageBitmap(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED).bitmap);
        }
        view.setTag(marker);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
            }
        });
        // above the lines and other markers, below a shown info window
        show(view, area.getChildCount() - (infoWindow == null ? 0 : 1), FrameLayout.LayoutParams.WRAP_CONTENT);
        return marker;
    }

    /** Shows the given icon on the view of the given marker. */
    public void setIcon(Marker marker, BitmapDescriptor icon) {
        for (View view : drawn) {
            if (view.getTag() == marker) {
                ((ImageView) view).setImageBitmap(icon.bitmap);
            }
        }
        place();
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline polyline = new Polyline(options);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(options.getColor());
        paint.setStrokeWidth(options.getWidth());
        View view = new View(area.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                Path path = new Path();
                for (LatLng point : polyline.getPoints()) {
                    float[] xy = toScreen(point);
                    if (path.isEmpty()) {
                        path.moveTo(xy[0], xy[1]);
                    } else {
                        path.lineTo(xy[0], xy[1]);
                    }
                }
                canvas.drawPath(path, paint);
            }
        };
        view.setTag(polyline);
        show(view, 0, FrameLayout.LayoutParams.MATCH_PARENT);
        return polyline;
    }

    public void clear() {
        showInfoWindow(null);
        for (View view : drawn) {
            area.removeView(view);
        }
        drawn.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.position != null) {
            camera = update.position;
        } else {
            LatLngBounds b = update.bounds;
            LatLng center = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2,
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            float w = area.getWidth() - padding[0] - padding[2] - 2 * update.padding;
            float h = area.getHeight() - padding[1] - padding[3] - 2 * update.padding;
            double perDegree = Math.min(Math.max(w, 1) / (b.northeast.longitude - b.southwest.longitude),
                    Math.max(h, 1) / (b.northeast.latitude - b.southwest.latitude));
            double zoom = Math.log(perDegree * 360 / 256 / density()) / Math.log(2);
            camera = new CameraPosition(center, (float) Math.max(2, Math.min(21, zoom)));
        }
        place();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Shows the info window of the given marker (none for null) in place of the one shown. */
    public void showInfoWindow(final Marker marker) {
        if (infoWindow != null) {
            area.removeView(infoWindow);
        }
        infoWindowMarker = null;
        infoWindow = null;
        if (marker == null || infoWindowAdapter == null) {
            return;
        }
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        infoWindowMarker = marker;
        infoWindow = view;
        area.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        place();
    }

    public Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    /** Adds a marker or line view at the given child index, as wide and high as size says. */
    private void show(View view, int index, int size) {
        drawn.add(view);
        area.addView(view, index, new FrameLayout.LayoutParams(size, size));
        place();
    }

    /** Puts each marker's view with its bottom centre on its position, and the info window just above its marker. */
    private void place() {
        if (area == null) {
            return;
        }
        for (View view : drawn) {
            if (view.getTag() instanceof Marker) {
                float[] xy = toScreen(((Marker) view.getTag()).getPosition());
                view.setTranslationX(xy[0] - view.getWidth() / 2f);
                view.setTranslationY(xy[1] - view.getHeight());
            }
            view.invalidate();
        }
        if (infoWindow != null) {
            float[] xy = toScreen(infoWindowMarker.getPosition());
            infoWindow.setTranslationX(xy[0] - infoWindow.getWidth() / 2f);
            infoWindow.setTranslationY(xy[1] - infoWindow.getHeight() - 24 * density());
        }
    }

    private float density() {
        return area.getResources().getDisplayMetrics().density;
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, camera.zoom) / 360 * density();
    }

    /** Where the camera target stands: the middle of the area left inside the padding. */
    private float[] centre() {
        return new float[]{padding[0] + (area.getWidth() - padding[0] - padding[2]) / 2f,
                padding[1] + (area.getHeight() - padding[1] - padding[3]) / 2f};
    }

    private float[] toScreen(LatLng point) {
        float[] c = centre();
        return new float[]{(float) (c[0] + (point.longitude - camera.target.longitude) * pixelsPerDegree()),
                (float) (c[1] - (point.latitude - camera.target.latitude) * pixelsPerDegree())};
    }

    private LatLng fromScreen(float x, float y) {
        float[] c = centre();
        return new LatLng(camera.target.latitude - (y - c[1]) / pixelsPerDegree(),
                camera.target.longitude + (x - c[0]) / pixelsPerDegree());
    }
}
