/*
 * Passes the calls through to the wrapped MotionEvent unchanged.
 */
package com.ralrolor.core.ui.views.zoom;

import android.view.MotionEvent;

/**
 * Wraps a touch event for the zoom and pan gestures: its action and its coordinates, for the first
 * pointer or by pointer index.
 */
public class WrapMotionEvent {

    private final MotionEvent event;

    /**
     * Private, so instances come only from wrap.
     */
    private WrapMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        return new WrapMotionEvent(event);
    }

    /**
     * Returns the raw value, which on Android packs the pointer index in with the action; masking
     * it with MotionEvent.ACTION_MASK gives the action alone.
     */
    public int getAction() {
        return event.getAction();
    }

    /**
     * The getters without an index read the first pointer.
     */
    public float getX() {
        return event.getX();
    }

    public float getY() {
        return event.getY();
    }

    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
