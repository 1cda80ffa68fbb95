/*
 * A draggable menu button drawn straight onto this layout's canvas, and only while it is active. A
 * touch that lands on the button image is consumed. The press swaps in the pressed image and
 * records where the finger gripped the image. Moves then drag the button with the finger. A
 * release within 5 pixels of the press point toggles the toolbar's main menu. The context must be
 * an Activity, and setToolbar must be called before a tap or updateOrientation uses the toolbar.
 */
package com.ralrolor.core.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.ralrolor.core.R;

public class MenuButtonView extends LinearLayout {

	private boolean isActive = false;

	private Bitmap menuButtonPassive;
	private Bitmap menuButtonPressed;

	private Bitmap menuButtonCurrent;

	private float x;
	private float y;

	private float lastDY;
	private float lastDX;

	private ToolbarView toolbar;

	public MenuButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);

		menuButtonPassive = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_button_only_passive);
		menuButtonPressed = BitmapFactory.decodeResource(getResources(),
				R.drawable.menu_button_only_pressed);
		menuButtonCurrent = menuButtonPassive;

		// Starts at the top-right corner of the display: x is the display width minus the image
		// width, and y is 0.
		x = ((Activity) context).getWindow().getWindowManager()
				.getDefaultDisplay().getWidth()
				- menuButtonPassive.getWidth();
		y = 0;

		lastDY = 0;
		lastDX = 0;

		this.setWillNotDraw(false);
	}

	@Override
	public void draw(Canvas canvas) {
		if (isActive)
			canvas.drawBitmap(menuButtonCurrent, x, y, null);
	}

	private final PointF downPoint = new PointF();

	private boolean isFingerDown = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean result = false;

		if (isActive) {
			// Once a press has started on the button, later events are still consumed even if the
			// finger leaves the image, so the drag and the release are not lost.
			if (checkFingerInTool(event) || isFingerDown)
				result = true;
			else
				result = false;

			if (result)
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					menuButtonCurrent = menuButtonPressed;
					downPoint.set(event.getX(), event.getY());
					// Records the grip offset from the image centre. For example, with an image
					// width of 40, x = 100 and a touch at 130, lastDX = 130 - 20 - 100 = 10. A
					// later move to 150 gives x = 150 - 20 - 10 = 120, so the image keeps the same
					// point under the finger.
					lastDX = event.getX() - menuButtonPassive.getWidth() / 2.0F
							- x;
					lastDY = event.getY() - menuButtonPassive.getHeight() / 2.0F
							- y;
					isFingerDown = true;

					break;
				}
				case MotionEvent.ACTION_UP: {
					menuButtonCurrent = menuButtonPassive;
					// a release close to the press point counts as a tap
					if (downPoint.x + 5 > event.getX()
							&& downPoint.x - 5 < event.getX()
							&& downPoint.y + 5 > event.getY()
							&& downPoint.y - 5 < event.getY())
						if (toolbar.isMainMenuShown())
							toolbar.hideMainMenu();
						else
							toolbar.showMainMenu();
					// Clearing this ends the drag, so later touches outside the image are passed
					// on again.
					isFingerDown = false;
					invalidate();
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					x = event.getX() - menuButtonPassive.getWidth() / 2.0F - lastDX;
					y = event.getY() - menuButtonPassive.getHeight() / 2.0F
							- lastDY;

					invalidate();
					break;
				}
				}
		}

		return result;
	}

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setToolbar(ToolbarView toolbar) {
		this.toolbar = toolbar;
	}

	public void updateOrientation() {
		Display display = ((Activity) getContext()).getWindow()
				.getWindowManager().getDefaultDisplay();

		// If the button's top lies below the area left above the extended keyboard, it is pulled
		// up so that its bottom edge sits just above the keyboard.
		if (display.getHeight() - y - toolbar.getExtendedKeyboardHeight() < 0)
			y = -toolbar.getExtendedKeyboardHeight() + display.getHeight()
					- menuButtonPassive.getHeight();

		// If a rotation narrowed the display so that x now lies past the right edge, the button is
		// snapped back flush to the right edge.
		if (display.getWidth() - x < 0)
			x = display.getWidth() - menuButtonPassive.getWidth();
	}

	private boolean checkFingerInTool(MotionEvent event) {
		Log.d("RemoteRipple.", "checkFingerInTool");

		float left = x;
		float right = x + menuButtonPassive.getWidth();
		float top = y;
		float bottom = y + menuButtonPassive.getHeight();

		// The left and top edges accept touches up to 5 pixels outside the image, while the right
		// and bottom edges are strict.
		return event.getX() > left - 5 && event.getX() < right
				&& event.getY() > top - 5 && event.getY() < bottom;
	}
}
