package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's SlidingMenu: a small View-based replacement, written from
 * StartActivity's calls. It holds the behind view (the menu) under the above view (the content);
 * showing the menu makes the behind view visible and moves the content right by the menu's width,
 * which is this view's width less the behind offset. There is no animation: the mode (only LEFT),
 * shadow width and fade degree are kept as given, with no slide to shade.
 */
public class SlidingMenu extends FrameLayout {

    /** The menu is on the left of the content. */
    public static final int LEFT = 0;

    /** Touches never open (above) or close (behind) the menu. */
    public static final int TOUCHMODE_NONE = 0;
    /** Only touches within the margin threshold of the content's left edge count. */
    public static final int TOUCHMODE_MARGIN = 1;
    /** Touches anywhere on the content count. */
    public static final int TOUCHMODE_FULLSCREEN = 2;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private int marginThreshold;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;
    private boolean menuShowing;

    /** Where the current gesture started, whether the menu showed then, and whether it counts. */
    private float downX;
    private boolean closing;
    private boolean gestureCounts;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind);
        addView(above);
        behind.setVisibility(INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginThreshold = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /** Puts the content (the activity's content view) above the menu. */
    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    /** Puts the menu (the activity's behind view) behind the content. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    public void setMode(int mode) {
        // Kept but never read: the menu always sits on the left, while the library also offers
        // right and both sides.
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        marginThreshold = threshold;
    }

    public void setShadowWidth(int width) {
        // Kept only: no shadow is drawn, unlike the library, which draws one beside the content's
        // edge.
        shadowWidth = width;
    }

    /** The width of content left in view while the menu shows. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        // Kept only: the menu never fades, unlike the library, which dims it as it slides.
        fadeDegree = degree;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        menuShowing = true;
        place();
    }

    /** Shows the menu if it is hidden, else hides it. */
    public void toggle() {
        menuShowing = !menuShowing;
        place();
    }

    private void place() {
        behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        // Jumps straight into place, unlike the library, which animates the content sliding.
        above.setTranslationX(menuShowing ? behind.getWidth() : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        behind.getLayoutParams().width = Math.max(0, width - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return follow(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        follow(ev);
        return gestureCounts;
    }

    /**
     * Follows a gesture and returns whether it is taken from the content. While the menu shows, a
     * touch on the content beside it (per the behind touch mode) closes the menu when it ends;
     * while the menu is hidden, a swipe to the right that starts on the content (per the above
     * touch mode) opens it.
     */
    private boolean follow(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                closing = menuShowing;
                gestureCounts = closing
                        ? counts(touchModeBehind, downX - behind.getWidth())
                        : counts(touchModeAbove, downX);
                break;
            case MotionEvent.ACTION_MOVE:
                // Opens the whole menu once the drag passes the slop, while the library drags the
                // content with the finger.
                if (!closing && gestureCounts && !menuShowing && ev.getX() - downX > touchSlop) {
                    showMenu();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (closing && gestureCounts && menuShowing) {
                    toggle();
                }
                break;
            default:
                break;
        }
        return closing && gestureCounts;
    }

    /** Whether a touch at x (measured from the content's left edge) counts under touchMode. */
    private boolean counts(int touchMode, float x) {
        if (x < 0 || touchMode == TOUCHMODE_NONE) {
            return false;
        }
        return touchMode == TOUCHMODE_FULLSCREEN || x < marginThreshold;
    }
}
