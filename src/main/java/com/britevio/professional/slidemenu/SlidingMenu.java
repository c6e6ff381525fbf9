/*
 * Builds a two-layer frame: a menu container at the bottom and a content container above it that
 * moves sideways by translationX. showMenu, showContent and toggle set the open flag and move the
 * content to the open position or back to zero, animated or at once. Every change of position runs
 * moved(), which shows and fades the menu and triggers a redraw of the edge shadow. Touches are
 * intercepted only in full-screen mode or while the menu is open; horizontal drags slide the
 * content live and settle on release. attachToActivity places this view in the activity with its
 * old content on top.
 */
package com.britevio.professional.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the activity's content; the content slides aside to show it, by
 * toggle() or, in TOUCHMODE_FULLSCREEN, by dragging the content sideways.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private static final int DURATION = 250;

    /**
     * Menu layer; added first, so FrameLayout draws it below the content.
     */
    private final FrameLayout behind;
    /**
     * Content layer; only its translationX changes, and the rest of the class reads that value as
     * the current slide position.
     */
    private final FrameLayout above;
    /**
     * Edge shadow, darkening toward the content's left edge; drawn only when shadowWidth is above
     * zero.
     */
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x66000000});
    private final int touchSlop;
    private int mode = LEFT;
    private int touchModeAbove;
    /**
     * Pixels of the content left visible when the menu is fully open.
     */
    private int behindOffset;
    private int shadowWidth;
    /**
     * How much the menu fades while closed: 0 keeps it opaque, 1 makes it fully transparent at
     * rest.
     */
    private float fadeDegree;
    private boolean menuShowing;
    private boolean dragging;
    private float downX, downY, downTranslation;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        // Hidden until the content moves; moved() toggles it from the slide fraction.
        behind.setVisibility(INVISIBLE);
        addView(behind);
        addView(above);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setBehindOffset(int behindOffset) {
        this.behindOffset = behindOffset;
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    /**
     * Puts the activity's current content above the menu and this view in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The activity's first content child must already be set, since it is moved, not copied,
        // into the upper layer.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        content.removeView(view);
        above.addView(view);
        content.addView(this);
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        slideTo(openTranslation(), animate);
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0, animate);
    }

    private float openTranslation() {
        // For example, width 1080 and offset 200 give 880; LEFT slides the content right by 880,
        // any other mode by -880. Before layout the width is 0, so the result is 0.
        return (mode == LEFT ? 1 : -1) * Math.max(getWidth() - behindOffset, 0);
    }

    private void slideTo(float translation, boolean animate) {
        // A running animation is stopped first, so it cannot keep moving the content after a jump
        // or a new target.
        above.animate().cancel();
        if (animate) {
            above.animate().translationX(translation).setDuration(DURATION).setUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(android.animation.ValueAnimator animation) {
                    moved();
                }
            }).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Runs once more at the end, so visibility and alpha match the final position.
                    moved();
                }
            });
        } else {
            above.setTranslationX(translation);
            moved();
        }
    }

    private void moved() {
        float open = openTranslation();
        // Fraction of the way open: translation 440 of 880 gives 0.5. A zero open distance counts
        // as closed.
        float fraction = open == 0 ? 0 : above.getTranslationX() / open;
        behind.setVisibility(fraction > 0 ? VISIBLE : INVISIBLE);
        // With fadeDegree 0.35 and fraction 0.5 the alpha is 1 - 0.35 * 0.5 = 0.825; it reaches 1
        // when fully open.
        behind.setAlpha(1 - fadeDegree * (1 - fraction));
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the shadow lies over both layers.
        super.dispatchDraw(canvas);
        float x = above.getTranslationX();
        if (shadowWidth > 0 && x > 0) {
            // The shadow ends at the content's left edge; with x 880 and width 20 it spans 860 to
            // 880.
            shadow.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Outside full-screen mode a closed menu ignores gestures, so they reach the content's own
        // views.
        if (touchModeAbove != TOUCHMODE_FULLSCREEN && !menuShowing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = above.getTranslationX();
                dragging = false;
                // A touch on the slid-aside content closes the menu.
                return menuShowing && downX >= above.getTranslationX();
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // Steals the gesture only for a mostly horizontal move past the slop; dx 30 and dy
                // 10 with slop 16 intercept, while a vertical scroll stays with the children.
                dragging = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY);
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float open = openTranslation();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what lets the later move and up events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    float translation = downTranslation + dx;
                    // Clamped between 0 and the open translation in either direction; with open
                    // 880, -50 becomes 0 and 1000 becomes 880.
                    above.setTranslationX(Math.max(Math.min(translation, Math.max(open, 0)), Math.min(open, 0)));
                    moved();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past half the open distance (440 of 880) the menu opens, otherwise it closes; a
                // tap with no drag always closes.
                if (dragging && Math.abs(above.getTranslationX()) > Math.abs(open) / 2) {
                    showMenu(true);
                } else {
                    showContent(true);
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
