/*
 * Wraps a WebView so that pinching inward while the page is already at its minimum zoom shrinks
 * the whole container instead of zooming the page. Each touch event goes through a
 * ScaleGestureDetector and then on to the WebView. PinchListener checks whether the WebView sits
 * at the scale boundary and drives a chain of short ScaleAnimations on the container itself. Four
 * flags, shared by the touch handlers and the listener, track the gesture, the resize and the
 * animation loop. When the pinch ends, either the registered listener takes over or the container
 * animates back to full size. setWebView must be called before touch events arrive, because both
 * paths use the WebView without a null check.
 */
package com.welvavia.feedly.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.welvavia.feedly.utils.Logger;

public class PinchableWebContainer extends RelativeLayout {

    /**
     * Called when a shrinking pinch ends past the threshold; returning true means the callback
     * handled it and the container skips its restore animation.
     */
    public interface OnUnzoomedPinchListener {
        boolean onUnzoomedPinch();
    }

    private static final Logger fLog = Logger.getLogger("pwc");

    /**
     * Tolerance added to the scale boundary: with a boundary of 1.0, a WebView scale of 1.005
     * still counts as fully zoomed out, since 1.005 <= 1.01.
     */
    private static final float WEBVIEW_SCALE_DELTA = 0.01f;

    /**
     * True while the WebView is at the boundary and the pinch moves inward; the animation loop
     * keeps chaining steps only while this holds.
     */
    private boolean fResizing = false;

    /**
     * True from the first step of the shrink loop until its final animation ends or the listener
     * handles the pinch; while set, new scale gestures are refused.
     */
    private boolean fAnimRunning = false;

    /**
     * Set by onScaleBegin and cleared by onScaleEnd, so it marks a scale gesture the detector
     * accepted and has not yet finished.
     */
    private boolean fPinching = false;

    /**
     * Whether the WebView has already been sent a synthetic second-pointer-down for the current
     * two-finger move; cleared when a pointer lifts or the pointer count leaves two.
     */
    private boolean fPinchRestarted = false;

    /**
     * WebView scale treated as fully zoomed out; stays 0 until setScaleBoundary is called.
     */
    private float fScaleBoundary;
    private ScaleGestureDetector fPinchDetector;

    private WebView fWebView;

    private OnUnzoomedPinchListener fListener;

    /**
     * The only state changed by setEnabled; when false, both touch handlers fall back to
     * RelativeLayout behaviour and the detector sees no events.
     */
    private boolean fEnabled = true;

    public PinchableWebContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PinchableWebContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinchableWebContainer(Context context) {
        super(context);
        init();
    }

    public void setScaleBoundary(float scaleBoundary) {
        fScaleBoundary = scaleBoundary;
    }

    public void setUnzoomedPinchListener(OnUnzoomedPinchListener listener) {
        fListener = listener;
    }

    public void setWebView(WebView webView) {
        fWebView = webView;
    }

    private void init() {
        fPinchDetector = new ScaleGestureDetector(getContext(), new PinchListener());
    }

    /**
     * Does not call super, so the view's own enabled state is untouched; only the pinch handling
     * is switched on or off.
     */
    @Override
    public void setEnabled(boolean enabled) {
        fEnabled = enabled;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Dropping the animation when hidden removes any fill-after scale left on the container.
        if (visibility == INVISIBLE)
            clearAnimation();
    }

    /**
     * @return true if handled
     */
    private boolean onUnzoomedPinch() {
        fLog.i("onUnzoomedPinch");
        // With no listener the pinch counts as unhandled, which makes the caller run the restore
        // animation.
        if (fListener != null)
            return fListener.onUnzoomedPinch();
        else
            return false;
    }

    public void reset() {
        fLog.i("reset");
        // Removes the animation and with it any fill-after scale; the gesture flags keep their
        // values.
        clearAnimation();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!fEnabled)
            return super.onInterceptTouchEvent(ev);
        try {
            // Any ArrayIndexOutOfBoundsException from the detector is swallowed so touch dispatch
            // carries on.
            fPinchDetector.onTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }

