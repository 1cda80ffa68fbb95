/*
 * Draws the remote desktop's cursor bitmap and a draggable on-screen cursor tool with mouse
 * buttons, a view-only toggle, a keyboard button and a menu button, and turns touches on the tool
 * into calls on DesktopImageView and ToolbarView. Cursor pixels arrive through updateCursorPixels
 * and are turned into a scaled bitmap lazily inside draw, while the tool's top-left corner x, y
 * changes through drags, incrementPosition and the updatePosition methods, each of which
 * repositions the scroll strip beside the tool. DataDelegate.mode is global state read on most
 * paths and flipped by the view-only button. setMenuButtonView must run before setToolbar, and
 * setDesktopView, setMatrixValues and setToolbar before any touch or position update, since those
 * paths dereference the stored views and matrix.
 */
package com.ralrolor.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

import com.ralrolor.core.R;
import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;

/**
 * Real-time remote cursor rendering. Cursor over it all other views
 */

public class CursorView extends LinearLayout {
    /**
     * Horizontal gap in pixels between the right edge of the circle bitmap and the scroll strip,
     * applied in updateScrollerPosition.
     */
    private static final float SCROLLER_X_PADDING = 10.0f;
    /**
     * Shared by both fade animations and by the postDelayed calls in hideMouseTool and
     * showMouseTool, so the state changes land when the fade ends.
     */
    private static final long HIDING_ANIMATION_DURATION = 300;  // ms
    /**
     * True when the current gesture began inside the tool's hit box; set at ACTION_DOWN, it gates
     * dragging on ACTION_MOVE and is what onTouchEvent returns.
     */
    private boolean caught = false;
    // cursor fields
    private Bitmap cursorBitmap;
    /**
     * Device-space position of the remote cursor's hotspot, stored after clamping by
     * updateCursorPositionOnly.
     */
    private float cursorX, cursorY;
    /**
     * Offset added only when drawing; updatePosition() folds it into cursorX and cursorY and
     * resets it to zero.
     */
    private float cursorParallaxX, cursorParallaxY;
    /**
     * lastPixels keeps the array last turned into a bitmap; draw compares references, so a rebuild
     * needs a different array, not new contents in the same one.
     */
    private int[] pixels, lastPixels;
    /**
     * Dimensions of the pixel array before scaling; hotX and hotY are subtracted from the draw
     * position.
     */
    private int width, height;
    private int hotX, hotY;
    // cursor tool
    private float lastDX, lastDY;
    /**
     * Top-left corner of the cursor tool in this view's coordinates; the getX and getY overrides
     * return these.
     */
    private float x, y;
    // mouse buttons
    private boolean isShowCircle = true;
    /**
     * Set only by activateToolbar; true while the expanded toolbar with buttons is shown.
     */
    private boolean isShowToolbar = false;
    /**
     * Field initializers run after the superclass constructor, so getResources is usable here.
     */
    private Bitmap cursorToolInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_tool_inactive);
    private Bitmap cursorToolActiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_tool);
    private Bitmap cursorToolViewOnlyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_tool_view_only);
    /**
     * Switched between the inactive and active circle by activateToolbar; its size also sets the
     * drag centre in onTouchEvent.
     */
    private Bitmap cursorToolCurrentBitmap;
    private Bitmap leftButton = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_left);
    private Bitmap middleButton = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_middle);
    private Bitmap rightButton = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_right);
    private Bitmap leftButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_left_pressed);
    private Bitmap middleButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_middle_pressed);
    private Bitmap rightButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.mouse_right_pressed);
    /**
     * Each points at the normal or pressed image of its button; makeMouseNotPressed restores the
     * normal ones.
     */
    private Bitmap leftButtonCurrent, middleButtonCurrent, rightButtonCurrent;
    private Bitmap viewOnlyButton = BitmapFactory.decodeResource(getResources(), R.drawable.view_only_button);
    private Bitmap viewOnlyButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.view_only_button_pressed);
    private Bitmap keyboardButton = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_button);
    private Bitmap keyboardButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_button_pressed);
    private Bitmap keyboardButtonPassive = BitmapFactory.decodeResource(getResources(), R.drawable.keyboard_button_passive);
    private Bitmap menuButton = BitmapFactory.decodeResource(getResources(), R.drawable.main_menu_button);
    private Bitmap menuButtonPressed = BitmapFactory.decodeResource(getResources(), R.drawable.main_menu_button_pressed);
    private Bitmap viewOnlyButtonCurrent, keyboardButtonCurrent, menuButtonCurrent;
    /**
     * Button rectangles are offsets from the tool's x, y: the three mouse buttons sit side by side
     * in the top row, so with 40-pixel-wide images the middle spans 40 to 80 and the right 80 to
     * 120.
     */
    private RectF leftButtonRect = new RectF(0, 0, leftButton.getWidth(), leftButton.getHeight());
    private RectF middleButtonRect = new RectF(leftButtonRect.width(), 0, leftButtonRect.width() + middleButton.getWidth(), middleButton.getHeight());
    private RectF rightButtonRect = new RectF(leftButtonRect.width() + middleButtonRect.width(), 0, leftButtonRect.width() + middleButtonRect.width() + rightButton.getWidth(), rightButton.getHeight());
    /**
     * The second row starts below the mouse buttons plus the active circle, and holds the
     * view-only, keyboard and menu buttons left to right.
     */
    private RectF viewOnlyButtonRect = new RectF( 0, leftButtonRect.height() + cursorToolActiveBitmap.getHeight(), viewOnlyButton.getWidth(), leftButtonRect.height() + cursorToolActiveBitmap.getHeight() + viewOnlyButton.getHeight());
    private RectF keyboardButtonRect = new RectF(viewOnlyButtonRect.width(), viewOnlyButtonRect.top, viewOnlyButtonRect.width() + keyboardButton.getWidth(), viewOnlyButtonRect.top + keyboardButton.getHeight());
    private RectF menuButtonRect = new RectF(viewOnlyButtonRect.width() + keyboardButtonRect.width(), viewOnlyButtonRect.top, viewOnlyButtonRect.width() + keyboardButtonRect.width() + menuButton.getWidth(), viewOnlyButtonRect.top + menuButton.getHeight());
    private final float CIRCLE_LEFT_PADDING = 0.0f;
    /**
     * The circle is drawn directly under the row of mouse buttons.
     */
    private final float CIRCLE_TOP_PADDING = leftButtonPressed.getHeight();
    /**
     * Computed in setToolbar so the scroll strip is vertically centred against the circle.
     */
    private float SCROLLER_Y_PADDING;
    private DesktopImageView desktopView;
    private float[] matrixValues;
    private ToolbarView toolbar;
    private View scroller;
    private LinearLayout scrollerLayout;
    /**
     * Tool position at ACTION_DOWN; later compared to x, y with a 5-pixel tolerance to tell a tap
     * from a drag.
     */
    private final Point downPoint = new Point();
    private AlphaAnimation hidingAnimation;
    private AlphaAnimation showingAnimation;
    private MenuButtonView menuButtonView;
    /**
     * True only when the toolbar was already open at ACTION_DOWN, so the tap that opens it does
     * not close it again on ACTION_UP.
     */
    private boolean canHideByTap;
    /**
     * Whether the first finger landed on a mouse button; such a press does not close the toolbar
     * on release.
     */
    private boolean isFingerInMouseButtons = false;
    /**
     * Becomes false only after the fade in hideMouseTool finishes; while false nothing of the tool
     * is drawn and every touch returns false.
     */
    private boolean isMouseToolVisible = true;


    public CursorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Button images start unpressed so draw never meets a null bitmap.
        makeMouseNotPressed();

        viewOnlyButtonCurrent = viewOnlyButton;
        keyboardButtonCurrent = keyboardButton;
        menuButtonCurrent = menuButton;

        cursorToolCurrentBitmap = cursorToolInactiveBitmap;
        // One pair of animations is built here and reused by hideMouseTool and showMouseTool for
        // the tool, the scroller and the menu button.
        hidingAnimation = new AlphaAnimation(1.0f, 0.0f);
        hidingAnimation.setDuration(HIDING_ANIMATION_DURATION);
        showingAnimation = new AlphaAnimation(0.0f, 1.0f);
        showingAnimation.setDuration(HIDING_ANIMATION_DURATION);
    }

    @Override
    public void draw(Canvas canvas) {
        // draw remote cursor on canvas
        if ( pixels != null && pixels.length > 0 && lastPixels != pixels) {
            // The bitmap is rebuilt only for a non-empty array different from the last one, which
            // must hold at least width times height entries; the scale is DataDelegate.dpi / 200,
            // so at 400 dpi a 32 by 32 cursor becomes 64 by 64, with the int cast truncating
            // fractions.
            cursorBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            float scale = DataDelegate.dpi / 200.0f;
            cursorBitmap = android.graphics.Bitmap.createScaledBitmap(cursorBitmap, (int)(width * scale), (int)(height * scale), true);
            lastPixels = pixels;
        }
        if (cursorBitmap != null) {
            // Subtracting the hotspot places the cursor's hot pixel on cursorX plus the parallax
            // offset.
            canvas.drawBitmap(cursorBitmap, cursorX + cursorParallaxX - hotX, cursorY + cursorParallaxY - hotY, null);
        }
        if (isMouseToolVisible) {
            // draw cursor tool
            if (isShowToolbar) {
                // mode 2 is the view-only mode
                if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
                    // In view-only mode one combined image replaces the mouse buttons and active
                    // circle; the three second-row buttons below are drawn in both modes.
                    canvas.drawBitmap(cursorToolViewOnlyBitmap, x, y, null);
                } else {
                    canvas.drawBitmap(leftButtonCurrent, x + leftButtonRect.left, y + leftButtonRect.top, null);
                    canvas.drawBitmap(middleButtonCurrent, x + middleButtonRect.left, y + middleButtonRect.top, null);
                    canvas.drawBitmap(rightButtonCurrent, x + rightButtonRect.left, y + rightButtonRect.top, null);
                    canvas.drawBitmap(cursorToolCurrentBitmap, x + CIRCLE_LEFT_PADDING, y + CIRCLE_TOP_PADDING, null);
                }
                canvas.drawBitmap(viewOnlyButtonCurrent, x + viewOnlyButtonRect.left, y + viewOnlyButtonRect.top, null);
                canvas.drawBitmap(keyboardButtonCurrent, x + keyboardButtonRect.left, y + keyboardButtonRect.top, null);
                canvas.drawBitmap(menuButtonCurrent, x + menuButtonRect.left, y + menuButtonRect.top, null);
            } else {
                if (isShowCircle) {
                    // With the toolbar closed only the inactive circle is drawn, and only when
                    // isShowCircle is set.
                    canvas.drawBitmap(cursorToolInactiveBitmap, x, y, null);
                }
            }
        }
    }

    /**
     * Keeps the array reference as given and only requests a redraw; the bitmap is built on the
     * next draw.
     */
    public void updateCursorPixels(int[] pixels, int width, int height, int hotX, int hotY) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.hotX = hotX;
        this.hotY = hotY;
        invalidate();
    }

    /**
     * Returns caught, so only gestures that start on the tool are consumed; when the tool is
     * hidden every event is passed on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isMouseToolVisible) {
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    toolbar.clearText();
                    // The hit test runs before activateToolbar changes the circle state for this
                    // gesture.
                    caught = checkFingerInTool(ev);
                    if (isShowToolbar) {
                        // downPoint records the tool's position, not the finger's, so later
                        // comparisons measure how far the tool was dragged.
                        downPoint.set((int) x, (int) y);
                        isFingerInMouseButtons = checkFingerInMouseButtons(ev);
                        canHideByTap = true;
                    } else {
                        canHideByTap = false;
                    }

                    // A touch inside the tool opens the toolbar and a touch anywhere else closes
                    // it.
                    activateToolbar(caught);

                    if (caught) {
                        // Offset of the finger from the circle centre: with a 100-pixel circle,
                        // padding 0, x at 50 and the finger at 130, lastDX is 130 - 50 - 50 = 30;
                        // a move to 150 then gives x = 150 - 50 - 30 = 70, following the finger by
                        // 20.
                        lastDX = ev.getX() - (CIRCLE_LEFT_PADDING + cursorToolCurrentBitmap.getWidth() / 2.0f) - x;
                        lastDY = ev.getY() - (CIRCLE_TOP_PADDING + cursorToolCurrentBitmap.getHeight() / 2.0f) - y;
                    }
                    // Any touch outside the menu button closes the main menu.
                    if (!(ev.getX() > x + menuButtonRect.left &&
                            ev.getX() < x + menuButtonRect.right &&
                            ev.getY() > y + menuButtonRect.top &&
                            ev.getY() < y + menuButtonRect.bottom)) {
                        toolbar.hideMainMenu();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d("Two Mouse Buttons", "ACTION_POINTER_DOWN");
                    // A second finger can press a mouse button while the first drags the tool.
                    checkSecondFingerInMouseButtons(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (caught) {
                        // Inverse of the ACTION_DOWN offset, so the tool keeps its position
                        // relative to the finger.
                        x = ev.getX() - (CIRCLE_LEFT_PADDING + cursorToolCurrentBitmap.getWidth() / 2.0f) - lastDX;
                        y = ev.getY() - (CIRCLE_TOP_PADDING + cursorToolCurrentBitmap.getHeight() / 2.0f) - lastDY;
                        // In view-only mode the tool moves but no coordinates go to the desktop
                        // view and the remote cursor stays put.
                        if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                            desktopView.updateCoordinates(x, y);
                            updateCursorPositionOnly(x, y);
                        }
                        // While the finger is over the menu button it shows pressed only if the
                        // tool is still within 5 pixels of where it started; otherwise it shows
                        // normal.
                        if (ev.getX() > x + menuButtonRect.left &&
                                ev.getX() < x + menuButtonRect.right &&
                                ev.getY() > y + menuButtonRect.top &&
                                ev.getY() < y + menuButtonRect.bottom) {
                            menuButtonCurrent = menuButtonPressed;
                            if (downPoint.x + 5 > x &&
                                    downPoint.x - 5 < x &&
                                    downPoint.y + 5 > y &&
                                    downPoint.y - 5 < y) {
                                menuButtonCurrent = menuButtonPressed;
                            } else {
                                menuButtonCurrent = menuButton;
                            }
                        }
                        // Called for the circle's top-left and bottom-right corners.
                        desktopView.scrollForAdvancedMode(x, y);
                        desktopView.scrollForAdvancedMode(x + cursorToolInactiveBitmap.getWidth(), y + cursorToolInactiveBitmap.getHeight());
                        updateScrollerPosition();
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Decide what to do when user takes finger from the device 's screen
                    menuButtonCurrent = menuButton;
                    // Held buttons are released and the images reset only when the toolbar was
                    // open.
                    if (isShowToolbar) {
                        desktopView.releaseHeldButtons();
                        makeMouseNotPressed();
                        // The toolbar closes on a tap that pressed no mouse button, hit no
                        // second-row button and began with it open; checkFingerInToolbar also runs
                        // the tapped button's action, and short-circuiting skips it when a mouse
                        // button was pressed.
                        if (!isFingerInMouseButtons && !checkFingerInToolbar(ev) && canHideByTap) {
                            if (downPoint.x + 5 > x &&
                                    downPoint.x - 5 < x &&
                                    downPoint.y + 5 > y &&
                                    downPoint.y - 5 < y) {
                                activateToolbar(false);
                            }
                        }
                    }
                    // Clamps the tool into the view on every release; with a 1000-pixel view, a
                    // 100-pixel circle and a 300-pixel keyboard, y is capped at 600 so it stays
                    // above the keyboard.
                    if (x < 0) {
                        x = 0;
                    } else if(x > getWidth() - cursorToolInactiveBitmap.getWidth()) {
                        x = getWidth() - cursorToolInactiveBitmap.getWidth();
                    }
                    if (y < 0) {
                        y = 0;
                    } else if(y > getHeight() - cursorToolInactiveBitmap.getHeight() - desktopView.getKeyboardHeight()) {
                        y = getHeight() - cursorToolInactiveBitmap.getHeight() - desktopView.getKeyboardHeight();
                    }
                    updateScrollerPosition();
                    invalidate();
                    break;
            }
            return caught;
        }
        return false;
    }

    private void updateScrollerPosition() {
        // The strip sits to the right of the current circle bitmap plus SCROLLER_X_PADDING,
        // shifted down by SCROLLER_Y_PADDING.
        updateScrollerPosition(
                x + cursorToolCurrentBitmap.getWidth() + SCROLLER_X_PADDING,
                y + SCROLLER_Y_PADDING
        );
    }

    private void updateScrollerPosition(float x, float y) {
        // Before Honeycomb View has no setX or setY, so the strip is placed with left and top
        // padding instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scrollerLayout.setX(x);
            scrollerLayout.setY(y);
        } else {
            scrollerLayout.setPadding((int) x, (int) y, 0, 0);
        }
    }

    public void setDesktopView(DesktopImageView desktopView) {
        this.desktopView = desktopView;
    }

    public void setMatrixValues(float[] matrixValues) {
        // Kept by reference and passed to each Utils coordinate conversion in this class.
        this.matrixValues = matrixValues;
    }

    /*
     * Binds the cursor tool with the toolbar and sets up the scroll controls
     */
    public void setToolbar(ToolbarView toolbar, LinearLayout scrollerWrapper) {
        // Uses menuButtonView, so setMenuButtonView must already have run.
        this.toolbar = toolbar;
        final View topScrollBtn = scrollerWrapper.findViewById(R.id.top_scroll_btn);
        final View bottomScrollBtn = scrollerWrapper.findViewById(R.id.bottom_scroll_btn);
        scroller = scrollerWrapper.findViewById(R.id.big_scroll);
        scrollerLayout = scrollerWrapper;
        // The toolbar and scroller start hidden and are shown by activateToolbar.
        scrollerLayout.setVisibility(GONE);
        this.toolbar.setVisibility(GONE);
        menuButtonView.setToolbar(this.toolbar);

        // Half the difference between the circle height and the three wrappers' heights: a
        // 200-pixel circle with wrappers of 40, 80 and 40 gives 20; the sum only makes sense when
        // the wrappers declare fixed heights, because MATCH_PARENT and WRAP_CONTENT are negative
        // constants.
        SCROLLER_Y_PADDING = (cursorToolInactiveBitmap.getHeight() - (scrollerWrapper.findViewById(R.id.top_scroll_btn_wrapper).getLayoutParams().height + scrollerWrapper.findViewById(R.id.big_scroll_wrapper).getLayoutParams().height + scrollerWrapper.findViewById(R.id.bottom_scroll_btn_wrapper).getLayoutParams().height)) / 2;

        scroller.setOnTouchListener(new View.OnTouchListener() {
            // Reset after each wheel step so every 20 pixels of drag send one step; a 65-pixel
            // downward drag sends three WHEEL_DOWN clicks.
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pulls the tool back to non-negative coordinates on every scroller touch.
                checkToolInVisibleFrame();
                // Compares the raw action without masking, so pointer down and up actions of other
                // fingers fall through.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Pressed state is set on the first move, for visual feedback only.
                        if (!scroller.isPressed()) {
                            scroller.setPressed(true);
                        }
                        // 16: wheel down, 8: wheel up
                        if (event.getY() - startY > 20) {
                            // The threshold is strict, so a 20-pixel drag alone sends nothing.
                            startY = event.getY();
                            desktopView.click(Connection.WHEEL_DOWN);
                        } else if (event.getY() - startY < -20) {
                            startY = event.getY();
                            desktopView.click(Connection.WHEEL_UP);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        startY = event.getY();
                        scroller.setPressed(false);
                        break;
                }
                return true;
            }
        });
        topScrollBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                desktopView.click(Connection.WHEEL_UP);
            }
        });
        bottomScrollBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                desktopView.click(Connection.WHEEL_DOWN);
            }
        });
        // Each wrapper forwards its touches to the inner control, relocated two pixels inside that
        // control's left and top edges, so the whole wrapper area acts as the control.
        scrollerWrapper.findViewById(R.id.top_scroll_btn_wrapper).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.setLocation(topScrollBtn.getLeft() + 2, topScrollBtn.getTop() + 2);
                topScrollBtn.onTouchEvent(event);
                return true;
            }
        });
        scrollerWrapper.findViewById(R.id.bottom_scroll_btn_wrapper).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.setLocation(bottomScrollBtn.getLeft() + 2, bottomScrollBtn.getTop() + 2);
                bottomScrollBtn.onTouchEvent(event);
                return true;
            }
        });
        scrollerWrapper.findViewById(R.id.big_scroll_wrapper).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.setLocation(scroller.getLeft() + 2, scroller.getTop() + 2);
                scroller.onTouchEvent(event);
                return true;
            }
        });

        // Ends with the toolbar closed; in view-only mode the keyboard button is shown passive,
        // the view-only button pressed and the scroller invisible.
        activateToolbar(false);
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            keyboardButtonCurrent = keyboardButtonPassive;
            scrollerLayout.setVisibility(INVISIBLE);
            viewOnlyButtonCurrent = viewOnlyButtonPressed;
        }
    }

    public boolean isShowToolbar() {
        return isShowToolbar;
    }

    // Moves the tool back inside the view when its coordinates became negative
    private void checkToolInVisibleFrame() {
        // Only negative values are corrected; there is no upper bound here.
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
    }

    /**
     * Updates the position of the remote cursor from remote coordinates
     */
    public void updateCursorPosition(float x, float y) {
        // Converts remote coordinates to device ones, then clamps them to the remote desktop's
        // edges.
        updateCursorPositionOnly(Utils.convertXRemoteToDevice(matrixValues, x), Utils.convertYRemoteToDevice(matrixValues, y));
        invalidate();
    }

    public void updateParallax(float parallaxX, float parallaxY) {
        // Only the draw offset changes; cursorX and cursorY stay as they were until
        // updatePosition() folds the offset in.
        cursorParallaxX = parallaxX;
        cursorParallaxY = parallaxY;
        CursorView.this.invalidate();
    }

    public void updatePosition() {
        // Makes the parallax offset permanent so later draws need no offset.
        cursorX = cursorX + cursorParallaxX;
        cursorY = cursorY + cursorParallaxY;
        cursorParallaxX = 0;
        cursorParallaxY = 0;
        invalidate();
    }

    /**
     * Puts the tool's top-left corner and the remote cursor at the same device point, clears
     * parallax and replaces the hotspot.
     */
    public void updatePosition(float x, float y, int hotX, int hotY) {
        cursorParallaxX = 0;
        cursorParallaxY = 0;
        this.x = x;
        this.y = y;
        updateCursorPositionOnly(x, y);
        this.hotX = hotX;
        this.hotY = hotY;
        updateScrollerPosition();
        invalidate();
    }

    /**
     * Clamps the tool after a 700 ms delay on the UI thread: with a 1000-pixel desktop view, a
     * 100-pixel circle, a 300-pixel keyboard and a 50-pixel extended keyboard, y is capped at 550.
     */
    public void updateCursorToolPosition() {
        // fix new view position
        Log.d("RemoteRipple. CT", "x:" + x + "; y:" + y);
        Runnable updateCTPosition = new Runnable() {
            @Override
            public void run() {
                // check is bottom edge of cursortool's image visible
                if (desktopView.getHeight() - y - cursorToolInactiveBitmap.getHeight() - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) < 0) {
                    y = -(desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) + desktopView.getHeight() - cursorToolInactiveBitmap.getHeight();
                }
                // Only a tool whose x is beyond the view's width is moved, and then so the whole
                // circle is visible.
                if (desktopView.getWidth() - x < 0) {
                    x = desktopView.getWidth() - cursorToolInactiveBitmap.getWidth();
                }
                updateScrollerPosition();
                invalidate();
            }
        };
        postDelayed(updateCTPosition, 700);
    }

    public void updateCursorToolPosition(float x, float y) {
        this.x = Utils.convertXRemoteToDevice(matrixValues, x);
        // Subtracting the circle height puts the tool's bottom edge on the converted point.
        this.y = Utils.convertYRemoteToDevice(matrixValues, y) - cursorToolInactiveBitmap.getHeight();
        updateScrollerPosition();
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * Clamps x to the range 0 to the view's width and y to 0 to its height, measured at the tool's
     * top-left corner.
     */
    public void incrementPosition(float dx, float dy) {
        x += dx;
        y += dy;
        if (x > getWidth()) {
            x = getWidth();
        }
        if (y > getHeight()) {
            y = getHeight();
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        invalidate();
    }

    @Override
    public float getX() {
        // Overrides View.getX so callers get the tool's position, not this view's translation.
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    /*
     * Activate and deactivate toolbar
     * @param activate true to activate toolbar, false to deactivate
     */
    public void activateToolbar(boolean activate) {
        // Opening shows the scroller only with control allowed and the tool visible; closing
        // always hides it with GONE.
        isShowToolbar = activate;
        if (activate) {
            cursorToolCurrentBitmap = cursorToolActiveBitmap;
            if (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE && isMouseToolVisible) {
                scrollerLayout.setVisibility(VISIBLE);
            }
            updateScrollerPosition();
        } else {
            cursorToolCurrentBitmap = cursorToolInactiveBitmap;
            scrollerLayout.setVisibility(GONE);
        }
    }

    public void hideCursorTool() {
        isShowCircle = false;
    }

    public void showCursorTool() {
        isShowCircle = true;
    }

    /**
     * The hit box extends 5 pixels beyond the circle's left and top edges but not its right or
     * bottom, and always uses the inactive circle's size.
     */
    public boolean checkFingerInTool(MotionEvent ev) {
        Log.d("RemoteRipple.", "checkFingerInTool");

        float leftBorder = x;
        float rightBorder = x + cursorToolInactiveBitmap.getWidth();
        float upperBorder = y;
        float lowerBorder = y + cursorToolInactiveBitmap.getHeight();

        return ((ev.getX() > leftBorder - 5) && (ev.getX() < rightBorder) &&
                (ev.getY() > upperBorder - 5) && (ev.getY() < lowerBorder));
    }

    public void hideMouseTool() {
        // Tool and scroller fade out while the menu button becomes active and fades in; the flag
        // flips after the fade so the tool stays drawn and touchable until then.
        startAnimation(hidingAnimation);
        scrollerLayout.startAnimation(hidingAnimation);
        menuButtonView.setActive(true);
        menuButtonView.invalidate();
        menuButtonView.startAnimation(showingAnimation);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                isMouseToolVisible = false;
                scrollerLayout.setVisibility(GONE);
            }
        }, HIDING_ANIMATION_DURATION);
    }

    public void showMouseTool() {
        // The flag is set before the fade-in so the tool is drawn and touchable at once; the menu
        // button turns inactive after it fades out.
        isMouseToolVisible = true;
        // The scroller shows only beside the open toolbar and with control, as in activateToolbar.
        if (isShowToolbar && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
            scrollerLayout.setVisibility(VISIBLE);
        }
        startAnimation(showingAnimation);
        scrollerLayout.startAnimation(showingAnimation);
        menuButtonView.startAnimation(hidingAnimation);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                menuButtonView.setActive(false);
            }
        }, HIDING_ANIMATION_DURATION);
    }

    public boolean isMouseToolVisible() {
        return isMouseToolVisible;
    }

    /**
     * Left is tested first, then right, then middle, and the first match is held; the left area
     * extends 5 pixels to the left and above. Coordinates go to the desktop view before the hold
     * so the press happens at the tool's position. View-only mode returns false without touching
     * anything.
     */
    private boolean checkFingerInMouseButtons(MotionEvent ev) {
        boolean isInButtons = false;
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            return isInButtons;
        }
        // button masks: 1 left, 2 middle, 4 right
        if ((ev.getX() > x - 5) && ev.getX() < x + leftButtonRect.right &&
                ev.getY() > y - 5 + leftButtonRect.top && ev.getY() < y + leftButtonRect.bottom) {
            desktopView.updateCoordinates(x, y);
            desktopView.holdMouseButton(Connection.BUTTON_LEFT);
            leftButtonCurrent = leftButtonPressed;
            isInButtons = true;
        } else if ((ev.getX() > x + rightButtonRect.left) &&
                (ev.getX() < x + rightButtonRect.right) &&
                (ev.getY() > y + rightButtonRect.top) &&
                (ev.getY() < y + rightButtonRect.bottom)) {
            desktopView.updateCoordinates(x, y);
            desktopView.holdMouseButton(Connection.BUTTON_RIGHT);
            rightButtonCurrent = rightButtonPressed;
            isInButtons = true;
        } else if ((ev.getX() > x + middleButtonRect.left) &&
                (ev.getX() < x + middleButtonRect.right) &&
                (ev.getY() > y + middleButtonRect.top) &&
                (ev.getY() < y + middleButtonRect.bottom)) {
            desktopView.updateCoordinates(x, y);
            desktopView.holdMouseButton(Connection.BUTTON_MIDDLE);
            middleButtonCurrent = middleButtonPressed;
            isInButtons = true;
        }

        return isInButtons;
    }

    private void checkSecondFingerInMouseButtons(MotionEvent ev) {
        if (DataDelegate.mode == ViewerMode.VIEW_ONLY_MODE) {
            return;
        }
        // Reads pointer index 1 and, unlike the first finger, sends no coordinates before holding
        // the button; the result is not recorded.
        if ((ev.getX(1) > x - 5) && ev.getX(1) < x + leftButtonRect.right &&
                ev.getY(1) > y - 5 + leftButtonRect.top && ev.getY(1) < y + leftButtonRect.bottom) {
            desktopView.holdMouseButton(Connection.BUTTON_LEFT);
            leftButtonCurrent = leftButtonPressed;
        } else if ((ev.getX(1) > x + rightButtonRect.left) &&
                (ev.getX(1) < x + rightButtonRect.right) &&
                (ev.getY(1) > y + rightButtonRect.top) &&
                (ev.getY(1) < y + rightButtonRect.bottom)) {
            desktopView.holdMouseButton(Connection.BUTTON_RIGHT);
            rightButtonCurrent = rightButtonPressed;
        } else if ((ev.getX(1) > x + middleButtonRect.left) &&
                (ev.getX(1) < x + middleButtonRect.right) &&
                (ev.getY(1) > y + middleButtonRect.top) &&
                (ev.getY(1) < y + middleButtonRect.bottom)) {
            desktopView.holdMouseButton(Connection.BUTTON_MIDDLE);
            middleButtonCurrent = middleButtonPressed;
        }
    }

    private boolean checkFingerInToolbar(MotionEvent ev) {
        boolean isInToolbar = false;

        // Acts only when the tool has stayed within 5 pixels of its position at ACTION_DOWN, so a
        // drag that ends over a button does nothing.
        if (downPoint.x - 5 < x && downPoint.x + 5> x && downPoint.y - 5 < y && downPoint.y + 5 > y) {
            if ((ev.getX() > x + viewOnlyButtonRect.left) &&
                    (ev.getX() < x + viewOnlyButtonRect.right) &&
                    (ev.getY() > y + viewOnlyButtonRect.top) &&
                    (ev.getY() < y + viewOnlyButtonRect.bottom)) {
                isInToolbar = true;
                // BASIC_MODE switches to view-only and hides keyboard and scroller; every other
                // mode switches to BASIC_MODE.
                if (DataDelegate.mode == ViewerMode.BASIC_MODE) {
                    DataDelegate.mode = ViewerMode.VIEW_ONLY_MODE;
                    keyboardButtonCurrent = keyboardButtonPassive;
                    if (toolbar.isKeyboardShown()) {
                        toolbar.hideKeyboard();
                    }
                    scrollerLayout.setVisibility(INVISIBLE);
                    viewOnlyButtonCurrent = viewOnlyButtonPressed;
                } else {
                    DataDelegate.mode = ViewerMode.BASIC_MODE;
                    keyboardButtonCurrent = keyboardButton;
                    viewOnlyButtonCurrent = viewOnlyButton;
                    scrollerLayout.setVisibility(VISIBLE);
                }
                invalidate();
            } else if ((DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) &&
                    (ev.getX() > x + keyboardButtonRect.left) &&
                    (ev.getX() < x + keyboardButtonRect.right) &&
                    (ev.getY() > y + keyboardButtonRect.top) &&
                    (ev.getY() < y + keyboardButtonRect.bottom)) {
                isInToolbar = true;
                if (toolbar.isKeyboardShown()) {
                    toolbar.hideKeyboard();
                    keyboardButtonCurrent = keyboardButton;
                } else {
                    toolbar.showKeyboard();
                    // After 700 ms, if the cursor lies under the keyboards the desktop is scrolled
                    // by that negative distance: height 1000, cursorY 800 and keyboard 300 give
                    // 1000 - 800 - 300 = -100.
                    Runnable changePosition = new Runnable() {
                        @Override
                        public void run() {
                            if (desktopView.getHeight() - cursorY - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()) < 0) {
                                desktopView.scrollForKeyboard(desktopView.getHeight() - cursorY - (desktopView.getKeyboardHeight() + toolbar.getExtendedKeyboardHeight()));
                            }
                        }
                    };
                    postDelayed(changePosition, 700);
                    keyboardButtonCurrent = keyboardButtonPressed;
                }
                invalidate();
            } else if ((ev.getX() > x + menuButtonRect.left) &&
                    (ev.getX() < x + menuButtonRect.right) &&
                    (ev.getY() > y + menuButtonRect.top) &&
                    (ev.getY() < y + menuButtonRect.bottom)) {
                // Tapping the menu button toggles the main menu and returns it to its normal
                // image.
                if(!toolbar.isMainMenuShown()) {
                    toolbar.showMainMenu();
                } else {
                    toolbar.hideMainMenu();
                }
                menuButtonCurrent = menuButton;
                isInToolbar = true;
                invalidate();
            }
        }

        return isInToolbar;
    }

    private void makeMouseNotPressed() {
        // Restores the unpressed images for all three mouse buttons.
        leftButtonCurrent = leftButton;
        middleButtonCurrent = middleButton;
        rightButtonCurrent = rightButton;
    }

    private void updateCursorPositionOnly(float x, float y) {
        // Clamping happens in remote space: a point left of remote 0 or right of the remote width
        // is replaced by that edge converted back to device coordinates, and the same for y.
        if (Utils.convertXDeviceToRemote(matrixValues, x) < 0) {
            x = Utils.convertXRemoteToDevice(matrixValues, 0);
        } else {
            if (Utils.convertXDeviceToRemote(matrixValues, x) > desktopView.getRemoteWidth()) {
                x = Utils.convertXRemoteToDevice(matrixValues, desktopView.getRemoteWidth());
            }
        }
        if (Utils.convertYDeviceToRemote(matrixValues, y) < 0) {
            y = Utils.convertYRemoteToDevice(matrixValues, 0);
        } else {
            if (Utils.convertYDeviceToRemote(matrixValues, y) > desktopView.getRemoteHeight()) {
                y = Utils.convertYRemoteToDevice(matrixValues,desktopView.getRemoteHeight());
            }
        }
        this.cursorX = x;
        this.cursorY = y;
    }

    public void setMenuButtonView(MenuButtonView menuButtonView) {
        // Must be called before setToolbar, hideMouseTool and showMouseTool, which all use this
        // view.
        this.menuButtonView = menuButtonView;
    }
}
