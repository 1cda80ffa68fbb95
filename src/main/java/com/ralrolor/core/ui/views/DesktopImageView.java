/*
 * Shows a remote desktop framebuffer in an ImageView through an image matrix, and turns finger,
 * pinch and mouse input into pointer events sent over a Connection. createRenderer builds the
 * RendererImpl whose bitmap PinchDrawable paints. Repaint callbacks post invalidations and a
 * bandwidth check that can change the color depth. Touch handling, edge scrolling, fitToScreen and
 * the animated constrainAll pass all edit the shared matrix and then copy it into matrixValues,
 * which cursorView and the Utils coordinate conversions read. packWith and setScreenFrame must run
 * before createRenderer, because the renderer needs cursorView and init divides by screenFrame
 * sizes.
 */
package com.ralrolor.core.ui.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;

import com.ralrolor.core.R;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.bitmap.InvalidateThread;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.IConnectionOwner;
import com.ralrolor.core.backend.connection.ImageQuality;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.backend.storage.ConnectionsDBAdapter;
import com.ralrolor.core.backend.storage.CursorPosition;
import com.ralrolor.core.ui.views.zoom.WrapMotionEvent;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;
import com.ralrolor.drawing.Renderer;
import com.ralrolor.rfb.IRepaintController;
import com.ralrolor.rfb.encoding.PixelFormat;
import com.ralrolor.rfb.encoding.decoder.FramebufferUpdateRectangle;
import com.ralrolor.transport.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Serves as the repaint target that the protocol layer calls when framebuffer or cursor data
 * changes, and as the owner the Connection reports settings and renderer creation to.
 */
