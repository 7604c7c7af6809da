/*
 * Turns a one-finger swipe toward the configured close direction into a "close" gesture for the
 * hosted content. onInterceptTouchEvent tracks a press until it both starts where the child
 * reports it is at the matching edge and travels far enough along the close axis, then claims the
 * stream so onTouchEvent receives later moves. Every touch step only records positions, moves the
 * CloseState field and invalidates, while onDraw reads that state to offset the drawing, ask the
 * CloseHandler whether to close on release, or run a restore animation. After a handler accepts,
 * the view stays offset until resetCloseState is called.
 */
package com.welvavia.feedly.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.welvavia.feedly.utils.IEnabled;
import com.welvavia.feedly.utils.Logger;

/**
 * Lets a swipe starting at the closing edge of the child be interpreted as 'go back':
 * the content follows the finger and, on release, is either closed by the handler
 * or animated back into place.
 */
public class CloseGestureLayout extends FrameLayout {

    /**
     * Minimum travel, in the touch event's pixel units, along the close axis before a tracked
     * press becomes a gesture.
     */
    private static final int BUFFER_SIZE = 30;
    private Logger fLog;
    private String fGivenName = "anon";

    //todo: direction should really be non-trivial for child views!? ie website scrolls L/R, I swipe L/R
    //    and background slides up. This can't happen unless I react when the view is scrolling (& possibly
    //    not even zoomed all the way out)
    private IEnabled fEnabled;
    /**
     * Edge source for atClosingEdge; with edge detection on, a Web child must have been added
     * before the first press arrives.
     */
    private Web fChild;
    private CloseHandler fListener;
    private boolean fChildEdgeMode = true;
    private CloseDirection fCloseDirection = CloseDirection.LEFT;
    private CloseState fState = CloseState.NORMAL;
    private float fPosX = 0;
    private float fPosY = 0;
    /**
     * Reference point for the gesture; translate and pastClosingEdge measure travel from here.
     */
    private float fStartX = 0;
    private float fStartY = 0;
    /**
     * Position from one capture earlier, compared with the latest position by checkMomentum to
     * find the direction of the last move.
     */
    private float fPrevPosX = 0;
    private float fPrevPosY = 0;
    private int fDuration = 300;
    /**
     * Offset last applied in drawTranslated as {dx, dy}; the restore animation starts from these
     * values.
     */
    private float[] fDelta = new float[2];

    public CloseGestureLayout(Context context) {
        super(context);
        init(context);
    }

    public CloseGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CloseGestureLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Only affects children added afterwards, because addView checks the flag at the moment a
     * child is attached.
     */
    public void setUseChildEdgeDetection(boolean value) {
        fChildEdgeMode = value;
    }

    public void setCloseHandler(CloseHandler handler) {
        fListener = handler;
    }

    public void setEnabled(IEnabled enabled) {
        fEnabled = enabled;
    }

    /**
     * Also creates the logger that the touch, draw and reset paths write to, so it must be called
     * before the view handles events.
     */
    public void setGivenName(String name) {
        fGivenName = name + ".cg";
        fLog = Logger.getLogger(fGivenName);
    }

    /**
     * Only valid once a handler has accepted a close; zeroing every position makes the next press
     * start from a clean reference point.
     */
    public void resetCloseState() {
        if (fState == CloseState.HANDLER_RUNNING) {
            fPrevPosY = fPrevPosX = fStartY = fStartX = fPosY = fPosX = 0;
            fState = CloseState.NORMAL;
            fLog.i("reset processed");
        } else {
            fLog.w("can't reset, state is ", fState);
        }
    }

    public void setCloseDirection(CloseDirection direction) {
        fCloseDirection = direction;
    }

    public void setRestoreDuration(int duration) {
        fDuration = duration;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Only a Web child is recorded, and a later Web child replaces an earlier one.
        if (fChildEdgeMode && child instanceof Web) {
            fChild = (Web) child;
        }
    }

