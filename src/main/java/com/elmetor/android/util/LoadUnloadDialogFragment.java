/*
 * Shows a frameless dialog for one app, with its details, up to two configurable buttons, an
 * optional two-tap delete control and a progress bar made from mBackgroundView, whose height grows
 * toward the full dialog height. Callers set the item, the buttons and the delete listener before
 * the view is created, because initializeViews reads them once through populateUiWithData. A
 * pre-draw listener measures the bar's full height, collapses the bar and then fires
 * OnDialogReadyListener, after which progress calls, removal animations and results can arrive.
 * Height changes go through animateProgressHeight, and each animation end posts mProgressRunnable.
 * That runnable keeps stepping toward mNewProgress/mMax; once the bar is full and mCompleted is
 * set, it shows any pending result text and dismisses.
 */
package com.elmetor.android.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.redesign.constants.WatchUIConstants;
import com.elmetor.android.redesign.model.BaseItem;

/**
 * The alert fragment controlling the load/unload app dialog
 */
public class LoadUnloadDialogFragment extends DialogFragment {

    /**
     * Fractions of the watch image's size, used once in the pre-draw listener to size and place
     * mWatchImgOverlay.
     */
    private static final float WATCH_APP_INNER_RATIO = 0.6f;
    private static final float LEFT_MARGIN_RATIO = 0.14090909f;
    private static final float TOP_MARGIN_RATIO = 0.20714286f;