public class DesktopImageView extends ImageView implements IRepaintController,
        IConnectionOwner {
    /**
     * Number of kBPS samples that checkSpeedRunnable averages before it picks a color depth.
     */
    private static final int MEASURES_COUNT = 8;
    /**
     * Milliseconds that must pass after startMeasuringSpeedTime before samples are collected; each
     * finished round of MEASURES_COUNT samples resets that clock, so every round starts with this
     * wait.
     */
    private static final int SPEED_MEASURE_DELAY = 10000;
    /**
     * Milliseconds a finger must stay down in CLICK mode before the touch becomes a held left
     * button.
     */
    private static final int HOLD_DELAY = 800;
    /**
     * Average kBPS below which low color depth is applied or offered; an average at or above it
     * selects medium depth.
     */
    private static final int LOW_SPEED = 64;
    /**
     * Cap on the pan step of one scrollForAdvancedMode call, scaled by screen density: at a dpi of
     * 240 a single call pans at most 10 pixels per axis.
     */
    private static final float MAX_SCROLL_VELOCITY =
            DataDelegate.dpi / 24.0f;
    /**
     * Touch mode for two fingers that are down but have not drifted beyond EPSILON_ZOOM; lifting a
     * finger in this mode sends a right click.
     */
    private static final int PREPARE_RIGHT_CLICK = 5;
    /**
     * Pixel tolerance each finger may drift from its recorded down point before a two-finger touch
     * turns into ZOOM.
     */
    private static final float EPSILON_ZOOM = 4.0f;
    private static final float INCH_IN_MM = 25.4f;
    /**
     * Screenshots are saved as screenshot.png, then screenshot1.png, screenshot2.png and so on,
     * whichever name is free first.
     */
    private static final String SCREENSHOT_NAME = "screenshot";
    private static final String SCREENSHOT_EXT = ".png";
    /**
     * Divisor of the screen size that gives the depth of the edge-scroll zone: with a finger the
     * zone is width/1024, under 2 pixels on a 1080-pixel screen; with a mouse it is width/10.24,
     * about 105 pixels.
     */
    private static final float SCROLL_BORDER_COEFFICIENT = 1024;
    // region Touch modes
    private static final int NONE = 0;
    /**
     * DRAG is entered once a finger moves more than 15 pixels from startPoint while the mode is
     * neither ZOOM nor ZOOM_STOPPED.
     */
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Set after any finger lifts; it blocks the remaining finger from switching to DRAG until the
     * next ACTION_DOWN sets CLICK.
     */
    private static final int ZOOM_STOPPED = 4;
    /**
     * Set on every ACTION_DOWN; while still CLICK at ACTION_UP, the touch is a tap and sends a
     * left click.
     */
    private static final int CLICK = 3;
    /**
     * Number of frames constrainAll spreads a correction over: each pan step is the overshoot
     * divided by 8, and each zoom step is the 8th root of the needed scale ratio.
     */
    private static final float CONSTRAIN_ITERATIONS = 8f;
    private static final float CONSTRAIN_DELTA_SCROLL = 10f;

    private ToolbarView toolbar;
    /**
     * Current state of the touch state machine in onTouchEvent, one of the mode constants above.
     */
    private int touchMode = NONE;
    private CursorView cursorView;
    private Connection connection;
    private ProgressDialog connectionDialog;
    private RendererImpl renderer;
    private Drawable drawable;
    private int height;
    private int width;
    /**
     * Scale bounds and snap targets; init and setScreenFrame replace these defaults from the
     * remote size and screenFrame.
     */
    private float zoomMin = 1.0f / 2f;
    private float zoomFit = 1.0f / 2f;
    private float zoomFitPortraitMax = 1;
    private float zoomFitPortraitMin = 1;
    private float zoomFitLandscapeMax = 1;
    private float zoomFitLandscapeMin = 1;
    /**
     * init sets this to five times the scale that fits the remote's shorter side to the screen's
     * longer side; setScreenFrame leaves it unchanged.
     */
    private float zoomMax = 5 / 2f;
    /**
     * Live transform from remote bitmap pixels to view pixels; every change is followed by
     * getValues into matrixValues and, where it must show, setImageMatrix.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Snapshot taken at gesture start or after a pinch or constraint step; a drag rebuilds the
     * matrix from it plus the total finger offset.
     */
    private final Matrix savedMatrix = new Matrix();
    /**
     * Cache of matrix values where index 0 is the uniform scale and MTRANS_X/MTRANS_Y the pan. The
     * same array is handed to cursorView and returned by getMatrixValues, so it must be refreshed
     * after every matrix change before those readers use it.
     */
    private final float[] matrixValues = new float[]{1, 0, 0,
            0, 1, 0,
            0, 0, 1};
    /**
     * Pivot for the pinch scale; the translate after each scale re-anchors the first finger, so
     * the first finger stays over the same remote point.
     */
    private PointF scalePoint = new PointF();
    /**
     * Positions of both fingers in remote pixels, recorded at ACTION_POINTER_DOWN and refreshed
     * after every ZOOM step, so they can be projected back through whatever the matrix has become.
     */
    private PointF[] zoomPointsDown = new PointF[]{new PointF(), new PointF()};
    /**
     * True while a finger is down; it stops the constrainAll animation from reposting, so the
     * finger alone controls the matrix.
     */
    private boolean stopSnapping = false;
    /**
     * Touch start in device pixels and the point a tap clicks at; constrainAll and a later drag
     * measure offsets from it.
     */
    private final PointF startPoint = new PointF();
    private long startTouchTime = 0;
    private final PointF middlePoint = new PointF();
    /**
     * Finger distance at the previous pinch step; the ratio of current to saved distance is the
     * incremental scale for the next step.
     */
    private float savedDistance = 1f;
    /**
     * Visible area set by setScreenFrame; init and scrollForAdvancedMode read it, so it must be
     * set before the renderer exists.
     */
    private Rect screenFrame;
    /**
     * Cursor image last posted to cursorView; repaintCursor compares against it to skip unchanged
     * images.
     */
    private int[] lastCursorPixels;
    private long startMeasuringSpeedTime = 0;
    /**
     * One round of kBPS samples, filled in order by checkSpeedRunnable and averaged once
     * speedMeasureIndex reaches MEASURES_COUNT.
     */
    private float[] speedMeasures = new float[MEASURES_COUNT];
    private int speedMeasureIndex = 0;
    /**
     * Copies the renderer's cursor image, size and hotspot into cursorView and redraws it; it runs
     * on cursorView's queue, so the renderer may already be gone by then.
     */
    private Runnable cursorRepaint = new Runnable() {
        @Override
        public void run() {
            try {
                cursorView.updateCursorPixels(
                        renderer.getCursor().getCursorPixels(),
                        renderer.getCursor().width, renderer.getCursor().height,
                        renderer.getCursor().getHotX(),
                        renderer.getCursor().getHotY());
                cursorView.invalidate();
            } catch (NullPointerException e) {
                // exception occurs only if user closed connection during updating (usually - quick)
                Log.e("RemoteRipple. DesktopImageView", "cursorRepaint Runnable: Queue of updates" +
                        " didn't finished before view was closed.");
            }
        }
    };
    private Vibrator vibrator;
    /**
     * Posted after every framebuffer repaint. Nothing happens unless kBPS is known (not -1) and
     * quality is AUTO. After SPEED_MEASURE_DELAY, each call stores one sample, so a round of eight
     * can fill quickly during busy updates. The average then picks the color depth and fires the
     * settings listeners.
     */
    private Runnable checkSpeedRunnable = new Runnable() {
        @Override
        public synchronized void run() {
            if (connection.kBPS() != -1 &&
                    DataDelegate.currentImageQuality == ImageQuality.AUTO_QUALITY) {
                if (System.currentTimeMillis() - startMeasuringSpeedTime >
                        SPEED_MEASURE_DELAY) {
                    // One sample per call, not per time unit: sampling speed follows the repaint
                    // rate.
                    speedMeasures[speedMeasureIndex] = connection.kBPS();
                    Log.d("Remote Ripple", "Count #" + speedMeasureIndex +
                            " current kBPS: " + speedMeasures[speedMeasureIndex]);
                    speedMeasureIndex ++;
                    if (speedMeasureIndex >= MEASURES_COUNT) {
                        // Restarting the clock makes the next round wait another
                        // SPEED_MEASURE_DELAY before sampling.
                        startMeasuringSpeedTime = System.currentTimeMillis();
                        speedMeasureIndex = 0;
                        float result = 0;
                        for (int i = 0; i < MEASURES_COUNT; i ++) {
                            result += speedMeasures[i];
                        }
                        // Example: samples summing to 400 average 50, below LOW_SPEED (64), so the
                        // low-depth path is taken.
                        result = result / (float) MEASURES_COUNT;
                        Log.d("Remote Ripple", "Result kBPS: " + result);
                        if (result < LOW_SPEED) {
                            // Skipped when depth is already low, so listeners do not fire again
                            // for the same setting.
                            if (connection.getSettings().getColorDepth() !=
                                    ImageQuality.LOW_QUALITY.getColorDepth()) {
                                Log.d("Remote Ripple", "Скорость соединения с удаленным рабочим " +
                                        "столом довольно низка. Хотите бесплатно попробовать " +
                                        "режим с минимумом цветов для увеличения скорости " +
                                        "работы? kBPS: " + result);
                                // Premium and promo users get low depth at once. Others get it
                                // only through the popup offer, at most once per session, and only
                                // with an accepted, unexpired demo.
                                if (!DataDelegate.premium && !DataDelegate.promoUser) {
                                    if (!DataDelegate.suggestedDemoInThisSession) {
                                        // popupRunnable sets suggestedDemoInThisSession when it
                                        // runs, which stops later rounds from posting it again.
                                        post(popupRunnable);
                                        // Если согласился на длительное демо - можно понизить качество
                                        if (DataDelegate.acceptedDemo &&
                                                !DataDelegate.expiredDemo) {
                                            connection.getSettings().setColorDepth(
                                                    ImageQuality.LOW_QUALITY.getColorDepth());
                                            connection.getSettings().fireListeners();
                                        }
                                    }
                                } else {
                                    connection.getSettings().setColorDepth(
                                            ImageQuality.LOW_QUALITY.getColorDepth());
                                    connection.getSettings().fireListeners();
                                }
                            }
                        } else {
                            // An average at or above LOW_SPEED always sets medium depth and fires
                            // listeners, even when medium is already set.
                            connection.getSettings().setColorDepth(
                                    ImageQuality.MEDIUM_QUALITY.getColorDepth());
                            connection.getSettings().fireListeners();
                        }
                    }
                }
            }
        }
    };
    /**
     * Posted by repaintBitmap, so the redraw happens on the view's thread whatever thread reports
     * the update.
     */
    private Runnable updateBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Either 0 or a height above 100 pixels, as updateKeyboardHeight stores it; vertical
     * constraints and edge scrolling subtract it from the usable height.
     */
    private int keyboardHeight = 0;
    /**
     * True while a long press holds the left button on the remote; ACTION_UP releases it and
     * clears this flag.
     */
    private boolean holded = false;
    /**
     * Copy of the latest ACTION_DOWN, replayed as ACTION_MOVE by actionDownOnlyRunnable.
     */
    private MotionEvent actionEvent;
    /**
     * True from ACTION_DOWN until the finger turns into a drag, lifts, or the mode leaves CLICK.
     */
    private boolean actionDownOnly = false;
    /**
     * Detects a long press with no movement, when no MOVE events arrive. After HOLD_DELAY it
     * replays the saved down event as a MOVE, so onTouchEvent runs its hold branch. The
     * elapsed-time check skips the run when a newer touch restarted startTouchTime.
     */
    private Runnable actionDownOnlyRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("RemoteRipple. Touches:", "actionDownOnlyRunnable with:" +
                    actionDownOnly + "; holded:" + holded);
            if (touchMode == CLICK && (System.currentTimeMillis() - startTouchTime) >= HOLD_DELAY
                    && !holded && actionDownOnly) {
                Log.d("RemoteRipple. Touches:", "process onTouchEvent with MOVE");
                actionEvent.setAction(MotionEvent.ACTION_MOVE);
                final MotionEvent event = actionEvent;
                // The extra 100 ms also makes the elapsed time strictly greater than HOLD_DELAY,
                // which the MOVE branch requires, whereas this check accepts equality.
                postDelayed(new Runnable() { // delay to reevaluate mouse cursor coordinates
                    @Override
                    public void run() {
                        startPoint.set(event.getX(), Utils.convertY(event.getY()));
                        // In basic mode the cursor and remote pointer first jump to the finger, so
                        // the hold presses the button where the finger rests.
                        if (DataDelegate.mode == ViewerMode.BASIC_MODE && connection != null &&
                                renderer != null) {
                            cursorView.updatePosition(startPoint.x,
                                    startPoint.y,
                                    renderer.getCursor().getHotX(),
                                    renderer.getCursor().getHotY());
                            connection.updateCoordinates(Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                    Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                            renderer.getCursor().updatePositionLazy(Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                    Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                        }
                        // The replayed event carries the down coordinates, so the hold starts at
                        // the original touch point.
                        onTouchEvent(event);
                    }
                }, 100);
            }
        }
    };
    private Button popup;
    /**
     * Shows the speed-up offer button with a 1.5-second animation. With an accepted demo the text
     * shows demo progress, or the plain offer once the demo has expired; otherwise the button
     * keeps its existing text.
     */
    private Runnable popupRunnable = new Runnable() {
        @Override
        public void run() {
            Animation popupAnimation = AnimationUtils.
                    loadAnimation(context,
                            R.anim.popup_button_animation);
            popupAnimation.setDuration(1500);
            DataDelegate.suggestedDemoInThisSession = true;
            if (DataDelegate.acceptedDemo) {
                popup.setText(R.string.suggest_speedup_demo_progress_popup);
                if (DataDelegate.expiredDemo) {
                    popup.setText(R.string.suggest_speedup_popup);
                }
            }
            popup.setVisibility(View.VISIBLE); // make button visible
            popup.startAnimation(popupAnimation);
        }
    };
    private Context context;
    /**
     * Started in the constructor and stopped in cleanResources; cursorInvalidateThread does the
     * same for cursorView and starts in setCursorView.
     */
    private final InvalidateThread invalidateThread;
    private InvalidateThread cursorInvalidateThread;

    /**
     * Clickable so the view gets whole touch sequences. Starting the speed clock here makes the
     * first bandwidth round wait SPEED_MEASURE_DELAY from view creation.
     */
    public DesktopImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        super.setClickable(true);
        //Simulate {@link ImageView} behaviour
        matrix.setTranslate(1, 1);
        setImageMatrix(matrix);
        invalidateThread = new InvalidateThread(this);
        new Thread(invalidateThread, "InvalidateThread").start();
        startMeasuringSpeedTime = System.currentTimeMillis();
    }

    public ProgressDialog getConnectionDialog() {
        return connectionDialog;
    }

    /**
     * Must run before touches or createRenderer, since those use toolbar, cursorView and vibrator.
     * Each call starts another cursor invalidate thread through setCursorView.
     */
    public void packWith(Connection connection, ToolbarView toolbarView,
                         CursorView cursorView, Button popup, Vibrator vibrator) {
        this.connection = connection;
        toolbar = toolbarView;
        setCursorView(cursorView);
        this.popup = popup;
        this.vibrator = vibrator;
    }

    /**
     * click, holdMouseButton and releaseHeldButtons forward to the connection and do nothing
     * before one is set.
     */
    public void click(byte event) {
        if (connection != null) {
            connection.click(event);
        }
    }

    public void holdMouseButton(byte mouseEvent) {
        if (connection != null) {
            connection.holdMouseButton(mouseEvent);
            Log.d("Remote Ripple", "hold button event");
        }
    }

    public void releaseHeldButtons() {
        if (connection != null) {
            connection.releaseHeldButtons();
        }
    }

    /**
     * Saves a 100-pixel-high PNG of the current framebuffer, named by the current connection id,
     * replacing an older file. It returns true only when the file is written; a missing or
     * recycled bitmap or any write error gives false.
     */
    public boolean takeThumbnail() {
        boolean result = false;
        if (renderer != null && renderer.getBitmap() != null && !renderer.getBitmap().isRecycled() &&
                renderer.getWidth() != 0) {
            String root = Environment.getExternalStorageDirectory().toString();
            File dir = new File(root + getContext().getString(R.string.thumbnails_path));
            dir.mkdirs();
            String fileName = DataDelegate.currentConnectionID + ".png";
            File file = new File(dir, fileName);
            if (file.exists()) {
                file.delete();
            }

            try {
                FileOutputStream out = new FileOutputStream(file);
                // Width keeps the aspect ratio with integer division: a 1920x1080 desktop gives
                // 1920*100/1080 = 177 pixels.
                Bitmap thumbnail = Bitmap.createScaledBitmap(renderer.getBitmap(),
                        renderer.getBitmap().getWidth() * 100 / renderer.getBitmap().getHeight(), 100,
                        false);
                thumbnail.compress(Bitmap.CompressFormat.PNG, 10, out);
                out.flush();
                out.close();
                thumbnail.recycle();
                result = true;
                Log.d("RemoteRipple:", "Thumbnail is saved: " + dir + "/" + fileName);
            } catch (Exception e) {
                Log.e("RemoteRipple:","Cannot save thumbnail: " + dir + "/"
                        + fileName);
            }
        }
        return result;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Pans vertically by y, cut to a whole pixel, with no constraint check; the renderer must
     * exist, because the cursor is then repositioned for the keyboard.
     */
    public void scrollForKeyboard(float y) {
        matrix.getValues(matrixValues);
        PointF incrementPoint = new PointF(0, (int) y);
        matrix.postTranslate(incrementPoint.x, incrementPoint.y);
        matrix.getValues(matrixValues);
        setImageMatrix(matrix);
        renderer.getCursor().updatePositionWithKeyboard();
    }

    /**
     * Returns cursorView's position in view pixels, not remote pixels.
     */
    public PointF getCursorPosition() {
        matrix.getValues(matrixValues);
        return new PointF(cursorView.getX(),
                cursorView.getY());
    }

    /**
     * Null until createRenderer has run.
     */
    public Point getResolution() {
        return renderer == null ? null :
                new Point(renderer.getWidth(), renderer.getHeight());
    }

    /**
     * Returns the live cached array, not a copy; callers see later matrix changes.
     */
    public float[] getMatrixValues() {

        return matrixValues;
    }

    // Process touch

    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouchEvent(MotionEvent rawEvent) {
        // Mouse input only moves the pointer here; buttons arrive through onGenericMotionEvent.
        // Finger input runs the touch state machine only once the connection dialog exists and is
        // dismissed and a connection is set. In every other case rc stays false, so the rest of
        // the gesture is not delivered to this view.
        boolean rc = false;
        boolean isToolTypeMouse = false;
        // getToolType is only queried above HONEYCOMB; on older platforms every event is treated
        // as a finger.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            isToolTypeMouse = rawEvent.getToolType(0) ==
                    MotionEvent.TOOL_TYPE_MOUSE ? true : false;
        }
        // A mouse maps its device position straight to remote coordinates for both the connection
        // and the drawn cursor, with no panning.
        if (isToolTypeMouse && connection != null) {
            connection.updateCoordinates(
                    Utils.convertXDeviceToRemote(matrixValues,
                            rawEvent.getX()),
                    Utils.convertYDeviceToRemote(matrixValues,
                            rawEvent.getY()));
            cursorView.updateCursorPosition(
                    Utils.convertXDeviceToRemote(matrixValues,
                            rawEvent.getX()),
                    Utils.convertYDeviceToRemote(matrixValues,
                            rawEvent.getY()));
            rc = super.onTouchEvent(rawEvent);
        } else if ((connectionDialog != null && !connectionDialog.isShowing()) && connection != null &&
                !isToolTypeMouse) {
            // Returning true keeps the remaining events of the gesture coming to this view.
            rc = true;
            WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
            // Any mode other than CLICK means the touch is no longer a plain press, so the pending
            // long-press replay must not fire.
            if (touchMode != CLICK) {
                actionDownOnly = false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Halts a running constrainAll animation so it does not fight the finger.
                    stopSnapping = true;
                    actionDownOnly = true;
                    // A copy: the framework recycles rawEvent once it is handled.
                    actionEvent = MotionEvent.obtain(rawEvent);
                    postDelayed(actionDownOnlyRunnable, HOLD_DELAY); // holding is detected by a delayed check
                    toolbar.hideMainMenu();
                    // Drags are measured against this snapshot, so a pan is absolute for the
                    // gesture rather than summed per event.
                    savedMatrix.set(matrix);
                    startTouchTime = System.currentTimeMillis();
                    // startPoint is kept when the new touch lands within 15 pixels of it: with
                    // startPoint (200,300) and a touch at (210,305) a tap still clicks at
                    // (200,300). A CLICK mode left over from an earlier touch also keeps it.
                    if (touchMode != CLICK && (Math.abs(startPoint.x - event
                            .getX()) > 15 || Math.abs(startPoint.y - event
                            .getY()) > 15)) {
                        startPoint.set(event.getX(), event.getY());
                    }
                    touchMode = CLICK;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A finger distance of 10 pixels or less is ignored, which keeps later
                    // distance ratios away from tiny divisors; the mode then stays as it was.
                    savedDistance = calculateLengthBetweenFingers(event);
                    if (savedDistance > 10f) {
                        savedMatrix.set(matrix);
                        matrix.getValues(matrixValues);
                        cursorView.updatePosition();
                        // Two fingers start as a possible right click; they only become a pinch
                        // once one of them drifts.
                        touchMode = PREPARE_RIGHT_CLICK;
                        zoomPointsDown[0].set(Utils
                                .convertXDeviceToRemote(
                                        matrixValues, event
                                                .getX(0)),
                                Utils.convertYDeviceToRemote(
                                        matrixValues, event
                                                .getY(0)));
                        zoomPointsDown[1].set(Utils
                                .convertXDeviceToRemote(
                                        matrixValues, event
                                                .getX(1)),
                                Utils.convertYDeviceToRemote(
                                        matrixValues, event
                                                .getY(1)));
                        Log.d("Remote Ripple. Points Down. ", "x1: " + zoomPointsDown[0].x + "; y1: "
                                + zoomPointsDown[0].y + "; x2: " + zoomPointsDown[1].x +
                                "; y2: " + zoomPointsDown[1].y);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any coordinate of either finger drifting more than EPSILON_ZOOM from its
                    // down point, projected through the current matrix, starts ZOOM. Example:
                    // finger 0 down at device x 100 and now at 105 is past 104, so the mode
                    // becomes ZOOM.
                    if (touchMode == PREPARE_RIGHT_CLICK) {
                        if (Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[0].x) -
                                        EPSILON_ZOOM > event.getX(0)
                                        || event.getX(0) > Utils.convertXRemoteToDevice(
                                matrixValues, zoomPointsDown[0].x) +
                                EPSILON_ZOOM ||
                                Utils.convertYRemoteToDevice(matrixValues, zoomPointsDown[0].y) -
                                        EPSILON_ZOOM > event.getY(0)
                                || event.getY(0) >
                                Utils.convertYRemoteToDevice(
                                        matrixValues,
                                        zoomPointsDown[0].y) +
                                        EPSILON_ZOOM
                                || Utils.convertXRemoteToDevice(matrixValues, zoomPointsDown[1].x) -
                                EPSILON_ZOOM > event.getX(1) ||
                                event.getX(1) > Utils.convertXRemoteToDevice(
                                        matrixValues,
                                        zoomPointsDown[1].x) +
                                        EPSILON_ZOOM ||
                                Utils.convertYRemoteToDevice(
                                        matrixValues,
                                        zoomPointsDown[1].y) -
                                        EPSILON_ZOOM > event
                                        .getY(1) ||
                                event.getY(1) >
                                        Utils.convertYRemoteToDevice(
                                                matrixValues,
                                                zoomPointsDown[1].y) +
                                                EPSILON_ZOOM) {
                            touchMode = ZOOM;
                        }
                    }
                    // A press still in CLICK after HOLD_DELAY becomes a held left button at the
                    // finger, with a 50 ms vibration; later moves in DRAG then drag on the remote
                    // with the button down. View-only mode never holds.
                    if (touchMode == CLICK
                            && (System.currentTimeMillis() - startTouchTime) > HOLD_DELAY &&
                            !holded && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                        holded = true;
                        cursorView.hideCursorTool();
                        matrix.getValues(matrixValues);
                        Point dPoint = connection.updateCoordinates(
                                Utils.convertXDeviceToRemote(matrixValues,
                                        event.getX()),
                                Utils.convertYDeviceToRemote(matrixValues,
                                        event.getY()));
                        dPoint.x = (int) (event.getX() + dPoint.x * matrixValues[0]);
                        dPoint.y = (int) (event.getY() + dPoint.y * matrixValues[0]);
                        renderer.getCursor().updatePosition(Utils.convertXDeviceToRemote(
                                matrixValues, event.getX()),
                                Utils.convertYDeviceToRemote(matrixValues, event.getY()));
                        connection.holdMouseButton(Connection.BUTTON_LEFT);
                        vibrator.vibrate(50);
                    }
                    if (touchMode == ZOOM) {
                        float currentDistance = calculateLengthBetweenFingers(event);
                        // Example: saved distance 200 and current 220 give 1.1; at scale 0.5 that
                        // would reach 0.55, but with zoomFit 0.56 the result lies within 2%
                        // (0.5488 to 0.5712), so snapScale returns 0.56/0.5 = 1.12.
                        float scale = snapScale(currentDistance / savedDistance);
                        matrix.postScale(scale, scale,
                                scalePoint.x, scalePoint.y);
                        matrix.getValues(matrixValues);
                        // After scaling, finger 0's recorded remote point has moved on screen;
                        // translating by the gap puts it back under the finger, so the pinch also
                        // pans.
                        PointF incrementPoint = new PointF(event.getX(0) -
                                Utils.convertXRemoteToDevice(matrixValues,
                                        zoomPointsDown[0].x),
                                event.getY(0) - Utils.convertYRemoteToDevice(matrixValues,
                                        zoomPointsDown[0].y));
                        matrix.postTranslate(incrementPoint.x, incrementPoint.y);
                        matrix.getValues(matrixValues);
                        renderer.getCursor().updatePosition();
                        zoomPointsDown[0].set(Utils
                                        .convertXDeviceToRemote(
                                                matrixValues, event.getX(0)),
                                Utils.convertYDeviceToRemote(
                                        matrixValues, event.getY(0)));
                        zoomPointsDown[1].set(Utils
                                        .convertXDeviceToRemote(
                                                matrixValues, event.getX(1)),
                                Utils.convertYDeviceToRemote(
                                        matrixValues, event.getY(1)));
                        // Distance, finger points and savedMatrix are refreshed every step, so the
                        // next MOVE scales relative to this one.
                        savedDistance = currentDistance;
                        savedMatrix.set(matrix);
                    } else if (touchMode == DRAG) {
                        // Without a hold, the pan is the total finger offset from startPoint
                        // applied to savedMatrix, snapped to the right and bottom borders;
                        // cursorView gets the same offset for its parallax.
                        if (!holded) {
                            matrix.set(savedMatrix);
                            matrix.getValues(matrixValues);
                            PointF incrementPoint = snapToBorders(new PointF(event.getX() -
                                    startPoint.x, event
                                    .getY() - startPoint.y));
                            matrix.postTranslate(incrementPoint.x, incrementPoint.y);
                            cursorView.updateParallax(incrementPoint.x, incrementPoint.y);
                            matrix.getValues(matrixValues);
                        } else {
                            // With a hold, the finger pans the desktop near the screen edges and
                            // moves the remote pointer, so the held button drags on the remote.
                            scrollForAdvancedMode(event.getX(), event
                                    .getY());
                            matrix.getValues(matrixValues);
                            Point dPoint = connection.updateCoordinates(
                                    Utils.convertXDeviceToRemote(matrixValues,
                                            event.getX()),
                                    Utils.convertYDeviceToRemote(matrixValues,
                                            event.getY()));
                            renderer.getCursor().updatePosition(Utils.convertXDeviceToRemote(
                                    matrixValues, event.getX()),
                                    Utils.convertYDeviceToRemote(matrixValues, event.getY()));
                            dPoint.x = (int) (event.getX() + dPoint.x * matrixValues[0]);
                            dPoint.y = (int) (event.getY() + dPoint.y * matrixValues[0]);
                        }
                    }
                    // Runs after the mode branches, so the first move past 15 pixels only switches
                    // the mode and panning starts with the next MOVE.
                    if ((Math.abs(startPoint.x - event.getX()) > 15
                            || Math.abs(startPoint.y - event.getY()) > 15)
                            && (touchMode != ZOOM && touchMode != ZOOM_STOPPED)) {
                        touchMode = DRAG;
                        actionDownOnly = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Lets constrainAll animate again now that the finger has lifted.
                    stopSnapping = false;
                    actionDownOnly = false;
                    if (holded) {
                        holded = false;
                        cursorView.showCursorTool();
                        connection.releaseHeldButtons();
                    }
                    // A tap: the remote pointer moves to startPoint and gets a left click. The
                    // Point returned by updateCoordinates is scaled by matrixValues[0] into view
                    // pixels and added to startPoint, so the cursor is drawn where the remote
                    // places the pointer.
                    if (touchMode == CLICK && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                        matrix.getValues(matrixValues);
                        Point dPoint = connection.updateCoordinates(
                                Utils.convertXDeviceToRemote(matrixValues,
                                        startPoint.x),
                                Utils.convertYDeviceToRemote(matrixValues,
                                        startPoint.y));
                        startPoint.x = startPoint.x + dPoint.x * matrixValues[0];
                        startPoint.y = startPoint.y + dPoint.y * matrixValues[0];
                        cursorView.activateToolbar(true);
                        cursorView.updatePosition(startPoint.x, startPoint.y,
                                renderer.getCursor().getHotX(),
                                renderer.getCursor().getHotY());
                        connection.click(Connection.BUTTON_LEFT);
                        renderer.getCursor().updatePositionLazy(Utils.convertXDeviceToRemote(matrixValues, startPoint.x),
                                Utils.convertYDeviceToRemote(matrixValues, startPoint.y));
                    }
                    // After a drag or pinch, the lift position becomes the reference for the next
                    // touch's 15-pixel test.
                    if (touchMode != CLICK) {
                        startPoint.set(event.getX(), event.getY());
                    }
                    if (touchMode == DRAG || touchMode == ZOOM) {
                        cursorView.updatePosition();
                    }
                    if (touchMode != ZOOM) {
                        touchMode = NONE;
                    }
                    // Starts the animated pull back into zoom and pan bounds. Falling through then
                    // sets ZOOM_STOPPED, so every ACTION_UP leaves the mode at ZOOM_STOPPED.
                    constrainAll();
                    // falls through to ACTION_POINTER_UP
                case MotionEvent.ACTION_POINTER_UP:
                    // Two fingers that went down and lifted without drifting give one right click,
                    // except in view-only mode.
                    if (touchMode == PREPARE_RIGHT_CLICK && DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE) {
                        connection.click(Connection.BUTTON_RIGHT);
                    }
                    // After any finger lifts, the remaining finger can neither drag nor tap until
                    // a new ACTION_DOWN.
                    touchMode = ZOOM_STOPPED;
                    break;
            }
            // The matrix is applied once per event, after whichever branch changed it.
            setImageMatrix(matrix);
            Log.d("RemoteRipple. Touch mode: ", touchMode + "");
        }
        return rc;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean rc = true;
        if (connection == null || connectionDialog.isShowing()) {
            rc = super.onGenericMotionEvent(event);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
                if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY &&
                        event.getAction() == MotionEvent.ACTION_HOVER_EXIT &&
                        !cursorView.checkFingerInTool(event)) {
                    connection.holdMouseButton(Connection.BUTTON_LEFT);
                }
                if (event.getButtonState() == MotionEvent.BUTTON_TERTIARY &&
                        event.getAction() == MotionEvent.ACTION_HOVER_EXIT &&
                        !cursorView.checkFingerInTool(event)) {
                    connection.holdMouseButton(Connection.BUTTON_MIDDLE);
                }
                if (event.getButtonState() == MotionEvent.BUTTON_SECONDARY &&
                        event.getAction() == MotionEvent.ACTION_HOVER_EXIT &&
                        !cursorView.checkFingerInTool(event)) {
                    connection.holdMouseButton(Connection.BUTTON_RIGHT);
                }
                if (event.getButtonState() == 0 &&
                        event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                    connection.releaseHeldButtons();
                }
                if (event.getButtonState() == 0 &&
                        event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                    connection.updateCoordinates(
                            Utils.convertXDeviceToRemote(matrixValues,
                                    event.getX()),
                            Utils.convertYDeviceToRemote(matrixValues,
                                    event.getY()));
                    cursorView.updateCursorPosition(
                            Utils.convertXDeviceToRemote(matrixValues,
                                    event.getX()),
                            Utils.convertYDeviceToRemote(matrixValues,
                                    event.getY()));
                    scrollForAdvancedMode(event);
                }
                rc = super.onGenericMotionEvent(event);
            } else {
                rc = super.onGenericMotionEvent(event);
            }
        } else {
            rc = super.onGenericMotionEvent(event);
        }

        return rc;
    }

    @Override
    public void repaintBitmap(FramebufferUpdateRectangle rect) {
        repaintBitmap(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public void repaintBitmap(final int x, final int y, final int width,
                              final int height) {
        post(updateBitmapRunnable);
        post(checkSpeedRunnable);
    }

    @Override
    public void repaintCursor() {
        if (renderer != null && renderer.getCursor() != null &&
                (lastCursorPixels == null || (DataDelegate.mode != ViewerMode.VIEW_ONLY_MODE &&
                        !Arrays.equals(lastCursorPixels,
                                renderer.getCursor().getCursorPixels())))) {
            cursorView.post(cursorRepaint);
            lastCursorPixels = renderer.getCursor().getCursorPixels();
        }
    }

    /**
     * Requires the renderer to exist.
     */
    public void updateCursorPosition() {
        renderer.getCursor().updatePosition();
    }

    @Override
    public void updateCursorPosition(short x, short y) {
        cursorView.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public Renderer createRenderer(final Transport transport, final int width,
                                   final int height, final PixelFormat pixelFormat) {
        renderer = new RendererImpl(cursorView, width, height, pixelFormat);
        init(renderer.getWidth(), renderer.getHeight());
        post(new Runnable() {
            @Override
            public void run() {
                drawable = new PinchDrawable();
                DesktopImageView.this.setImageDrawable(drawable);
                // Starts from identity so either branch below sets the full transform rather than
                // adding to an old one.
                matrix.setValues(new float[]{1, 0, 0,
                        0, 1, 0,
                        0, 0, 1});
                CursorPosition cursorPosition = null;
                if (connection != null && connection.getConnectionItemSettings() != null) {
                    cursorPosition = connection.getConnectionItemSettings().getCursorPosition();
                }
                // A saved matrix is restored only when the saved resolution matches the current
                // one; otherwise the desktop is shown at fit scale from the top-left.
                if (connection != null && connection.getConnectionItemSettings() != null &&
                        renderer.getWidth() == cursorPosition.getResolutionWidth() &&
                        renderer.getHeight() == cursorPosition.getResolutionHeight()) {
                    matrix.setValues(cursorPosition.getMatrixValues());
                    savedMatrix.set(matrix);
                    startPoint.set(cursorPosition.getCursorPositionX(), cursorPosition.getCursorPositionY());
                } else {
                    matrix.postScale(zoomFit, zoomFit);
                    savedMatrix.set(matrix);
                    matrix.getValues(matrixValues);
                    startPoint.set(0, 0);
                }

                // The cursor returns to any saved position, even when the resolution differs and
                // the saved matrix was not used.
                if (cursorPosition != null) {
                    cursorView.updatePosition(cursorPosition.getCursorPositionX(),
                            cursorPosition.getCursorPositionY(),
                            renderer.getCursor().getHotX(),
                            renderer.getCursor().getHotY());
                }
                cursorView.setVisibility(View.VISIBLE);
                setImageMatrix(matrix);
                matrix.set(savedMatrix);
                matrix.getValues(matrixValues);
                PointF incrementPoint = new PointF(0, 0);
                matrix.postTranslate(incrementPoint.x, incrementPoint.y);
                setImageMatrix(matrix);
                // Dismissing the dialog is what lets onTouchEvent start handling finger input.
                dismissConnectionDialog();
                invalidate();
                DataDelegate.desktopIsShown = true;
            }
        });
        return renderer;
    }

    // IRepaintController methods

    @Override
    public void setPixelFormat(PixelFormat pixelFormat) {
        // Ignored until the renderer exists.
        if (renderer != null) {
            renderer.initColorDecoder(pixelFormat);
        }
    }

    @Override
    // from connection to DesktopImageView object
    public void settingsChanged(SettingsChangedEvent e) {
        if (connection != null) {
            connection.updateSettings(e);
        }
    }

    @Override
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Shares matrixValues with the cursor view and starts a separate invalidate thread for it.
     */
    private void setCursorView(CursorView cursorView) {
        this.cursorView = cursorView;
        cursorView.setDesktopView(this);
        cursorView.setMatrixValues(matrixValues);
        cursorInvalidateThread = new InvalidateThread(cursorView);
        new Thread(cursorInvalidateThread).start();
    }

    private PointF updateCoordinatesIncrement(float dx, float dy) {
        return new PointF(dx, dy);
    }

    private PointF updateCoordinatesIncrement() {
        return updateCoordinatesIncrement(0, 0);
    }

    /**
     * Converts a view point to remote pixels, sends it to the connection and moves the drawn
     * cursor lazily; it does nothing before both connection and renderer exist.
     */
    public void updateCoordinates(float x, float y) {
        if (connection != null && renderer != null) {
            matrix.getValues(matrixValues);
            connection.updateCoordinates(Utils.convertXDeviceToRemote(matrixValues, x),
                    Utils.convertYDeviceToRemote(matrixValues, y));
            renderer.getCursor().updatePositionLazy(Utils.convertXDeviceToRemote(matrixValues, x),
                    Utils.convertYDeviceToRemote(matrixValues, y));
        }
    }

    /**
     * Pans when the point lies in an edge zone, by the depth of the point inside the zone, limited
     * by the pan constraints and capped at MAX_SCROLL_VELOCITY. A positive step moves the image
     * right or down. Example with a mouse on a 1080-pixel-wide screen: the zone is about 105
     * pixels, so x = 20 asks for about 85, which a 240 dpi cap cuts to 10.
     */
    public void scrollForAdvancedMode(float x, float y, boolean isMouseTool) {
        PointF incrementPoint = new PointF();
        if (renderer != null) {
            float verticalBorder = SCROLL_BORDER_COEFFICIENT / (isMouseTool ?
                    100 : 1);
            float horizontalBorder = SCROLL_BORDER_COEFFICIENT / (isMouseTool ?
                    100 : 1);
            if (x < (screenFrame.width() / horizontalBorder)) {
                incrementPoint.x =
                        checkHorizontalConstrains(
                                screenFrame.width() / horizontalBorder - x);
            }
            if (x > screenFrame.width() -
                    screenFrame.width() / horizontalBorder) {
                incrementPoint.x =
                        checkHorizontalConstrains(-(x -
                                (screenFrame.width() - screenFrame.width() / horizontalBorder)));
            }
            // Vertical zones use the height above the keyboard, so the bottom zone sits just above
            // the keyboard.
            if (y < (screenFrame.height() -
                    keyboardHeight)
                    / verticalBorder) {
                incrementPoint.y = checkVerticalConstrains(
                        (screenFrame.height() -
                                keyboardHeight) / verticalBorder - y);
            }
            if (y > screenFrame.height() - keyboardHeight - (screenFrame.height() -
                    keyboardHeight) / verticalBorder) {
                incrementPoint.y = checkVerticalConstrains(-(y -
                        (screenFrame.height() - keyboardHeight - (screenFrame.height()
                                - keyboardHeight) / verticalBorder)));
            }
            // Dividing by the absolute value keeps the sign, so the cap limits speed but keeps the
            // direction.
            if (Math.abs(incrementPoint.x) > MAX_SCROLL_VELOCITY) {
                incrementPoint.x = (incrementPoint.x
                        / Math.abs(incrementPoint.x)) * MAX_SCROLL_VELOCITY;
            }
            if (Math.abs(incrementPoint.y) > MAX_SCROLL_VELOCITY) {
                incrementPoint.y = (incrementPoint.y / Math.abs(incrementPoint.y)) *
                        MAX_SCROLL_VELOCITY;
            }
            matrix.postTranslate(incrementPoint.x, incrementPoint.y);
            matrix.getValues(matrixValues);
            renderer.getCursor().updatePosition();
            setImageMatrix(matrix);
        }
    }

    /**
     * Recomputes the fit and snap scales for the new frame while keeping zoomMax, then lets the
     * toolbar and cursor tool reposition.
     */
    public void setScreenFrame(Rect screenFrame) {
        this.screenFrame = screenFrame;
        matrix.getValues(matrixValues);
        PointF incrementPoint = updateCoordinatesIncrement();
        matrix.postTranslate(incrementPoint.x, incrementPoint.y);
        setImageMatrix(matrix);
        zoomFit = (float) Math.min(screenFrame.width(), screenFrame.height()) / (float)
                Math.min(width, height);
        zoomMin = (float) Math.min(screenFrame.width(), screenFrame.height()) / (float)
                Math.max(width, height);
        zoomFitPortraitMax = (float) (screenFrame.height()) / (float) height;
        zoomFitPortraitMin = (float) (screenFrame.width()) / (float) width;
        zoomFitLandscapeMax = (float) (screenFrame.width()) / (float) height;
        zoomFitLandscapeMin = (float) (screenFrame.height()) / (float) width;
        toolbar.setScreenFrame(screenFrame);
        cursorView.updateCursorToolPosition();
    }

    public void scrollForAdvancedMode(float x, float y) {
        scrollForAdvancedMode(x, y, false);
    }

    private void scrollForAdvancedMode(MotionEvent event) {
        scrollForAdvancedMode(event.getX(),
                event.getY(),
                true);
    }

    public float getRemoteWidth() {
        return renderer != null ? renderer.getWidth() : 0;
    }

    public float getRemoteHeight() {
        return renderer != null ? renderer.getHeight() : 0;
    }

    /**
     * Stores the remote size and derives every zoom bound from it. Example with a 1080x1920 frame
     * and a 1920x1080 desktop: zoomFit 1080/1080 = 1.0, zoomMin 1080/1920 = 0.5625, zoomMax
     * 1920/1080*5 ≈ 8.89, portrait max 1920/1080 ≈ 1.78, portrait min 1080/1920 = 0.5625,
     * landscape max and min both 1.0.
     */
    private void init(int width, int height) {
        this.width = width;
        this.height = height;
        getResources().getDisplayMetrics();
        zoomMax = (float) Math.max(screenFrame.width(), screenFrame.height()) / (float)
                Math.min(width, height) * 5f;
        zoomFit = (float) Math.min(screenFrame.width(), screenFrame.height()) / (float)
                Math.min(width, height);
        zoomMin = (float) Math.min(screenFrame.width(), screenFrame.height()) / (float)
                Math.max(width, height);
        zoomFitPortraitMax = (float) (screenFrame.height()) / (float) height;
        zoomFitPortraitMin = (float) (screenFrame.width()) / (float) width;
        zoomFitLandscapeMax = (float) (screenFrame.width()) / (float) height;
        zoomFitLandscapeMin = (float) (screenFrame.height()) / (float) width;
        Log.d("Remote Ripple. Snapping", "zoomFit:" + zoomFit);
        Log.d("Remote Ripple. Snapping", "zoomFitPortraitMax:" + zoomFitPortraitMax);
        Log.d("Remote Ripple. Snapping", "zoomFitPortraitMin:" + zoomFitPortraitMin);
        Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMax:" + zoomFitLandscapeMax);
        Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMin:" + zoomFitLandscapeMin);
    }

    /**
     * Moves the desktop to the view's origin and scales about the origin by target/current, so the
     * top-left stays at 0,0. Landscape uses zoomFit and portrait fits the width. Example: current
     * scale 2.0 and target 0.5625 give a factor of 0.28125.
     */
    public void fitToScreen() {
        boolean isLandscape = screenFrame.width() > screenFrame.height() ? true : false;
        float targetZoom = isLandscape ? DesktopImageView.this.zoomFit : zoomFitPortraitMin;
        matrix.getValues(matrixValues);
        matrix.postTranslate(-matrixValues[Matrix.MTRANS_X], -matrixValues[Matrix.MTRANS_Y]);
        matrix.postScale(targetZoom * 1f / matrixValues[0], targetZoom * 1f / matrixValues[0]);
        savedMatrix.set(matrix);
        matrix.getValues(matrixValues);
        setImageMatrix(matrix);
        toolbar.hideMainMenu();
        invalidate();
    }

    private void constrainAll() {
        // Steps are fixed once from the overshoot at call time: an overshoot of -80 pixels gives a
        // step of 10 per frame.
        final float dxStep = Math.abs(checkHorizontalConstrains(0) / CONSTRAIN_ITERATIONS);
        final float dyStep = Math.abs(checkVerticalConstrains(0) / CONSTRAIN_ITERATIONS);
        final float maxStep = Math.max(dxStep, dyStep);
        float f = 1.0f;
        
        if (checkZoomConstrains()) {
            f = 1.0f;
        } else if (matrixValues[0] < zoomMin) {
            // The per-frame factor is the 8th root of the needed ratio: at scale 0.25 with zoomMin
            // 0.5 it is 2^(1/8) ≈ 1.0905, reaching 0.5 in about eight frames.
            f = (float) Math.exp(Math.log(zoomMin / matrixValues[0]) / CONSTRAIN_ITERATIONS);
        } else {
            f = (float) Math.exp(Math.log(zoomMax / matrixValues[0]) / CONSTRAIN_ITERATIONS);
        }
        Log.d("Remote Ripple. Snapping Steps", "dxStep:" + dxStep + "; dyStep:" + dyStep +
                "; zoomStep:" + f);
        final float zoomStep = f;
        // Runs one correction per frame on the view's queue and reposts itself; a new touch stops
        // it by setting stopSnapping.
        post(new Runnable() {
            private void unifiedScale() {
                // Scales about the view center so the correction does not slide the desktop toward
                // a corner.
                if (matrixValues[0] < zoomMin || (matrixValues[0] > zoomMax)) {
                    matrix.postScale(zoomStep, zoomStep, DesktopImageView.this.getWidth() / 2f,
                            DesktopImageView.this.getHeight() / 2f);
                    matrix.getValues(matrixValues);
                }
            }

            // Moves by the whole remaining distance when it is under maxStep or the axis had no
            // overshoot (so no step) at the start, otherwise by the axis' own step. This lets the
            // last frame land exactly on the border instead of overshooting it.
            private void unifiedTranslate(float d, boolean isVertical) {
                float step = isVertical ? dyStep : dxStep;
                if (d < 0f) {
                    if (Math.abs(d) < maxStep || step == 0f) {
                        if (isVertical) {
                            matrix.postTranslate(0, d);
                        } else {
                            matrix.postTranslate(d, 0);
                        }
                    } else {
                        if (isVertical) {
                            matrix.postTranslate(0, -dyStep);
                        } else {
                            matrix.postTranslate(-dxStep, 0);
                        }
                    }
                    matrix.getValues(matrixValues);
                } else if (d > 0f) {
                    if (Math.abs(d) < maxStep || step == 0f) {
                        if (isVertical) {
                            matrix.postTranslate(0, d);
                        } else {
                            matrix.postTranslate(d, 0);
                        }
                    } else {
                        if (isVertical) {
                            matrix.postTranslate(0, dyStep);
                        } else {
                            matrix.postTranslate(dxStep, 0);
                        }
                    }
                    matrix.getValues(matrixValues);
                }
            }

            @Override
            public void run() {
                unifiedScale();
                // The overshoot is measured before this frame's move, so after the last move one
                // more frame runs, measures zero and stops.
                float dx = checkHorizontalConstrains(0);
                float dy = checkVerticalConstrains(0);
                unifiedTranslate(dx, false);
                unifiedTranslate(dy, true);

                if (renderer != null && renderer.getCursor() != null) {
                    renderer.getCursor().updatePosition();
                }
                // Keeps savedMatrix in step so a drag that starts mid-animation begins from the
                // corrected state.
                savedMatrix.set(matrix);
                setImageMatrix(matrix);
                if (!stopSnapping && (dx != 0 || dy != 0 || !checkZoomConstrains())) {
                    post(this);
                }
            }
        });
    }

    /**
     * When the desktop's right or bottom edge would end within 14 pixels of the view's edge, the
     * offset is changed so the edges meet exactly. Example: view width 1080, right edge at 1070
     * and offset 3 give 1073, inside 1066 to 1094, so the offset becomes 10.
     */
    private PointF snapToBorders(PointF point) {
        if (Utils.convertXRemoteToDevice(matrixValues, width) + point.x < getWidth() +
                14f && Utils.convertXRemoteToDevice(matrixValues, width) +
                point.x > getWidth() - 14f) {
            point.x = getWidth() - Utils.convertXRemoteToDevice(matrixValues, width);
        }
        if (Utils.convertYRemoteToDevice(matrixValues, height) + point.y <
                getHeight() + 14f &&
                Utils.convertYRemoteToDevice(matrixValues, height) + point.y > getHeight() -
                14f) {
            point.y = getHeight() - Utils.convertYRemoteToDevice(matrixValues, height);
        }
        return point;
    }

    /**
     * Returns dx adjusted so the desktop's right edge stays at or right of the view center and its
     * left edge stays at or left of 0; the left-edge rule is checked last and wins. Called with 0
     * it gives the correction needed now, for example 540 - 400 = 140 for a 1080-wide view with
     * the right edge at 400.
     */
    private float checkHorizontalConstrains(float dx) {
        float result = dx;
        if (Utils.convertXRemoteToDevice(matrixValues, width) + dx < getWidth() / 2) {
            result = getWidth() / 2 - Utils.convertXRemoteToDevice(matrixValues, width);
        }
        if (Utils.convertXRemoteToDevice(matrixValues, 0) + dx > 0) {
            result = 0 - Utils.convertXRemoteToDevice(matrixValues, 0);
        }
        return result;
    }

    /**
     * Keeps the bottom edge at or below half of the height above the keyboard and the top edge at
     * or above 0, which wins. If the scaled desktop is shorter than that half, the bottom goes to
     * the desktop's own height: with 800 as the half and a height of 500, the bottom lands at 500.
     */
    private float checkVerticalConstrains(float dy) {
        float result = dy;
        if (Utils.convertYRemoteToDevice(matrixValues, height) + dy <
                (getHeight() - keyboardHeight) / 2) {
            if (matrixValues[0] * height > (getHeight() - keyboardHeight) / 2) {
                result = (getHeight() - keyboardHeight) / 2 -
                        Utils.convertYRemoteToDevice(matrixValues, height);
            } else {
                result = matrixValues[0] * height -
                        Utils.convertYRemoteToDevice(matrixValues, height);
            }
        }
        if (Utils.convertYRemoteToDevice(matrixValues, 0) + dy > 0) {
            result = 0 - Utils.convertYRemoteToDevice(matrixValues, 0);
        }
        return result;
    }

    /**
     * Both bounds are inclusive.
     */
    private boolean checkZoomConstrains() {
        return matrixValues[0] >= zoomMin && matrixValues[0] <= zoomMax;
    }

    /**
     * Turns a pinch ratio into one that clamps at zoomMin or lands on the first fit scale within
     * 2% of the new scale; the order decides ties when targets coincide. zoomMax is not enforced
     * here; constrainAll pulls the scale back after the fingers lift.
     */
    private float snapScale(float dScale) {
        float result = dScale;
        if (matrixValues[0] * dScale < zoomMin) {
            result = zoomMin / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomMin");
        } else if (matrixValues[0] * dScale > zoomFit * 0.98f &&
                matrixValues[0] * dScale < zoomFit * 1.02f) {
            result = zoomFit / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFit");
        } else if (matrixValues[0] * dScale > zoomFitPortraitMax * 0.98f &&
                matrixValues[0] * dScale < zoomFitPortraitMax * 1.02f) {
            result = zoomFitPortraitMax / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitPortraitMax");
        } else if (matrixValues[0] * dScale > zoomFitPortraitMin * 0.98f &&
                matrixValues[0] * dScale < zoomFitPortraitMin * 1.02f) {
            result = zoomFitPortraitMin / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitPortraitMin");
        } else if (matrixValues[0] * dScale > zoomFitLandscapeMax * 0.98f &&
                matrixValues[0] * dScale < zoomFitLandscapeMax * 1.02f) {
            result = zoomFitLandscapeMax / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMax");
        } else if (matrixValues[0] * dScale > zoomFitLandscapeMin * 0.98f &&
                matrixValues[0] * dScale < zoomFitLandscapeMin * 1.02f) {
            result = zoomFitLandscapeMin / matrixValues[0];
            Log.d("Remote Ripple. Snapping", "zoomFitLandscapeMin");
        }
        return result;
    }

    /**
     * Distance in view pixels between the first two pointers of the event.
     */
    private float calculateLengthBetweenFingers(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into point rather than returning a new one.
     */
    private void calculateMiddlePoint(PointF point, WrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2f, y / 2f);
    }

    /**
     * Angle in radians of the line from pointA to pointB, as Math.atan2 gives it.
     */
    private float calculateFingersAngle(PointF pointA, PointF pointB) {
        return (float) Math.atan2(pointB.y - pointA.y, pointB.x - pointA.x);
    }

    /**
     * Heights of 100 pixels or less count as no keyboard and are stored as 0, while the toolbar
     * still gets the raw value: 80 stores 0 but passes 80.
     */
    public void updateKeyboardHeight(int keyboardHeight) {
        if (keyboardHeight > 100) {
            this.keyboardHeight = keyboardHeight;
        } else {
            this.keyboardHeight = 0;
        }
        toolbar.updateKeyboard(keyboardHeight);
    }

    /**
     * Stops both invalidate threads and recycles the renderer; with the renderer null, the guarded
     * paths stop touching it.
     */
    public void cleanResources() {
        cursorRepaint = null;
        invalidateThread.stop();
        if (cursorInvalidateThread != null) {
            cursorInvalidateThread.stop();
        }
        if (renderer != null) {
            renderer.recycle();
        }
        renderer = null;
    }

    /**
     * A dialog that is already showing is reused; otherwise a new one is made with the host and
     * port. show runs on every call.
     */
    public void createConnectionDialog(ConnectionItemSettings connectionSettings) {
        if (connectionDialog == null || !connectionDialog.isShowing()) {
            connectionDialog = new ProgressDialog(getContext());
            connectionDialog.setTitle(R.string.connecting);
            connectionDialog.setMessage("HOST: "
                    + connectionSettings.getHost() + "\nPORT: "
                    + connectionSettings.getPort());
        }
        connectionDialog.show();
    }

    /**
     * Acts only when a connection exists and the dialog is showing. If DataDelegate.name is the
     * empty string, it takes the remote desktop's name and saves it for the current connection id.
     */
    public void dismissConnectionDialog() {
        if (connection != null && connectionDialog != null && connectionDialog.isShowing()) {
            connectionDialog.dismiss();
            if ("".equals(DataDelegate.name)) {
                DataDelegate.name = connection.getRemoteDesktopName();
                ConnectionsDBAdapter dbAdapter = new ConnectionsDBAdapter(getContext());
                dbAdapter.open();
                dbAdapter.updateConnectionItemName(DataDelegate.currentConnectionID,
                        DataDelegate.name);
                dbAdapter.close();
            }
            // Pushes the cursor image now that the desktop is on screen.
            repaintCursor();
        }
    }

    /**
     * Bitmap drawable that paints the renderer's current framebuffer on every draw and also
     * carries out a pending screenshot request.
     */
    public class PinchDrawable extends BitmapDrawable {
        public PinchDrawable() {
            // Needs the renderer to exist, which holds when createRenderer's posted setup builds
            // it.
            super(getResources(), renderer.getBitmap());
        }

        @Override
        public void draw(Canvas canvas) {
            if (renderer != null) {
                // A desktop larger than 2048 pixels on either side is drawn from the renderer's
                // bitmap tiles, each at its own offset with filtering.
                if (renderer.getWidth() > 2048
                        || renderer.getHeight() > 2048) {
                    Paint paint = new Paint();
                    paint.setFilterBitmap(true); // Paint.FILTER_BITMAP_FLAG
                    HashSet<BitmapContainer> bitmaps = renderer.getBitmapList();
                    for (BitmapContainer bitmapContainer : bitmaps) {
                        canvas.drawBitmap(bitmapContainer.getBitmap(), bitmapContainer.getLeft(),
                                bitmapContainer.getTop(), paint);
                    }
                } else if (renderer.getBitmap() != null) {
                    canvas.drawBitmap(renderer.getBitmap(), 0, 0, null);
                }
                // A screenshot requested from the toolbar is taken on the next draw; shoot is
                // called before saving, and dismissShooting is posted whether the save succeeds or
                // fails.
                if (toolbar.isWantToShot()) {
                    toolbar.shoot();
                    try {
                        String path;
                        // From FROYO on, screenshots go to a subfolder of the public DCIM
                        // directory; earlier platforms use the external storage root.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            path = Environment
                                    .getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DCIM)
                                    + File.separator
                                    + "Remote Ripple"
                                    + File.separator;
                        } else {
                            path = Environment
                                    .getExternalStorageDirectory()
                                    .getCanonicalPath()
                                    + File.separator
                                    + "Remote Ripple" + File.separator;
                        }
                        File file = new File(path);
                        file.mkdirs();
                        file = new File(path + SCREENSHOT_NAME + SCREENSHOT_EXT);
                        // Counts upward from 1 until a free file name is found, so no earlier
                        // screenshot is overwritten.
                        int i = 1;
                        while (file.exists()) {
                            file = new File(path + SCREENSHOT_NAME + i + SCREENSHOT_EXT);
                            i++;
                        }
                        FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
                        try {
                            // The full-size framebuffer is saved at PNG quality 90, and the stream
                            // is closed even if compression throws.
                            renderer.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, fos);
                        } finally {
                            fos.close();
                        }
                        // Opens the saved file in a viewer chosen by the MIME type derived from
                        // its extension.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file)
                                .toString());
                        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                extension);
                        intent.setDataAndType(Uri.fromFile(file), mimetype);
                        context.startActivity(intent);
                        getContext().sendBroadcast(
                                new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                                        + Environment.getExternalStorageDirectory())));
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (toolbar != null) {
                                    toolbar.dismissShooting();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (toolbar != null) {
                                    toolbar.dismissShooting();
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