    /**
     * When an IEnabled is set and reports disabled, nothing is intercepted and the state is left
     * as it was.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //todo: check that this is the correct view?
        if (fEnabled != null && !fEnabled.isEnabled(null)) return false;
        // A second finger cancels tracking; the gesture only works with exactly one pointer. While
        // the close handler owns the view, only resetCloseState ends that state.
        if (event.getPointerCount() != 1) {
            if (fState != CloseState.HANDLER_RUNNING) fState = CloseState.NORMAL;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN && fState == CloseState.NORMAL) {
            // A fresh press sets both the current and the start point.
            capturePos(event, true);
            fState = atClosingEdge() ? CloseState.AT_EDGE : CloseState.DOWN;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (fState == CloseState.DOWN) {
                fLog.d("p:", fPosY, " c:", event.getY());
                // While the child is not yet at its edge, the start point keeps following the
                // finger, so travel is only counted from where the edge was reached.
                capturePos(event, true);
                fState = atClosingEdge() ? CloseState.AT_EDGE : CloseState.DOWN;
            } else if (fState == CloseState.AT_EDGE) {
                // Start is kept here so pastClosingEdge sees the full travel since the edge was
                // reached.
                capturePos(event, false);
                if (pastClosingEdge()) {
                    fState = CloseState.GESTURE_ACTIVE;
                    if (fListener != null) fListener.onBeginGesture();
                    // Returning true claims the rest of the stream, so later moves and the release
                    // reach onTouchEvent instead of the child.
                    return true;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && fState != CloseState.HANDLER_RUNNING) {
            // A release before the threshold drops tracking without any drawing change.
            fState = CloseState.NORMAL;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        logEvent("onTouchEvent", event);
        // A second finger during an active gesture ends it like a release, sending onDraw into the
        // decision step.
        if (event.getPointerCount() != 1) {
            if (fState == CloseState.GESTURE_ACTIVE) {
                fState = CloseState.UP;
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (fState == CloseState.GESTURE_ACTIVE) {
                capturePos(event, false);
                this.invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && fState == CloseState.GESTURE_ACTIVE) {
            fState = CloseState.UP;
            this.invalidate();
        }
        // Always consumes the event, including ones that arrive in other states.
        return true;
    }

    /**
     * Every call shifts the current point into the previous one, so after a release fPrev and fPos
     * hold the last two moves.
     */
    private void capturePos(MotionEvent event, boolean startPos) {
        fPrevPosX = fPosX;
        fPrevPosY = fPosY;
        fPosX = event.getX();
        fPosY = event.getY();
        if (startPos) {
            fStartX = fPosX;
            fStartY = fPosY;
        }
    }

    /**
     * The translation carries into the children drawn after onDraw, and the clip rect is offset by
     * the same delta.
     */
    private void drawTranslated(Canvas canvas) {
        float dx = translate(false);
        float dy = translate(true);
        canvas.translate(dx, dy);
        //todo: set this to whole view and combine clip bounds to avoid render artifacts
        Rect r = new Rect();
        canvas.getClipBounds(r);
        r.top += dy;
        r.bottom += dy;
        r.left += dx;
        r.right += dx;
        canvas.clipRect(r);
        fDelta[0] = dx;
        fDelta[1] = dy;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (fState == CloseState.GESTURE_ACTIVE) {
            drawTranslated(canvas);
        } else if (fState == CloseState.UP) {
            boolean interceptResult = false;
            // A release whose last move went away from the close direction restores the view
            // without asking the handler.
            if (checkMomentum()) {
                // The handler gets the unsigned offset along the close axis: vertical for TOP and
                // BOTTOM, horizontal otherwise.
                interceptResult = fListener != null && fListener.close(Math.abs(translate(fCloseDirection == CloseDirection.TOP || fCloseDirection == CloseDirection.BOTTOM)));
                fLog.i("listener result " + interceptResult);
            } else {
                fLog.i("bad momentum, restoring view...");
            }
            if (!interceptResult) {
                fState = CloseState.ANIMATING;
                // Drawn once more at the current offset so fDelta holds the start point of the
                // animation.
                drawTranslated(canvas);
                //restore screen
                TranslateAnimation anim = new TranslateAnimation(fDelta[0], 0f, fDelta[1], 0f);
                anim.setFillBefore(true);
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                // Duration is proportional to the offset as a fraction of the view size, with a
                // floor of 50 ms; e.g. dx = -180 in a 720-wide view gives 0.25 * 300 = 75 ms,
                // while dx = -10 gives 4, raised to 50.
                final int duration = Math.max(50, (int) ((fDelta[0] != 0 ? Math.abs(fDelta[0]) / (float) getWidth() : Math.abs(fDelta[1]) / (float) getHeight()) * fDuration));
                anim.setDuration(duration);
                fLog.d("restore animation duration: ", duration);
                anim.setInterpolator(new AccelerateInterpolator(1.5f));
                //todo: this can only be used for actual animations
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The next draw moves ANIMATION_COMPLETE back to NORMAL; onEndGesture is
                        // only reached on this restore path.
                        fState = CloseState.ANIMATION_COMPLETE;
                        invalidate();
                        if (fListener != null) fListener.onEndGesture();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                this.startAnimation(anim);
            } else {
                drawTranslated(canvas); //to prevent flicker
                // Keeps the content offset on every later draw until resetCloseState.
                fState = CloseState.HANDLER_RUNNING;
            }
        } else if (fState == CloseState.HANDLER_RUNNING) {
            drawTranslated(canvas);
        } else if (fState == CloseState.ANIMATION_COMPLETE) {
            fLog.d("complete, switching back to normal");
            fState = CloseState.NORMAL;
        } else {
            // While invisible the canvas is clipped to an empty rect, so nothing further is drawn.
            if (this.getVisibility() != View.VISIBLE) {
                fLog.w("trying to draw full view during hide animation! ");
                Rect r = new Rect();
                r.left = 0;
                r.right = 0;
                canvas.clipRect(r);
            }
        }
    }

