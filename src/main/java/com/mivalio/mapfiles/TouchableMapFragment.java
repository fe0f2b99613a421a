/*
 * Puts the map view that SupportMapFragment builds inside a FrameLayout that sees every touch
 * before the map does. onCreateView creates the wrapper and returns it as the fragment's view.
 * setTouchListener passes a listener to that wrapper, so it must be called after onCreateView.
 * Each gesture is reported as onTouch when the finger goes down and onRelease when it lifts or is
 * cancelled, and the event then goes on to the map unchanged.
 */
package com.mivalio.mapfiles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that reports when a finger goes down on the map and when it is lifted, so that
 * MapStateListener can tell the user's camera moves from the app's.
 */
public class TouchableMapFragment extends SupportMapFragment {

    /**
     * Set only in onCreateView, so it is null until the view exists; setTouchListener called
     * earlier throws.
     */
    private TouchableWrapper touchView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchView = new TouchableWrapper(inflater.getContext());
        touchView.addView(mapView);
        return touchView;
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener onTouchListener) {
        touchView.setTouchListener(onTouchListener);
    }

    public static class TouchableWrapper extends FrameLayout {

        private OnTouchListener onTouchListener;

        public TouchableWrapper(Context context) {
            super(context);
        }

        public void setTouchListener(OnTouchListener onTouchListener) {
            this.onTouchListener = onTouchListener;
        }

        /**
         * The return value is always the super call, so reporting never consumes or changes an
         * event and the map still pans and zooms. getActionMasked gives ACTION_POINTER_DOWN for a
         * second finger, so with two fingers onTouch fires once, at the first finger, and
         * onRelease once, when the last finger lifts.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (onTouchListener != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        onTouchListener.onTouch();
                        break;
                    case MotionEvent.ACTION_UP:
                    // A cancel, such as a parent taking over the gesture, also ends with
                    // onRelease, so a touch never stays open.
                    case MotionEvent.ACTION_CANCEL:
                        onTouchListener.onRelease();
                        break;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        public interface OnTouchListener {
            void onTouch();

            void onRelease();
        }
    }
}
