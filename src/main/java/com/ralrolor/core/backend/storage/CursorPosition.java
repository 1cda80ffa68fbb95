/*
 * Holds the saved view state of a connection: cursor coordinates, a nine-value float matrix and
 * the remote resolution. The adapter writes these to and reads them from the cursor_position,
 * matrix_0 to matrix_8 and resolution columns. Both constructors keep the given matrix array
 * itself rather than a copy, so later changes to that array show through getMatrixValues.
 */
package com.ralrolor.core.backend.storage;

import android.graphics.Point;
import android.graphics.PointF;

public class CursorPosition {
    private float cursorPositionX;
    private float cursorPositionY;
    private float[] matrixValues;
    private int resolutionWidth;
    private int resolutionHeight;

    public CursorPosition(float cursorPositionX, float cursorPositionY, float[] matrixValues,
                          int resolutionWidth, int resolutionHeight) {
        this.cursorPositionX = cursorPositionX;
        this.cursorPositionY = cursorPositionY;
        this.matrixValues = matrixValues;
        this.resolutionWidth = resolutionWidth;
        this.resolutionHeight = resolutionHeight;
    }

    /**
     * Unpacks the point and the resolution into plain fields: resolution.x becomes the width and
     * resolution.y the height.
     */
    public CursorPosition(PointF cursorPosition, float[] matrixValues, Point resolution) {
        this.cursorPositionX = cursorPosition.x;
        this.cursorPositionY = cursorPosition.y;
        this.matrixValues = matrixValues;
        this.resolutionWidth = resolution.x;
        this.resolutionHeight = resolution.y;
    }

    public float getCursorPositionX() {
        return cursorPositionX;
    }

    public float getCursorPositionY() {
        return cursorPositionY;
    }

    public float[] getMatrixValues() {
        return matrixValues;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }
}
