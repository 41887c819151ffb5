package com.elmetor.android.redesign.ui.slidingmenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A left menu lying behind the content. The menu view fills this layout except for the behind
 * offset on the right; the content sits above it and slides right by the menu's width to show it.
 * The content's left edge carries a shadow, and both layers are dimmed by the fade degrees while
 * the other one is in front.
 */
public class SlidingMenu extends FrameLayout {

    /** Touches starting this close to the left edge may open the menu in touch mode 0 (margin). */
    private static final int MARGIN_DIP = 48;

    private static final int ANIMATION_DURATION_MS = 250;

    /**
     * Called when the menu starts to open.
     */
    public interface OnOpenListener {
        void onOpen();
    }

    /**
     * Called when the menu has finished closing.
     */
    public interface OnClosedListener {
        void onClosed();
    }

    private View mMenu;
    /** Holds the content; it slides over the menu. */
    private final FrameLayout mViewAbove;

    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private float mFadeDegree;
    private float mContentFadeDegree;
    private int mTouchModeAbove;
    private final Paint mFadePaint = new Paint();

    /** 0 with the menu closed, 1 with it fully open. */
    private float mOpenFraction;
    /** The state the menu is in or animating to. */
    private boolean mMenuShowing;
    private ValueAnimator mAnimator;

    private OnOpenListener mOpenListener;
    private final List<OnClosedListener> mClosedListeners = new ArrayList<OnClosedListener>();

    private final int mTouchSlop;
    private float mDownX = -1;
    /** True while the gesture that opened the menu by a swipe is still going on. */
    private boolean mOpeningSwipe;

    public SlidingMenu(Context context) {
        super(context);
        mViewAbove = new FrameLayout(context);
        addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // dispatchDraw draws the shadow and the fades over the children.
        setWillNotDraw(false);
    }

    /**
     * Puts this layout in the activity in place of its content: with slideWindow the whole window
     * content, action bar included, slides; otherwise only the content view does.
     */
    public void attachToActivity(Activity activity, boolean slideWindow) {
        ViewGroup parent = slideWindow ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContent(content);
    }

    public void setContent(View content) {
        mViewAbove.removeAllViews();
        if (content != null) {
            mViewAbove.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setMenu(View menu, ViewGroup.LayoutParams params) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        LayoutParams lp = new LayoutParams(params);
        lp.rightMargin = mBehindOffset;
        // Index 0 keeps the menu behind the content.
        addView(menu, 0, lp);
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        if (mMenu != null) {
            ((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
            mMenu.requestLayout();
        }
        requestLayout();
    }

    public void setContentShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setContentShadowDrawable(int resId) {
        mShadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    /** How dark the menu is while closed, 0 to 1. */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    /** How dark the content is while the menu is open, 0 to 1. */
    public void setContentFadeDegree(float degree) {
        mContentFadeDegree = degree;
        invalidate();
    }

    /** 0: a swipe from the left margin of the content opens the menu. Any other value: no swipe. */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void registerOnClosedListener(OnClosedListener listener) {
        if (listener != null && !mClosedListeners.contains(listener)) {
            mClosedListeners.add(listener);
        }
    }

    public void unregisterOnClosedListener(OnClosedListener listener) {
        mClosedListeners.remove(listener);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent(true);
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        mMenuShowing = true;
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
        slideTo(1f, true);
    }

    public void showContent(boolean animate) {
        mMenuShowing = false;
        slideTo(0f, animate);
    }

    private int getMenuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void slideTo(float target, boolean animate) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Without a size yet there is nothing to see moving.
        if (!animate || getWidth() == 0) {
            setOpenFraction(target);
            onSlideFinished();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, target);
        mAnimator.setDuration(ANIMATION_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled slide was replaced by another one, which reports for itself.
                if (!mCancelled) {
                    mAnimator = null;
                    onSlideFinished();
                }
            }
        });
        mAnimator.start();
    }

    private void onSlideFinished() {
        if (!mMenuShowing) {
            // A copy, since a listener may unregister itself.
            for (OnClosedListener listener : new ArrayList<OnClosedListener>(mClosedListeners)) {
                listener.onClosed();
            }
        }
    }

    private void setOpenFraction(float fraction) {
        mOpenFraction = fraction;
        mViewAbove.setTranslationX(fraction * getMenuWidth());
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The menu width depends on the size, so the content is placed again.
        mViewAbove.setTranslationX(mOpenFraction * getMenuWidth());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int contentLeft = (int) (mViewAbove.getLeft() + mViewAbove.getTranslationX());
        if (mMenu != null && mFadeDegree > 0 && mOpenFraction < 1f && contentLeft > 0) {
            drawFade(canvas, 0, contentLeft, mFadeDegree * (1f - mOpenFraction));
        }
        if (mContentFadeDegree > 0 && mOpenFraction > 0) {
            drawFade(canvas, contentLeft, getWidth(), mContentFadeDegree * mOpenFraction);
        }
        if (mShadowDrawable != null && mShadowWidth > 0 && contentLeft > 0) {
            mShadowDrawable.setBounds(contentLeft - mShadowWidth, 0, contentLeft, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    private void drawFade(Canvas canvas, int left, int right, float degree) {
        mFadePaint.setColor(Color.BLACK);
        mFadePaint.setAlpha((int) (degree * 255));
        canvas.drawRect(left, 0, right, getHeight(), mFadePaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMenuShowing) {
            // The strip of content still visible takes the touch and closes the menu.
            return ev.getX() >= mViewAbove.getLeft() + mViewAbove.getTranslationX();
        }
        if (mTouchModeAbove != 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float margin = MARGIN_DIP * getResources().getDisplayMetrics().density;
                mDownX = (ev.getX() <= margin) ? ev.getX() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownX >= 0 && ev.getX() - mDownX > mTouchSlop) {
                    mDownX = -1;
                    mOpeningSwipe = true;
                    showMenu();
                    return true;
                }
                break;
            default:
                mDownX = -1;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mOpeningSwipe = false;
        }
        // The rest of the swipe that opened the menu does not close it.
        if (mOpeningSwipe) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mOpeningSwipe = false;
            }
            return true;
        }
        // Touches on the menu that its views left unhandled do not close it.
        if (mMenuShowing && ev.getX() >= mViewAbove.getLeft() + mViewAbove.getTranslationX()) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                showContent(true);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