    private View mLeftButton;
    private View mRightButton;
    private ImageView mWatchImgOverlay;
    private ImageView mWatchImage;
    private ImageView mAppIcon;
    private TextView mAppLabel;
    private TextView mAppBy;
    private TextView mAppDesc;
    private TextView mLoadingTextView;
    private TextView mDeleteText;
    private View mBackgroundView;
    private ViewSwitcher mSwitcher;
    private BaseItem mAppItem;
    /**
     * Full measured height of mBackgroundView, recorded before the first draw. Progress heights
     * are fractions of it, and reaching it is the condition mProgressRunnable checks before
     * finishing.
     */
    private int mAlertDialogHeight;
    /**
     * Stays 0 unless setAppItem is called with removal false; a value of 8 replaces the buttons
     * with the full message.
     */
    private int mSlotsUsed;
    private ViewInfoHolder mLeftBtnInfoHolder;
    private ViewInfoHolder mRightBtnInfoHolder;
    private View mDeleteContainer;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the start of each height animation until its end callback. While it is true,
     * progress values are only stored and a success result waits in mResId.
     */
    private boolean mIsAnimating = false;
    /**
     * Success text waiting for the bar to fill; 0 means nothing is pending.
     */
    private int mResId = 0;
    /**
     * Lets mProgressRunnable finish once the bar is full; set by setIsCompleted or
     * setLoadUnloadResult.
     */
    private boolean mCompleted = false;
    /**
     * Set by showDeletionAnimation; once it is set, a successful result shows no success text.
     */
    private boolean mIsDeleting = false;
    private View mDeleteIcon;
    private OnClickListener mBackgroundViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The delete flow calls setCancelable(false), so a tap outside cannot close the dialog
            // while a deletion is running.
            if (isCancelable()) {
                dismiss();
            }
        }
    };
    private View mAppInfoWrapper;
    private OnClickListener mDeleteClickListener;
    private DialogDismissListener mDialogDismissListener;
    private OnDialogReadyListener mOnDialogReadyListener;

    /**
     * Two-tap delete: the first tap on the icon or the text only reveals the delete text. A tap
     * while that text is visible locks the dialog, slides the option away, starts the red removal
     * animation and only then notifies the caller's listener.
     */
    private OnClickListener mDeleteOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mDeleteText.getVisibility() != View.VISIBLE) {
                mDeleteText.setVisibility(View.VISIBLE);
            } else {
                setCancelable(false);
                hideDeleteOption();
                showDeletionAnimation();
                if (mDeleteClickListener != null) {
                    mDeleteClickListener.onClick(v);
                }
            }
        }
    };

    /**
     * The latest values from onAppLoadUnloadProgress, kept so that a step arriving mid-animation
     * is applied the next time mProgressRunnable runs.
     */
    private int mMax;
    private int mNewProgress;

    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                // Returns without reposting once the fragment is detached, which ends the loop.
                return;
            }
            if (mBackgroundView.getLayoutParams().height != mAlertDialogHeight) {
                // Example: a full height of 400 with mNewProgress 3 and mMax 10 gives 400 * 0.3 =
                // 120.
                int newHeight = (int) (((float) mAlertDialogHeight)
                        * (((float) mNewProgress) / mMax));
                animateProgressHeight(newHeight, 350);
            } else if (mCompleted) {
                setResultAndDismiss();
            } else {
                mHandler.removeCallbacks(mProgressRunnable);
                mHandler.postDelayed(mProgressRunnable, 50);
            }
        }
    };

    private AnimatorListener mAnimationListener = new AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Posting instead of calling the runnable directly lets it run after this callback
            // returns, when mIsAnimating has already been cleared.
            mHandler.removeCallbacks(mProgressRunnable);
            mHandler.post(mProgressRunnable);
            mIsAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }
    };

    /**
     * Convenience method for the creation of a {@link LoadUnloadDialogFragment},
     * sets the Bundle containing all the data that should be displayed.
     *
     * @param data to be passed as an argument
     * @return dialog fragment with the appropriate data arguments.
     */
    public static LoadUnloadDialogFragment newInstance(Bundle data) {
        LoadUnloadDialogFragment fragment = new LoadUnloadDialogFragment();
        fragment.setArguments(data);
        return fragment;
    }

    public void setOnDialogReadyListener(OnDialogReadyListener listener) {
        mOnDialogReadyListener = listener;
    }

    public LoadUnloadDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NO_FRAME drops the standard dialog frame, so the layout's own views form the whole
        // dialog.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LoadUnloadDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.load_unload_dialog_fragment, container, false);
        // The view fields exist only after this call. Methods such as setLoadingText and
        // disableLeftButton rely on them.
        initializeViews(v);

        return v;
    }

    private void initializeViews(View v) {
        mLeftButton = v.findViewById(R.id.left_button);
        mRightButton = v.findViewById(R.id.right_button);
        mWatchImgOverlay = (ImageView) v.findViewById(R.id.watch_image_overlay);
        mWatchImage = (ImageView) v.findViewById(R.id.watch_image);
        mWatchImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself on the first pass, so the overlay is sized once from the laid-out
                // watch image. Example: a 280-pixel-tall image gives an icon height of 168 and a
                // top margin of 58; the width is the icon height times
                // WATCH_IMAGE_INNER_HEIGHT_WIDTH_RATIO.
                mWatchImage.getViewTreeObserver().removeOnPreDrawListener(this);
                int watchImgWidth = mWatchImage.getWidth();
                int watchImgHeight = mWatchImage.getHeight();
                int heightOfIcon = (int) (WATCH_APP_INNER_RATIO * watchImgHeight);
                int widthOfIcon = (int) (WatchUIConstants.WATCH_IMAGE_INNER_HEIGHT_WIDTH_RATIO * heightOfIcon);
                int leftMargin = (int) (LEFT_MARGIN_RATIO * watchImgWidth);
                int topMargin = (int) (TOP_MARGIN_RATIO * watchImgHeight);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mWatchImgOverlay.getLayoutParams();
                params.height = heightOfIcon;
                params.width = widthOfIcon;
                params.setMargins(leftMargin, topMargin, 0, 0);
                mWatchImgOverlay.requestLayout();
                // Made visible only after it has its computed size and margins.
                mWatchImgOverlay.setVisibility(View.VISIBLE);
                return true;
            }
        });

        mAppIcon = (ImageView) v.findViewById(R.id.app_icon);

        mAppLabel = (TextView) v.findViewById(R.id.app_label);
        mAppLabel.setTypeface(UiUtils.getFontRegular(getActivity()));
        mAppBy = (TextView) v.findViewById(R.id.app_by);

        mAppInfoWrapper = v.findViewById(R.id.app_info_wrapper);

        mAppDesc = (TextView) v.findViewById(R.id.app_desc);
        mAppDesc.setTypeface(UiUtils.getFontLight(getActivity()));
        mAppDesc.setMovementMethod(new ScrollingMovementMethod());

        mLoadingTextView = (TextView) v.findViewById(R.id.loading_text);
        mDeleteContainer = v.findViewById(R.id.delete_container);
        mDeleteText = (TextView) v.findViewById(R.id.delete_text);
        mDeleteText.setTypeface(UiUtils.getFontRegular(getActivity()));
        mDeleteIcon = v.findViewById(R.id.delete_icon);
        mSwitcher = (ViewSwitcher) v.findViewById(R.id.switcher);
        mBackgroundView = v.findViewById(R.id.background_view);
        mBackgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The measured height can still be 0 on early passes. The listener then stays
                // attached and is tried again on the next draw.
                mAlertDialogHeight = mBackgroundView.getMeasuredHeight();
                if (mAlertDialogHeight != 0) {
                    mBackgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Collapses the bar to zero height and hides it, so progress animations grow
                    // it back from 0.
                    mBackgroundView.getLayoutParams().height = 0;
                    mBackgroundView.requestLayout();
                    mBackgroundView.setVisibility(View.INVISIBLE);
                    if (mOnDialogReadyListener != null) {
                        mOnDialogReadyListener.onDialogReady();
                    }
                }

                // Returning false cancels this draw pass on every call, including the one that
                // collapses the bar.
                return false;
            }
        });
        // Keeps the bar in layout so that it gets measured, which the listener above waits for.
        mBackgroundView.setVisibility(View.VISIBLE);

        v.findViewById(R.id.root_dlg).setOnClickListener(mBackgroundViewClickListener);

        // Reads mAppItem, the button holders, mSlotsUsed and mDeleteClickListener as they are at
        // this moment. Setters called later do not update the views.
        populateUiWithData();
    }

    private void populateUiWithData() {
        if (mAppItem != null) {
            String title = (!TextUtils.isEmpty(mAppItem.title) ? mAppItem.title : getString(R.string.text_pebble_application));
            mAppLabel.setText(title);

            UiUtils.loadImage(getActivity(), mWatchImgOverlay, mAppItem.preview_image);
            // The icon image is loaded only when the type is "watchapp", compared without regard
            // to case.
            if (!TextUtils.isEmpty(mAppItem.type) && mAppItem.type.equalsIgnoreCase("watchapp"))
                UiUtils.loadImage(getActivity(), mAppIcon, mAppItem.icon_image);
            mAppBy.setText(mAppItem.author);
            mAppDesc.setText(mAppItem.description);
            if (mAppItem.developer_id != null) {
                // Only items with a developer id get this tap target, which closes the dialog
                // before opening that developer's store listing.
                mAppInfoWrapper.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        UiUtils.launchStoreType(getActivity(), Constants.StoreType.DEVELOPER_APPS, mAppItem.developer_id);
                    }
                });
            }
        }
        // When the count is 8, the buttons are not configured, and the switcher flips to the text
        // view, which then shows the full message.
        if (mSlotsUsed != 8) {
            setHolderInfo(mLeftButton, mLeftBtnInfoHolder);
            setHolderInfo(mRightButton, mRightBtnInfoHolder);
        } else {
            // no available bank
            mLoadingTextView.setText(R.string.text_pebble_full);
            mSwitcher.showNext();
        }

        if (mDeleteClickListener != null) {
            mDeleteText.setOnClickListener(mDeleteOnClickListener);
            mDeleteIcon.setOnClickListener(mDeleteOnClickListener);
        } else {
            // Without a delete listener the whole delete control is hidden, and the two-tap
            // handler is never attached.
            mDeleteContainer.setVisibility(View.GONE);
        }
    }

    public void hideDeleteOption() {
        // Slide the delete option out of view
        if (mDeleteContainer != null && mDeleteContainer.getVisibility() == View.VISIBLE) {
            Activity activity = getActivity();
            if (activity != null) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_bottom_down);
                // The slide runs for 1000 ms, and the container becomes GONE only when it ends.
                animation.setDuration(1000);
                animation.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (mDeleteContainer != null) {
                            mDeleteContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                PebbleAnimationUtils.animateViewWithAnimation(mDeleteContainer, animation);
            } else {
                try {
                    // Without an activity no animation can be loaded, so the container is hidden
                    // at once.
                    mDeleteContainer.setVisibility(View.GONE);
                } catch (Exception e) {
                    DebugUtils.logException(e);
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Sets the item that was just clicked for the alert dialog to show more information about the app the user clicked on
     *
     * @param item
     * @param slotsUsed If the slots used is == 8, you probably won't be able to perform an operation
     */
    public void setAppItem(final BaseItem item, int slotsUsed, boolean removal) {
        mAppItem = item;

        // A removal leaves the earlier slot count in place, so it does not change the full-slots
        // check.
        if (!removal) {
            mSlotsUsed = slotsUsed;
        }
    }

    /**
     * When you can set the loading text for when you are retrieving more data
     * about an app
     *
     * @param resId
     */
    public void setLoadingText(int resId) {
        // Needs the views to exist. It makes the bar visible and moves the switcher to its other
        // child, the loading text.
        mBackgroundView.setVisibility(View.VISIBLE);
        mLoadingTextView.setText(resId);
        mSwitcher.showNext();
    }

    /**
     * Where we actually show the animation of unloading the app.
     * At the moment it basically shares the same functionality
     * as {@link #showDeletionAnimation()}.
     */
    public void showUnLoadingAnimation() {
        // Unloading uses the load colour, while deletion below uses a red tint; both then run the
        // same removal animation.
        mBackgroundView.setBackgroundColor(getResources().getColor(R.color.load_animation_color));
        showRemovalAnimation();
    }

    /**
     * Where we actually show the animation of deleting the app.
     * At the moment it basically shares the same functionality
     * as {@link #showUnLoadingAnimation()}.
     */
    public void showDeletionAnimation() {
        mIsDeleting = true;
        mDeleteText.setVisibility(View.INVISIBLE);
        mBackgroundView.setBackgroundColor(getResources().getColor(R.color.transparent_red));
        showRemovalAnimation();
    }

    private void showRemovalAnimation() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBackgroundView.getLayoutParams();
        // Drops bottom alignment and pins the bar to the top, so its height grows downward from
        // the top edge.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        mBackgroundView.requestLayout();

        // Grows from the current height to full height over 2000 ms. The end callback then lets
        // mProgressRunnable dismiss, or keep polling until the work is complete.
        animateProgressHeight(mAlertDialogHeight, 2000);
    }

    @Override
    public void dismiss() {
        // The listener is told on every call, including background taps.
        mHandler.removeCallbacks(mProgressRunnable);
        super.dismiss();
        if (mDialogDismissListener != null) {
            mDialogDismissListener.onDismiss();
        }
    }

    private void setResultAndDismiss() {
        // Reached from mProgressRunnable once the bar is full and the work is complete; nothing
        // happens if the fragment is detached.
        if (getActivity() != null) {
            if (mResId != 0) {
                setSuccessText(mResId);
                // Reset so the pending text is shown only once.
                mResId = 0;
            }

            // Dismisses 1500 ms later through the bar's own message queue, leaving the result text
            // on screen until then.
            mBackgroundView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    dismiss();
                }
            }, 1500);
        }
    }

    public void setDialogDismissListener(DialogDismissListener listener) {
        mDialogDismissListener = listener;
    }

    public void onAppLoadUnloadProgress(int curr, int max) {
        mMax = max;
        mNewProgress = curr;

        // During an animation the new values are only stored, and mProgressRunnable applies them
        // when that animation ends. Example: full height 400 and curr 5 of max 10 animate to 200
        // over 350 ms.
        if (!mIsAnimating) {
            int newHeight = (int) (((float) mAlertDialogHeight) * (((float) curr) / max));
            animateProgressHeight(newHeight, 350);
        }
    }

    private void animateProgressHeight(int newHeight, int duration) {
        mIsAnimating = true;
        // Starts from the current layout height, so each step continues from wherever the previous
        // one stopped. Its end is handled by mAnimationListener.
        PebbleAnimationUtils.animateViewHeight(mBackgroundView, mBackgroundView.getLayoutParams().height, newHeight, duration, mAnimationListener);
    }

    private void setSuccessText(int resId) {
        mLoadingTextView.setTextColor(getResources().getColor(R.color.alert_result_text_color));
        mLoadingTextView.setText(resId);
    }

    public void setIsCompleted() {
        // Marks completion without result text; the dialog closes through mProgressRunnable once
        // the bar is full.
        mCompleted = true;
    }

    /**
     * After an app has been loaded or unloaded we be able to set whether
     * it failed or succeeded and dismiss the dialog
     *
     * @param resId
     * @param result
     */
    public void setLoadUnloadResult(int resId, boolean result) {
        // Set before the activity check, so the progress loop can finish even when no text can be
        // shown.
        mCompleted = true;

        if (getActivity() != null) {
            if (result) {
                // A successful deletion shows no success text; it is still dismissed through
                // mProgressRunnable once the bar is full.
                if (!mIsDeleting) {
                    // This means that the animation is probably not going on
                    // just set the right text
                    if (!mIsAnimating) {
                        setSuccessText(resId);
                    } else {
                        // set the mResId, let the animation group listener deal
                        // with this later
                        mResId = resId;
                    }
                }

            } else {
                // Error occurred, start countdown for 2 seconds then dismiss the alert
                mLoadingTextView.setText(resId);
                // A failure closes the dialog on a fixed 2000 ms timer, whatever the state of the
                // bar.
                mLoadingTextView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 2000);
            }
        }
    }

    /**
     * @param btnTextResId    String resource for the text of the button to be displayed
     * @param btnOnClickListener
     */
    public void setLeftButton(int btnTextResId, int leftDrawable, OnClickListener btnOnClickListener) {
        // Only stored here and applied by populateUiWithData, so it must be called before the view
        // is created.
        mLeftBtnInfoHolder = new ViewInfoHolder(btnTextResId, leftDrawable, btnOnClickListener);
    }

    /**
     * @param btnTextResId    String resource for the text of the button to be displayed
     * @param btnOnClickListener
     */
    public void setRightButton(int btnTextResId, int leftDrawable, OnClickListener btnOnClickListener) {
        mRightBtnInfoHolder = new ViewInfoHolder(btnTextResId, leftDrawable, btnOnClickListener);
    }

    public void disableLeftButton() {
        // Needs the views, so it has to run after onCreateView.
        mLeftButton.setEnabled(false);
    }

    public void disableRightButton() {
        mRightButton.setEnabled(false);
    }

    public void setDeleteButtonClickListener(OnClickListener deleteOnClickListener) {
        mDeleteClickListener = deleteOnClickListener;
    }

    private void setHolderInfo(View v, ViewInfoHolder btnHolder) {
        if (v != null && btnHolder != null) {
            setTextAndListener(v, btnHolder.btnTextResId, btnHolder.leftDrawable, btnHolder.btnOnClickListener);
        }
    }

    private void setTextAndListener(View v, int btnTextResId, int leftDrawable, OnClickListener btnOnClickListener) {
        // A text resource of -1 leaves the button untouched, with no text, drawable or listener
        // applied.
        if (v != null && btnTextResId != -1) {
            setTextIfNotEmpty(v, btnTextResId, leftDrawable);
            v.setOnClickListener(btnOnClickListener);
        }
    }

    private void setTextIfNotEmpty(View v, int textResId, int leftDrawable) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
            // Each button view must contain a TextView with the id button_text; the drawable goes
            // on its left side.
            TextView textView = (TextView) v.findViewById(R.id.button_text);
            textView.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, 0, 0, 0);
            textView.setText(textResId);
        }
    }

    /**
     * Fired once the bar's full height has been measured, which is when progress and removal
     * heights can be computed.
     */
    public static interface OnDialogReadyListener {
        public void onDialogReady();
    }

    public static interface DialogDismissListener {
        public void onDismiss();
    }

    /**
     * Keeps button settings that are given before the views exist, until populateUiWithData
     * applies them.
     */
    private static class ViewInfoHolder {
        public int btnTextResId;
        public int leftDrawable;
        public OnClickListener btnOnClickListener;

        public ViewInfoHolder(int btnTextResId, int leftDrawable, OnClickListener btnOnClickListener) {
            this.btnTextResId = btnTextResId;
            this.leftDrawable = leftDrawable;
            this.btnOnClickListener = btnOnClickListener;
        }
    }
}
