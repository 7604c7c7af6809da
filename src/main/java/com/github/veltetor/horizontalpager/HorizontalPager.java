/*
 * Implements a horizontal pager: a ViewGroup that sizes every child to its own exact size, lays
 * them side by side, and changes page by moving its horizontal scroll. onInterceptTouchEvent
 * decides whether a gesture belongs to the pager or to a child. It uses the touch slop and, for
 * horizontal swipes, whether the centre Web child reports being at its edge. Once the pager owns a
 * gesture, onTouchEvent drags the scroll inside the laid-out width, and on release snapToScreen
 * starts the Scroller. computeScroll drives that animation and afterwards commits mNextScreen to
 * mCurrentScreen and notifies the listener. updateLayoutOrder sets the page order that both
 * getChildAt and onLayout use, and an anchor view can stand in at page position 1.
 */
package com.github.veltetor.horizontalpager;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

import com.welvavia.feedly.FeedlyPreferences;
import com.welvavia.feedly.Utils;
import com.welvavia.feedly.utils.Logger;
import com.welvavia.feedly.view.Web;

import java.util.Arrays;

/**
 * A {@link android.view.View} that lays out several children side-by-side and allows the user to
 * pan between them using standard Android swipe gestures.
 * <p/>
 * <p><strong>Note:</strong> Children of a PagedView must all be the <strong>same size</strong>
 * (enforced when in EXACTLY mode).</p>
 */
public final class HorizontalPager extends ViewGroup {

    /**
     * Marks that no snap is pending; computeScroll commits and reports a screen only while
     * mNextScreen differs from this value.
     */
    private static final int INVALID_SCREEN = -1;
    /**
     * Gesture ownership modes set in onInterceptTouchEvent: SWIPE_MODE once the pager takes the
     * gesture, CHILD_MODE once the rest of it is left to the child, and UNKNOWN_MODE from down
     * until one of these is decided.
     */
    private static final int SWIPE_MODE = 1;
    private static final int CHILD_MODE = 2;
    private static final int UNKNOWN_MODE = 0;
    /**
     * Static and not final, so one switch turns the verbose logging on or off for every instance.
     */
    private static boolean DEBUG = false;
    private final Logger fLog = Logger.getLogger("pager");
    /**
     * the listener that will be notified whenever the user
     * switches to another screen.
     */
    private OnScreenSwitchListener mOnScreenSwitchListener;
    /**
     * the offset to the current screen.
     */
    private int mCurrentScreen;
    /**
     * indicator whether we're in the initial layout
     */
    private boolean mFirstLayout = true;
    /**
     * Animates scrollX for snaps and for width changes; computeScroll reads its position on each
     * frame.
     */
    private Scroller mScroller;
    /**
     * the offset to next screen that we snap too when user lifts finger
     */
    private int mNextScreen = INVALID_SCREEN;
    /**
     * the last seen layout width
     */
    private int mLastSeenLayoutWidth = -1;
    /**
     * X position of the previous touch (used to determine drag distance)
     */
    private float mLastMotionX;
    /**
     * Y position of the previous touch
     */
    private float mLastMotionY;
    /**
     * The minimum drag distance to start a fling
     */
    private int mMinXMovementToEvenArmPageScroller = 25;
    /**
     * Max X position for the gesture
     */
    private float mMaxX = 0;
    /**
     * Min X position for the gesture
     */
    private float mMinX = 0;
    /**
     * Starting X for the gesture
     */
    private float mStartX = 0;
    /**
     * Starting Y for the gesture
     */
    private float mStartY = 0;
    /**
     * The current display width
     */
    private int mDisplayWidth = 400;
    /**
     * ms for the Time Interpolator
     */
    private int mAnimationSpeed = 750;
    /**
     * the gesture detector for this instance
     */
    private GestureDetector mGestureDetector;
    /**
     * The platform's scaled touch slop; init also copies it into
     * mMinXMovementToEvenArmPageScroller, replacing the default of 25.
     */
    private int mTouchSlop;
    /**
     * Current touch handling mode: UNKNOWN_MODE, SWIPE_MODE or CHILD_MODE.
     */
    private int mMode = UNKNOWN_MODE;
    private View mView;                     // the view of the current screen
    private String mGestureId;
    /**
     * Example: {2, 0, 1} means page position 0 shows raw child 2, position 1 shows child 0 and
     * position 2 shows child 1.
     */
    int[] fLayoutOrder = new int[0];          // Child indices of the subviews in layout order
    /**
     * Set by setCurrentScreenOnLayout, consumed and cleared at the end of the next onLayout.
     */
    boolean fbScrollToCurrentOnLayout = false;
    /**
     * Sum of the laid-out children's measured widths, rebuilt on every onLayout; onTouchEvent uses
     * it to bound how far a drag may scroll right.
     */
    int mOverallWidth = 0;
    View mAnchorView;       // If set and visible, shown at layout position 1 in place of the regular child

