package com.torvevia.android.carbcounter;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * MapView that reports zoom changes after each redraw, and reports panning while the finger moves
 * and once the center settles after release.
 */
public class ModMapView extends MapView {
	private static final String TAG = ModMapView.class.getSimpleName();
	
    public interface PanChangeListener {

        /**
         * Notifies the listening class that the map is being panned.
         */
        public void onPanning();

        /**
         * Notifies the listening class that the map has been 
         * panned, and provides the old and new center.
         * @param oldCenter Old center
         * @param newCenter New center
         */
        public void onPanned(GeoPoint oldCenter, GeoPoint newCenter);
    }

    public interface ZoomChangeListener {

        /**
         * Notifies the listening class that the zoom level has changed,
         * and provides the old and new zoom levels.
         * @param oldZoom Old zoom level
         * @param newZoom New zoom level
         */
        public void onZoom(int oldZoom, int newZoom);
    }

    /**
     * -1 makes the first dispatchDraw always count as a zoom change, so the listener first sees
     * oldZoom -1.
     */
    private int mCurrentZoomLevel = -1;
    private GeoPoint mCurrentCenter;
    private PanChangeListener mPanListener;
    private ZoomChangeListener mZoomListener;


    public ModMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCurrentCenter = getMapCenter();
    }

    public ModMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCurrentCenter = getMapCenter();
    }

    public ModMapView(Context context, String apiKey) {
        super(context, apiKey);
        mCurrentCenter = getMapCenter();
    }

    public void setOnPanChangeListener(PanChangeListener panListener) {
        mPanListener = panListener;
    }
    
    public void setOnZoomChangeListener(ZoomChangeListener zoomListener) {
        mZoomListener = zoomListener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The level is compared after drawing, and the listener is told before the stored level is
        // updated, so it receives both the old and new values.
        if (getZoomLevel() != mCurrentZoomLevel) {
            if (mZoomListener != null) {
                mZoomListener.onZoom(mCurrentZoomLevel, getZoomLevel());
            }
            mCurrentZoomLevel = getZoomLevel();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (mPanListener != null) {
                mPanListener.onPanning();
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // After release the map can keep moving, so the detector waits off the UI thread until
            // the center stops changing before reporting onPanned.
            PanStopDetector detector = new PanStopDetector();
            detector.execute();
            
            float results[] = new float[3];
            GeoPoint newPoint = getMapCenter();
            
            // Requery locations if the map center moved more than 3km
            Location.distanceBetween(mCurrentCenter.getLatitudeE6() / 1E6, mCurrentCenter.getLongitudeE6() / 1E6, newPoint.getLatitudeE6() / 1E6, newPoint.getLongitudeE6() / 1E6, results);
            if (results[0] > 3000) {
            	DiningOutActivity.self.requeryLocations();
            }
        }
        // The event always reaches MapView, so the map still pans and zooms; the listeners only
        // observe.
        return super.onTouchEvent(ev);
    }
    
    private class PanStopDetector extends AsyncTask<Void, Void, Void> {
        // Taken on the UI thread, where the detector is made on release.
        private final GeoPoint startCenter = mCurrentCenter;
        @Override
        protected Void doInBackground(Void... params) {
            GeoPoint newCenter = getMapCenter();
            GeoPoint oldCenter = startCenter;
            // Polls until two successive reads, 100 ms apart so that a moving map shows it, return
            // the same center.
            while (newCenter.getLatitudeE6() != oldCenter.getLatitudeE6()
                    || newCenter.getLongitudeE6() != oldCenter.getLongitudeE6()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return null;
                }
                oldCenter = newCenter;
                newCenter = getMapCenter();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void param) {
            // Runs on the UI thread. mCurrentCenter still holds the center from before the pan,
            // and is updated afterwards so the next pan is measured from here.
            if (mPanListener != null) {
                mPanListener.onPanned(mCurrentCenter, getMapCenter());
            }
            mCurrentCenter = getMapCenter();
        }
    } 
}