        int action = ev.getAction();
        // Intercepts only two-finger moves while a resize or its animation is active, so those
        // events are taken away from the WebView.
        return (fResizing || fAnimRunning) && ev.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if (!fEnabled)
            return super.onTouchEvent(ev);
        try {
            fPinchDetector.onTouchEvent(ev);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }
        int action = ev.getAction();
        // Two-finger moves during a resize are consumed and never reach the WebView, so the page
        // does not zoom while the container shrinks.
        if ((fAnimRunning || fResizing) && ev.getPointerCount() == 2 && action == MotionEvent.ACTION_MOVE) {
            return true;
        } else {
            if (action == MotionEvent.ACTION_MOVE) {
                // On the first two-finger move of a sequence, a copy of the move relabelled as a
                // second-pointer-down is sent first, so the WebView starts its own pinch from this
                // point; the copy is recycled after dispatch.
                if (!fPinchRestarted && ev.getPointerCount() == 2) {
                    // need to restart pinch
                    fPinchRestarted = true;
                    MotionEvent syntheticEvent = MotionEvent.obtain(ev);
                    syntheticEvent.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
                    fWebView.dispatchTouchEvent(syntheticEvent);
                    fLog.i("restarted PINCH (enable webview scaling)");
                    syntheticEvent.recycle();
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_1_UP
                    || action == MotionEvent.ACTION_POINTER_2_UP || ev.getPointerCount() != 2) {
                fLog.i("resetting webview scaling PINCH");
                fPinchRestarted = false;
            }
            // Everything not consumed above reaches the WebView, and false is returned.
            fWebView.dispatchTouchEvent(ev);
            return false;
        }
    }

