/*
 * Adapts SoftCursor to a CursorView: position changes are kept in the superclass fields and shown
 * by posting runnables to the view. The runnables read x and y when they run, so several queued
 * posts all show the latest position.
 */
package com.ralrolor.core.ui;

import com.ralrolor.core.ui.views.CursorView;
import com.ralrolor.drawing.SoftCursor;

public class SoftCursorImpl extends SoftCursor {

    public SoftCursorImpl(CursorView cursorView) {
        super(0, 0, 0, 0);
        this.cursorView = cursorView;
    }

    @Override
    protected void createNewCursorImage(int[] cursorPixels, int hotX, int hotY, int width, int height) {
        this.cursorPixels = cursorPixels;
    }

    private int[] cursorPixels;

    private CursorView cursorView;

    @Override
    public void updatePosition(int newX, int newY) {
        super.updatePosition(newX, newY);
        cursorView.post(updateCursorPositionRunnable);
    }

    private Runnable updateCursorToolPositionRunnable = new Runnable() {
        @Override
        public void run() {
            cursorView.updateCursorToolPosition(x, y);
        }
    };
    private Runnable updateCursorPositionRunnable = new Runnable() {
        @Override
        public void run() {
            cursorView.updateCursorPosition(x, y);
        }
    };

    public void updatePosition() {
        cursorView.post(updateCursorPositionRunnable);
    }

    /**
     * Also moves the cursor tool, posted after the position update so it runs second.
     */
    public void updatePositionWithKeyboard() {
        updatePosition();
        cursorView.post(updateCursorToolPositionRunnable);
    }

    /**
     * Updates the stored position without redrawing; a later updatePosition() call shows it.
     */
    public void updatePositionLazy(int newX, int newY) {
        super.updatePosition(newX, newY);
    }

    public int[] getCursorPixels() {
        return cursorPixels;
    }

    public int getHotX() {
        return hotX;
    }

    public int getHotY() {
        return hotY;
    }
}