    /**
     * Equal positions count as valid momentum; e.g. LEFT with prev x 250 and current x 240 gives
     * diff 10, so it closes.
     */
    private boolean checkMomentum() {
        float diff = 0.0f;
        switch (fCloseDirection) {
            case LEFT:
                diff = fPrevPosX - fPosX;
                break;
            case RIGHT:
                diff = fPosX - fPrevPosX;
                break;
            case TOP:
                diff = fPrevPosY - fPosY;
                break;
            case BOTTOM:
                diff = fPosY - fPrevPosY;
                break;
        }
        return diff >= 0f;
    }

    /**
     * Returns the offset on the requested axis, clamped so it never moves against the close
     * direction; e.g. LEFT with start x 300 and current x 220 gives -80, a finger right of the
     * start gives 0, and the vertical axis is always 0.
     */
    private float translate(boolean v) {
        float result = 0;
        switch (fCloseDirection) {
            case LEFT:
                if (!v) result = Math.min(fPosX - fStartX, 0);
                break;
            case RIGHT:
                if (!v) result = Math.max(fPosX - fStartX, 0);
                break;
            case TOP:
                if (v) result = Math.min(fPosY - fStartY, 0);
                break;
            case BOTTOM:
                if (v) result = Math.max(0, fPosY - fStartY);
                break;
        }
        return result;
    }

    /**
     * Needs at least BUFFER_SIZE travel on the close axis and less than half as much sideways;
     * e.g. LEFT from (300,200) to (260,215) gives major 40 and minor 15, so 30 < 40 passes, while
     * (280,200) gives only 20 and fails.
     */
    private boolean pastClosingEdge() {
        float majorAxis = 0;
        float minorAxis = 0;
        switch (fCloseDirection) {
            case LEFT:
                majorAxis = fStartX - fPosX;
                minorAxis = fPosY - fStartY;
                break;
            case RIGHT:
                majorAxis = fPosX - fStartX;
                minorAxis = fPosY - fStartY;
                break;
            case TOP:
                majorAxis = fStartY - fPosY;
                minorAxis = fPosX - fStartX;
                break;
            case BOTTOM:
                majorAxis = fPosY - fStartY;
                minorAxis = fPosX - fStartX;
                break;
        }
        majorAxis = Math.abs(majorAxis);
        minorAxis = Math.abs(minorAxis);
        return majorAxis >= BUFFER_SIZE && minorAxis * 2 < majorAxis;
    }

    /**
     * Closing to one side needs the child to report the opposite edge; without edge detection
     * every press counts as at the edge.
     */
    private boolean atClosingEdge() {
        boolean result = true;
        if (fChildEdgeMode) {
            switch (fCloseDirection) {
                case LEFT:
                    result = fChild.atRightEdge();
                    break;
                case RIGHT:
                    result = fChild.atLeftEdge();
                    break;
                case TOP:
                    result = fChild.atBottomEdge();
                    break;
                case BOTTOM:
                    result = fChild.atTopEdge();
                    break;
            }
        }
        return result;
    }

    private void logEvent(String label, MotionEvent me) {
        String action = "[unknown]";
        switch (me.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_DOWN:
                action = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_MOVE:
                action = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                action = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_UP:
                action = "ACTION_UP";
                break;
            case MotionEvent.ACTION_POINTER_1_DOWN:
                action = "ACTION_POINTER_1_DOWN";
                break;
            case MotionEvent.ACTION_POINTER_1_UP:
                action = "ACTION_POINTER_1_UP";
                break;
            case MotionEvent.ACTION_POINTER_2_DOWN:
                action = "ACTION_POINTER_2_DOWN";
                break;
            case MotionEvent.ACTION_POINTER_2_UP:
                action = "ACTION_POINTER_2_UP";
                break;
            case MotionEvent.ACTION_POINTER_3_DOWN:
                action = "ACTION_POINTER_3_DOWN";
                break;
            case MotionEvent.ACTION_POINTER_3_UP:
                action = "ACTION_POINTER_3_UP";
                break;
        }
        fLog.d("*Event: [", label, " ", fState, "] ", action, " (", me.getX(), ",", me.getY(), "): ", me.getPointerCount());
    }

    private void init(Context context) {

    }

    /**
     * onBeginGesture fires when the gesture is claimed; close receives the release distance, and
     * returning true leaves the view offset until resetCloseState, while false or a missing
     * handler triggers the restore animation and then onEndGesture.
     */
    public interface CloseHandler {
        void onBeginGesture();
        void onEndGesture();
        boolean close(float dist);
    }

    /**
     * Usual order: NORMAL, DOWN or AT_EDGE, GESTURE_ACTIVE, UP, then either HANDLER_RUNNING or
     * ANIMATING, ANIMATION_COMPLETE and back to NORMAL.
     */
    private enum CloseState {
        NORMAL, DOWN, AT_EDGE, GESTURE_ACTIVE, UP, ANIMATING, HANDLER_RUNNING, ANIMATION_COMPLETE
    }

    public enum CloseDirection {
        LEFT, RIGHT, TOP, BOTTOM
    }
}