    /**
     * Names the legacy action constants for logging; any other code, such as an action carrying
     * pointer-index bits, falls back to its decimal value.
     */
    private String toActionString(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case MotionEvent.ACTION_CANCEL:
                return "ACTION_CANCEL";
            case MotionEvent.ACTION_POINTER_1_DOWN:
                return "ACTION_POINTER_1_DOWN";
            case MotionEvent.ACTION_POINTER_1_UP:
                return "ACTION_POINTER_1_UP";
            case MotionEvent.ACTION_POINTER_2_DOWN:
                return "ACTION_POINTER_2_DOWN";
            case MotionEvent.ACTION_POINTER_2_UP:
                return "ACTION_POINTER_2_UP";
            default:
                return String.valueOf(action);
        }
    }

    /**
     * Receives the detector's callbacks: it starts the shrink loop, and the end callback of each
     * step either chains the next step or settles the container.
     */
    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Scale factor of the first inward step at the boundary; later factors are divided by it,
         * so the first step maps to a ratio of 1. Null until the first resize of a gesture.
         */
        private Float mBasePinchFactor = null;
        /**
         * Previous is the factor the last step ended at; current is the newest factor reported by
         * the detector.
         */
        private float mPreviousPinchFactor, mCurrentPinchFactor;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false makes the detector ignore this gesture while an earlier one or its
            // animation is still in progress.
            if (fPinching || fAnimRunning) {
                fLog.i("ignoring scale start, previous scale animation not yet complete");
                return false;
            } else {
                fPinching = true;
                mBasePinchFactor = null;
                fLog.i("********************* SCALE STARTING *********************");
                return true;
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Resizing applies only when the page is at the boundary and the fingers move
            // together, that is, when the factor is below 1.
            if (fWebView.getScale() <= fScaleBoundary + WEBVIEW_SCALE_DELTA && detector.getScaleFactor() < 1) {
                // The first resizing call of a run sets base and previous to the same factor, so
                // the first animation starts at ratio 1.
                if (!fResizing)
                    mBasePinchFactor = mPreviousPinchFactor = detector.getScaleFactor();
                fResizing = true;
                mCurrentPinchFactor = detector.getScaleFactor();
                // Starts the loop only when none is running and the factor has moved; later steps
                // are chained from onAnimationEnd, which picks up the newest factor.
                if (!fAnimRunning && mCurrentPinchFactor != mPreviousPinchFactor) {
                    fAnimRunning = true;
                    startAnimation(buildScale(fWebView));
                }
            } else {
                // Zooming past the boundary or spreading the fingers ends the resize; the loop
                // then stops at its next step end.
                fResizing = false;
            }
            // Returning false keeps the detector accumulating, so getScaleFactor stays relative to
            // the span at gesture start rather than to the previous event.
            return false;
        }

        private ScaleAnimation buildScale(final WebView webView) {
            // Ratios to the base factor, capped at 1 so the container never grows beyond full
            // size. Example: base 0.95, previous 0.95 and current 0.76 give an animation from 1.0
            // to 0.8 around the parent's centre.
            final float prev = Math.min(1f, mPreviousPinchFactor / mBasePinchFactor);
            final float cur = Math.min(1f, mCurrentPinchFactor / mBasePinchFactor);
            ScaleAnimation scale = new ScaleAnimation(prev, cur, prev, cur, Animation.RELATIVE_TO_PARENT, .5f,
                    Animation.RELATIVE_TO_PARENT, .5f);
            // Fill before and after keep the scaled size on screen between the 10 ms steps and
            // after the last one.
            scale.setFillBefore(true);
            scale.setFillAfter(true);
            scale.setFillEnabled(true);
            scale.setDuration(10);
            // Captured so the end callback uses the factor this step reached, even if
            // mCurrentPinchFactor changes while the step runs.
            final float currentPinchFactor = mCurrentPinchFactor;
            scale.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Still resizing: chain a step from where this one ended to the newest factor.
                    if (fResizing) {
                        mPreviousPinchFactor = currentPinchFactor;
                        startAnimation(buildScale(webView));
                    } else {
                        fLog.i("animation loop ending, and no longer resizing, pinching? ", fPinching, " w=", getWidth(),
                                " h=", getHeight(), "cpf=", currentPinchFactor, "bpf=", mBasePinchFactor);
                        // Only a container smaller than full size needs settling; otherwise the
                        // loop just ends.
                        if (currentPinchFactor < mBasePinchFactor) {
                            boolean animate = true;
                            // The listener is asked only after the gesture has ended, while the
                            // page is still at the boundary and the shrink went past 80%. Example:
                            // base 0.95 and current 0.7 give about 0.74, which is below 0.8.
                            if (!fPinching && fWebView.getScale() <= fScaleBoundary + WEBVIEW_SCALE_DELTA && mCurrentPinchFactor / mBasePinchFactor < 0.8) {
                                fLog.i("notifying pinch listener");
                                animate = !onUnzoomedPinch();
                            }
                            if (animate) {
                                // not handled, continue with animation
                                fLog.i("animation ending, setting view to full dimensions");
                                // Grows back from the ratio the last step reached to full size,
                                // pivoting on the parent's centre.
                                ScaleAnimation scale = new ScaleAnimation(currentPinchFactor / mBasePinchFactor, 1f,
                                        currentPinchFactor / mBasePinchFactor, 1f, Animation.RELATIVE_TO_PARENT, .5f,
                                        Animation.RELATIVE_TO_PARENT, .5f);
                                scale.setFillBefore(true);
                                scale.setFillAfter(true);
                                scale.setFillEnabled(true);
                                // if user is still pinching, immediately resize, or else animate
                                scale.setDuration(fPinching ? 0 : 100);
                                scale.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // On the restore path only this callback clears
                                        // fAnimRunning, so new gestures stay blocked until the
                                        // view is back at full size.
                                        fAnimRunning = false;
                                        fLog.i("anim = false (final resize)");
                                    }
                                });
                                startAnimation(scale);
                            } else {
                                // handled, no need for final resize animation
                                fResizing = false;
                                fPinching = false;
                                fPinchRestarted = false;
                                fAnimRunning = false;
                            }
                        } else {
                            fAnimRunning = false;
                            fLog.i("anim = false (no end animation necessary)");
                        }
                    }
                }
            });
            return scale;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clearing fResizing lets the running animation loop settle at its next step end;
            // fAnimRunning stays set until then.
            fPinching = false;
            fResizing = false;
            fLog.i("********************* SCALE ENDING ********************* ");
        }

    }
}