    /**
     * Constructor
     *
     * @param context application context
     */
    public HorizontalPager(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor
     *
     * @param context application context
     * @param attrs   view attributes
     */
    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    /**
     * Initialize all values and the gesture detector
     */
    private void init() {
        mScroller = new Scroller(getContext());
        // updateDisplayWidth also sets mAnimationSpeed as a side effect, so the default of 750
        // never survives construction.
        mDisplayWidth = updateDisplayWidth();

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinXMovementToEvenArmPageScroller = mTouchSlop;
        // The base listener does nothing; only the double-tap listener installed next acts on
        // taps.
        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener());
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // Edge taps jump to absolute screens 0 or 2 with a 300 ms animation, not to the
                // previous or next page. Example: on a 1080 px wide pager, a tap at x=1060 leaves
                // 20 < 35, so the pager snaps to screen 2.
                if (FeedlyPreferences.INSTANCE.isTapEdgeNextPrevEnabled()) {
                    float x = e.getX();
                    if (x < 35) {
                        snapToScreen(0, 300);
                        return true;
                    } else if ((getWidth() - x) < 35) {
                        snapToScreen(2, 300);
                        return true;
                    }
                }

                // Leaves the tap unconsumed, so other handling proceeds normally.
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The double tap counts as handled only when a listener is set and that listener
                // returns true.
                return mOnScreenSwitchListener != null && mOnScreenSwitchListener.onDoubleTap();
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });


        if (DEBUG) {
            fLog.i("scaled touch slop = " + mTouchSlop);
        }
    }

    @Override
    public void requestLayout() {
        // Called off the UI thread, the request is posted to run on the view's thread. There
        // HorizontalPager.super calls ViewGroup's version directly, without repeating the thread
        // check.
        if (Utils.isUIThread()) {
            super.requestLayout();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    HorizontalPager.super.requestLayout();
                }
            });
        }
    }

    /**
     * viewCount subtracts one whenever an anchor is set, so the anchor is expected to be one of
     * this group's children.
     */
    public void setAnchorView(View anchorView) {
        mAnchorView = anchorView;
    }

    /**
     * Shows the anchor and hides the page at layout position viewCount()/2 + itemIndex, found
     * through the layout-order getChildAt. Example: with three pages and itemIndex 0 that is
     * position 1, the slot getChildInLayoutOrder gives to a visible anchor. Returns true only when
     * the anchor was not already visible.
     */
    public boolean showAnchorView(int itemIndex) {
        if ((mAnchorView != null) && (mAnchorView.getVisibility() != View.VISIBLE)) {
            mAnchorView.setVisibility(View.VISIBLE);
            View oldCenter = getChildAt((viewCount() / 2) + itemIndex);
            oldCenter.setVisibility(View.INVISIBLE);
            requestLayout();
            return true;
        }
        return false;
    }

    /**
     * Reverse of showAnchorView: hides the anchor, makes the same layout-position child visible
     * again, and returns true only when the anchor was not already gone.
     */
    public boolean hideAnchorView(int itemIndex) {
        if ((mAnchorView != null) && (mAnchorView.getVisibility() != View.GONE)) {
            mAnchorView.setVisibility(View.GONE);
            View newCenter = getChildAt((viewCount() / 2) + itemIndex);
            newCenter.setVisibility(View.VISIBLE);
            requestLayout();
            return true;
        }
        return false;
    }

    public void setMagicCloseGesture(String gestureId) {
        mGestureId = gestureId;
    }

    /**
     * @return the number of pages in this PagedView minus the anchor view
     */
    public int viewCount() {
        // Counts pages only, so the anchor child never adds a page slot of its own.
        if (mAnchorView != null) {
            return super.getChildCount() - 1;
        }
        return super.getChildCount();
    }

    /**
     * For each page position, finds the raw index of the child that either is the given view or is
     * that view's direct parent. A view wrapped in a container child therefore still matches. The
     * array is reallocated only when its length changes. A position with no match keeps whatever
     * index it held before, or 0 in a fresh array.
     */
    public void updateLayoutOrder(View[] layoutOrder) {
        if (fLayoutOrder.length != layoutOrder.length) {
            fLayoutOrder = new int[layoutOrder.length];
        }
        for (int i = 0; i < layoutOrder.length; i++) {
            View view = layoutOrder[i];

            // Match up this child in our ordering with a child view's position index
            int childCount = super.getChildCount();
            for (int childi = 0; childi < childCount; childi++) {
                View child = super.getChildAt(childi);
                if ((child == view) || view.getParent() == child) {
                    fLayoutOrder[i] = childi;
                    break;
                }
            }
        }
    }

    /**
     * Reads the default display's width in pixels and picks the full-page animation time from it:
     * 680 ms above 600 px, otherwise 500 ms.
     */
    private int updateDisplayWidth() {
        // Display info
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        mDisplayWidth = metrics.widthPixels;
        mAnimationSpeed = mDisplayWidth > 600 ? 680 : 500;
        return mDisplayWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets this group's own measured size from the incoming specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Both dimensions must be EXACTLY, and any other mode throws. Each child is measured with
        // these same specs, which is what makes every page the same size.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        final int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            super.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
        // The first measure jumps without animation to the current screen, so a screen chosen
        // before layout appears at once.
        if (mFirstLayout) {
            scrollTo(mCurrentScreen * width, 0);
            mFirstLayout = false;
        } else if (width != mLastSeenLayoutWidth) {
            // the width has changed
            mNextScreen = Math.max(0, Math.min(getCurrentScreen(), viewCount() - 1));
            // The target uses the display width. The zero-duration scroll makes the next
            // computeScroll jump straight there, and the one after that commits mNextScreen and
            // calls the listener. Example: on screen 1 with scrollX 1080, a new display width of
            // 1920 gives 1920 − 1080 = 840.
            final int scrollDist = (mNextScreen * updateDisplayWidth()) - getScrollX();
            mScroller.startScroll(getScrollX(), 0, scrollDist, 0, 0);
        }

        // Remembered so that later measures re-snap only when the width actually changes.
        mLastSeenLayoutWidth = width;
    }

    /**
     * Position 1 returns the anchor while it is visible. Other positions covered by fLayoutOrder
     * map through it, and positions past its end fall back to the raw child index.
     */
    View getChildInLayoutOrder(int childIndex) {
        if ((childIndex == 1) &&
                (mAnchorView != null) &&
                (mAnchorView.getVisibility() == View.VISIBLE)) {
            return mAnchorView;
        } else if (childIndex < fLayoutOrder.length) {
            return super.getChildAt(fLayoutOrder[childIndex]);
        } else {
            return super.getChildAt(childIndex);
        }
    }

    @Override
    public View getChildAt(int childIndex) {
        // Callers get children in layout order, so code in this class that needs raw indices calls
        // super.getChildAt instead.
        if (childIndex < fLayoutOrder.length) {
            return super.getChildAt(fLayoutOrder[childIndex]);
        } else {
            return super.getChildAt(childIndex);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The count excludes the anchor; the anchor is laid out only by replacing position 1, and
        // only while visible.
        final int count = viewCount();
        mOverallWidth = 0;
        fLog.i("doing layout : " + Arrays.toString(fLayoutOrder) + " count=" + count + "; changed=" + changed);
        int childLeft = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildInLayoutOrder(i);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int childRight = childLeft + childWidth;
            // Children sit left to right from x=0 in this view's own coordinates, and scrollX then
            // picks the page. Example: three 1080 px pages get lefts 0, 1080 and 2160, and
            // mOverallWidth becomes 3240.
            child.layout(childLeft, 0, childRight, childHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                // On API 12 and later, renders any layer the child has set up right away, before
                // the child is scrolled into view.
                child.buildLayer();
            }
            mOverallWidth += childWidth;
            childLeft = childRight;
        }
        // Set by setCurrentScreenOnLayout so the jump happens only after the new child positions exist.
        if (fbScrollToCurrentOnLayout) {
            // getWidth is valid here because layout has just assigned this view its size.
            scrollTo(mCurrentScreen * getWidth(), 0);
            fbScrollToCurrentOnLayout = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            // A disabled pager falls back to the ViewGroup default instead of its own gesture
            // logic.
            return super.onInterceptTouchEvent(ev);
        }
        if (DEBUG) {
            fLog.i("onInterceptTouchEvent ... pager is enabled.");
        }

        boolean intercept = false;
        if (ev.getPointerCount() >= 2) {
            // Don't intercept multi-touch gestures
            if (Log.isLoggable("pager", Log.DEBUG)) {
                dumpEvent(ev);
            }
            return (intercept);
        }

        // When the detector reports an event as handled, such as a double tap the listener
        // accepts, the pager intercepts immediately.
        if (mGestureDetector.onTouchEvent(ev)) {
            return true;
        }

        int xDiff = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Down resets all tracking and the mode but is not intercepted, so the child also
                // receives it.
                mLastMotionY = ev.getY();
                mLastMotionX = ev.getX();
                mMaxX = mLastMotionX;
                mMinX = mLastMotionX;
                mStartX = mLastMotionX;
                mStartY = mLastMotionY;
                mMode = UNKNOWN_MODE;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a gesture is left to the child, no later move in it is intercepted until
                // the next down.
                if (mMode == CHILD_MODE) {
                    return false;
                }
                final float x = ev.getX();
                xDiff = (int) (x - mStartX);
                final int xDiffa = Math.abs(xDiff);
                final int yDiffa = (int) Math.abs(ev.getY() - mStartY);
                // Movement is measured as |dx| + |dy| from the start point. Example: with a
                // threshold of 24, a move of 10 right and 10 down gives 20, so it is ignored.
                if ((xDiffa + yDiffa) < mMinXMovementToEvenArmPageScroller) {
                    // ignore ... not enough change
                    return false;
                }

                // A mostly vertical move leaves the rest of the gesture to the child.
                if (yDiffa > xDiffa) {
                    intercept = false;
                    if (DEBUG) {
                        fLog.i("vertical scrolling detected " + "y > x ==> " + yDiffa + " > "
                                + xDiffa + " -- MODE:" + mMode);
                    }
                    mMode = CHILD_MODE;
                } else {
                    if (DEBUG) {
                        fLog.i("horinzotal scrolling detected " + "x > y ==> " + yDiffa + " < "
                                + xDiffa + " -- MODE:" + mMode);
                    }
                    // A leftward swipe past the threshold is taken only when the centre Web is at
                    // its right edge, and a rightward swipe only when it is at its left edge. When
                    // the centre is not a Web, both checks are false. Example: threshold 24 with
                    // start 500 and current 450 gives xDiff −50, which is taken only if
                    // atRightEdge.
                    if (xDiff < -mMinXMovementToEvenArmPageScroller && atRightEdge()) {
                        if (DEBUG) {
                            fLog.i("swipe to LEFT [intercepting]");
                        }
                        intercept = true;
                        mMode = SWIPE_MODE;

                    } else {
                        intercept = false;
                    }
                    if (xDiff > mMinXMovementToEvenArmPageScroller && atLeftEdge()) {
                        if (DEBUG) {
                            fLog.i("swipe to RIGHT [intercepting]");
                        }
                        intercept = true;
                        mMode = SWIPE_MODE;
                        break;
                    }

                    // Keeps the latest x for the horizontal moves that reach this point.
                    mLastMotionX = x;
                    // A horizontal move beyond the threshold sets CHILD_MODE. If this event was
                    // already intercepted, the stream now goes to onTouchEvent anyway; otherwise
                    // later moves stay with the child.
                    if (xDiffa > mMinXMovementToEvenArmPageScroller) {
                        mMode = CHILD_MODE;
                        if (DEBUG) {
                            fLog.i("switching to child scrolling mode " + xDiffa
                                    + " > "
                                    + mMinXMovementToEvenArmPageScroller
                                    + " -- MODE:" + mMode);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the gesture and reset the mode for the next down.
                intercept = false;
                mMode = UNKNOWN_MODE;
                break;

            default:
                break;
        }
        if (DEBUG) {
            fLog.d("xDiff=" + xDiff + "; intercept = " + intercept + "; mode=" + mMode);
        }
        return intercept;
    }

    /**
     * A visible anchor takes priority; otherwise this is mView, the current screen's view. A
     * non-Web result becomes null, which makes both edge checks return false.
     */
    Web centerView() {
        if ((mAnchorView != null) && (mAnchorView.getVisibility() == View.VISIBLE)) {
            if (mAnchorView instanceof Web) {
                fLog.i("using anchorView as the centerView");
                return (Web) mAnchorView;
            } else {
                return null;
            }
        }
        if (mView instanceof Web) {
            return (Web) mView;
        } else {
            return null;
        }
    }

    boolean atLeftEdge() {
        Web centerView = centerView();
        if (centerView != null) {
            return centerView.atLeftEdge();
        } else {
            return false;
        }
    }

    boolean atRightEdge() {
        Web centerView = centerView();
        if (centerView != null) {
            return centerView.atRightEdge();
        } else {
            return false;
        }
    }

    private void dumpEvent(MotionEvent ev) {
        // Indexed by the masked action code; for pointer down and up, the id comes from the bits
        // above ACTION_POINTER_ID_SHIFT. Called only when the "pager" tag is loggable at DEBUG.
        String names[] = {"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
        StringBuilder sb = new StringBuilder();
        int action = ev.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_").append(names[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")");
        }
        sb.append("[");
        for (int i = 0; i < ev.getPointerCount(); i++) {
            sb.append("#").append(i);
            sb.append("(pid ").append(ev.getPointerId(i));
            sb.append(")=").append((int) ev.getX(i));
            sb.append(",").append((int) ev.getY(i));
            if (i + 1 < ev.getPointerCount())
                sb.append(";");
        }
        sb.append("]");
        fLog.w(sb.toString());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false lets a disabled pager leave events unconsumed.
            return false;
        }
        // If we detect multitouch, ignore the event
        if (event.getPointerCount() >= 2) {
            fLog.i("PAGER: onTouchEvent - multitouch");
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops any running snap so the finger controls the scroll directly.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                mLastMotionX = event.getX();
                mMaxX = mLastMotionX;
                mMinX = mLastMotionX;
                mStartX = mLastMotionX;
                mStartY = mLastMotionY;
                break;

            case MotionEvent.ACTION_MOVE: {
                float x = event.getX();
                mMaxX = Math.max(mMaxX, x);
                mMinX = Math.min(mMinX, x);
                final int deltaX0 = (int) (x - mLastMotionX);
                if (DEBUG) {
                    fLog.i("onTouchEvent.ACTION_MOVE, x=" + deltaX0);
                }
                // deltaX is positive when the finger moves left, which scrolls the content right.
                final int deltaX = (int) (mLastMotionX - x);
                mLastMotionX = x;
                int scrollX = getScrollX();
                if (DEBUG) {
                    fLog.i("onTouchEvent.scrollX, scrollX=" + scrollX + " deltaX=" + deltaX);
                }
                // Scrolling is clamped between 0 and mOverallWidth − width. Example: with scrollX
                // 30 and the finger moving 50 right, deltaX is −50, scrollBy(max(−30, −50)) gives
                // −30, and scrollX ends at 0.
                if (deltaX < 0) {
                    if (scrollX > 0) {
                        scrollBy(Math.max(-scrollX, deltaX), 0);
                    }
                } else if (deltaX > 0) {
                    // Example: overall width 3240, view width 1080 and scrollX 2100 leave 60 px
                    // that can still be scrolled.
                    int availableToScroll = mOverallWidth - scrollX - getWidth();
                    if (DEBUG) {
                        fLog.i("onTouchEvent.availableToScroll=" + availableToScroll + "; width=" + mOverallWidth);
                    }
                    if (availableToScroll > 0) {
                        scrollBy(Math.min(availableToScroll, deltaX), 0);
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP:
                // A page change needs a release within 10 px of the farthest point reached on
                // either side, and more than 80 px from the start. Example: start 600, min 400,
                // release 405 gives 405 < 410 and a distance of 195, so the pager moves to the
                // next screen. A finger that swings out and comes back fails the 10 px test and
                // springs back.
                boolean inside = (event.getX() > mMaxX - 10 || event.getX() < mMinX + 10)
                        && (Math.abs(mStartX - event.getX()) > 80);
                if (DEBUG) {
                    fLog.i("range:" + mMinX + " < " + event.getX() + " < " + mMaxX + " ==> inside = "
                            + inside + " -- Delta M:" + Math.abs(mStartX - event.getX()));
                }
                if (inside) {
                    if (event.getX() > mStartX) {
                        // snapToScreen clamps the index, so on the first or last screen this
                        // returns to the current one.
                        snapToScreen((mCurrentScreen - 1));
                    } else {
                        snapToScreen((mCurrentScreen + 1));
                    }
                } else {
                    snapToScreen(mCurrentScreen);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Every event is consumed, so the pager keeps receiving the rest of the stream.
        return true;
    }

    protected void updateCurrentView(int currentScreen) {
        // Sets mView from the layout-order child at mCurrentScreen, which centerView then uses for
        // the edge checks.
        mView = getChildAt(mCurrentScreen);
    }

    @Override
    public void computeScroll() {
        // Called while drawing: as long as the scroller runs, it applies the position and
        // invalidates again to keep frames coming. When the scroller stops, a pending mNextScreen
        // is clamped, committed and reported once, then cleared.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            mCurrentScreen = Math.max(0, Math.min(mNextScreen, viewCount() - 1));
            updateCurrentView(mCurrentScreen);
            if (mOnScreenSwitchListener != null) {
                mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
            }
            mNextScreen = INVALID_SCREEN;
        }
    }

    /**
     * Returns the index of the currently displayed screen.
     *
     * @return The index of the currently displayed screen.
     */
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Sets the current screen.
     *
     * @param whichScreen The screen index to display.
     */
    public void setCurrentScreen(int whichScreen, boolean animate, boolean force) {
        // Example: with three pages, a request for 5 becomes 2. Unless force is set, the same
        // screen is ignored.
        whichScreen = Math.max(0, Math.min(whichScreen, viewCount() - 1));
        if (!force && mCurrentScreen == whichScreen) {
            return;
        }
        mCurrentScreen = whichScreen;
        mCurrentScreen = Math.max(0, Math.min(whichScreen, viewCount() - 1));
        updateCurrentView(mCurrentScreen);
        if (animate) {
            // mCurrentScreen is already updated, and snapToScreen also sets mNextScreen, so the
            // listener fires when the animation ends.
            snapToScreen(whichScreen, mAnimationSpeed);
        } else {
            // The jump path leaves mNextScreen alone and so does not itself call the listener.
            // Before layout, getWidth is 0; the first onMeasure then scrolls to the right place.
            int position = mCurrentScreen * getWidth();
            scrollTo(position, 0);
        }
        postInvalidate();
    }

    public void setCurrentScreenOnLayout(int whichScreen) {
        // Only clamps and records the screen; the scroll waits until the next onLayout, when the
        // new positions exist. No animation runs and no listener is called.
        mCurrentScreen = Math.max(0, Math.min(whichScreen, viewCount() - 1));
        mCurrentScreen = Math.max(0, Math.min(whichScreen, viewCount() - 1));
        updateCurrentView(mCurrentScreen);
        fbScrollToCurrentOnLayout = true;
        requestLayout();
    }

    public void setCurrentScreen(int whichScreen, boolean animate) {
        // Delegates without force, so asking for the current screen again does nothing.
        setCurrentScreen(whichScreen, animate, false);
    }

    /**
     * Sets the {@link OnScreenSwitchListener}.
     *
     * @param onScreenSwitchListener The listener for switch events.
     */
    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        mOnScreenSwitchListener = onScreenSwitchListener;
    }

    /**
     * Snaps to the specified screen.
     *
     * @param whichScreen The screen index to snap to.
     */
    private void snapToScreen(int whichScreen) {
        // A negative speed makes snapToScreen derive the duration from the distance.
        snapToScreen(whichScreen, -1);
    }

    /**
     * Snaps to the specified screen.
     *
     * @param whichScreen The screen index to snap to.
     */
    private void snapToScreen(int whichScreen, int speed) {
        // With a negative speed, the duration is |delta| / width × mAnimationSpeed; explicit
        // speeds are used as given. Example: width 1080, scrollX 1080 and target 2 give newX 2160
        // and delta 1080, so 680 ms at a speed of 680; half a page would take 340 ms.
        mNextScreen = Math.max(0, Math.min(whichScreen, viewCount() - 1));
        final int newX = mNextScreen * getWidth();
        final int delta = newX - getScrollX();
        int duration = speed;
        if (duration < 0) {
            duration = (int) ((Math.abs(delta) / (float) getWidth()) * mAnimationSpeed);
        }
        mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
        postInvalidate();
    }

    private boolean isDoubleTapToClose() {
        return true;
    }

    private boolean isPinchToClose() {
        return true;
    }

    /**
     * Listener which notifies when the current screen is switched.
     */
    public interface OnScreenSwitchListener {

        /**
         * Notifies when the current screen is switched.
         * @param screen the index of the new current screen
         */
        public void onScreenSwitched(int screen);

        /**
         * On double tap
         * @return True if handled
         **/
        public boolean onDoubleTap();
    }
}
