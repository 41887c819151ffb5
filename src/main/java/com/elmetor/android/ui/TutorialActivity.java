/*
 * Runs a four-step onboarding tour over the home screen. A transparent, non-touchable window dims
 * everything and punches a rounded hole around one UI region per step, then adds an explanatory
 * string and a connector line with a dot. Each finger-down advances the state machine in next(),
 * which opens or closes the sliding menu, logs an analytics screen event, and wipes the overlay's
 * cached geometry so the next onDraw recomputes it from the current layout. The overlay is added
 * in onResume and removed in onPause. After the last step, completion is recorded and the activity
 * finishes.
 */
package com.elmetor.android.ui;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.elmetor.android.AppConfig.DebugDomain;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.redesign.ui.HomeActivity;
import com.elmetor.android.redesign.ui.slidingmenu.SlidingMenu.OnClosedListener;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.UiUtils;

public class TutorialActivity extends HomeActivity {
	/**
	 * Starts at NAV_MENU in onCreate and only moves forward in next(); onDraw switches on it to
	 * pick which overlay to draw.
	 */
	private TutorialState mTutorialState = null;
	/**
	 * Created lazily once and reused; it is added to the window manager on each resume and removed
	 * on each pause.
	 */
	private TutorialView mOverlayView = null;
	private LayoutParams mOverlayLayoutParams=null;

	private enum TutorialState {
		NAV_MENU, DISCOVER_APP_STORE, APP_LOCKER, GALLERY
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Creating TutorialActivity ");
		super.onCreate(savedInstanceState);
		mOverlayLayoutParams=new LayoutParams();
        mOverlayLayoutParams.type   = LayoutParams.TYPE_APPLICATION;
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.height = LayoutParams.MATCH_PARENT;
        mOverlayLayoutParams.width =  LayoutParams.MATCH_PARENT;
		// Because the overlay is neither touchable nor focusable, input goes to the activity
		// window beneath, where dispatchTouchEvent drives the tour.
		mOverlayLayoutParams.flags = LayoutParams.FLAG_NOT_TOUCHABLE|LayoutParams.FLAG_NOT_FOCUSABLE;
		// A transparent format lets the cleared cutout show the real UI underneath.
		mOverlayLayoutParams.format=PixelFormat.TRANSPARENT;
		mTutorialState=TutorialState.NAV_MENU;
		PebbleAnalyticsLoggers.logScreenOpenedEvent("OpenLeftMenuTutorial");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initializeCanvas();
        super.getSlidingMenu().registerOnClosedListener(mOnClosedListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.getWindowManager().removeView(mOverlayView);
		super.getSlidingMenu().unregisterOnClosedListener(mOnClosedListener);
	}
	
	private void initializeCanvas() {
		if (mOverlayView == null) {
			mOverlayView=new TutorialView(getApplicationContext(),UiUtils.getFontLight(this));
		}
		final WindowManager wm =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.addView(mOverlayView, mOverlayLayoutParams);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Only ACTION_DOWN advances the tour, so the move and up events of a single tap do not
		// skip steps.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			DebugUtils.debugLogDomain(DebugDomain.ONBOARD,"Got touch event!");
			next();
		} else {
			DebugUtils.debugLogDomain(DebugDomain.ONBOARD,"Dropping touch event");
		}
		// Returning false without calling super means the underlying views never receive touches
		// while the tour runs.
		return false;
	}
	
	/**
	 * If the overlay is not attached, getHandler returns null and no refresh is scheduled.
	 */
	private void postOverlayRefresh() {
		Handler overlay_handler=mOverlayView.getHandler();
		if (overlay_handler != null) {
			overlay_handler.post(refreshOverlayAndPostRunnable);
		}
	}
	
	private void clearOverlayRefresh() {
		Handler overlay_handler=mOverlayView.getHandler();
		if (overlay_handler != null) {
			overlay_handler.removeCallbacks(refreshOverlayAndPostRunnable);
		}
	}
	
	/**
	 * Fires when the sliding menu finishes closing and ends the repeating refresh; it is
	 * registered in onResume and unregistered in onPause.
	 */
	private final OnClosedListener mOnClosedListener = new OnClosedListener() {
		@Override
		public void onClosed() {
			DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Menu item closed");
	        clearOverlayRefresh();
		}
	};
	
	/**
	 * Each run clears the cached geometry, redraws, and posts itself again with no delay, so the
	 * locker cutout follows the layout while the menu slides shut.
	 */
	private final Runnable refreshOverlayAndPostRunnable = new Runnable() {
		@Override
		public void run() {
			mOverlayView.wipe_drawing_cache();
			mOverlayView.invalidate();
			postOverlayRefresh();
		}
	};

	/**
	 * NAV_MENU opens the menu. DISCOVER_APP_STORE closes it and starts the refresh loop.
	 * APP_LOCKER moves to GALLERY. GALLERY records completion and finishes, returning early so no
	 * redraw or final log follows.
	 */
	private void next() {
	    DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Advancing from "+mTutorialState.toString());
	    synchronized (mTutorialState) {
	        switch(mTutorialState) {
	        case NAV_MENU:
	            openSlidingMenu();
	            mTutorialState = TutorialState.DISCOVER_APP_STORE;
	            PebbleAnalyticsLoggers.logScreenOpenedEvent("AppStoreMenuEntriesTutorial");
	            break;
	        case DISCOVER_APP_STORE:
	            closeSlidingMenu();
	            mTutorialState = TutorialState.APP_LOCKER;
	            PebbleAnalyticsLoggers.logScreenOpenedEvent("LockerTutorial");
	            // The locker region moves while the menu closes, so its cutout must be recomputed
	            // repeatedly until onClosed stops the loop.
	            postOverlayRefresh();
	            break;
	        case APP_LOCKER:
	            mTutorialState = TutorialState.GALLERY;
	            PebbleAnalyticsLoggers.logScreenOpenedEvent("InstalledAppsTutorial");
	            break;
	        case GALLERY:
	    		OnboardingRecords.updateSystemRecordWithTutorialCompletedForThisAppVersion();
	        	finish();
	        	return;
	        }
	        // Each step draws a different cutout and string; without this wipe, the previous
	        // step's cached rectangle and text would be reused.
	        mOverlayView.wipe_drawing_cache();
	        mOverlayView.invalidate();
	    }
        DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "To "+mTutorialState.toString());
    }
	
	/**
	 * Example: a density of 2.0 with dip 10 gives 20 px.
	 */
	private float getDipAsPx(int dip) {
		float density = getResources().getDisplayMetrics().density;
		return density * dip;
	}
	
	private float getSpAsPx(int sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}

	private void openSlidingMenu() {
		DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Opening sliding menu");
		if (super.getSlidingMenu().isMenuShowing()) {
			DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Sliding menu already visible");
		} else {
			super.getSlidingMenu().showMenu();
		}
	}

	private void closeSlidingMenu() {
		DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Toggling sliding menu");
		if (!super.getSlidingMenu().isMenuShowing()) {
			DebugUtils.debugLogDomain(DebugDomain.ONBOARD, "Sliding menu already hidden");
		} else {
			super.getSlidingMenu().toggle();
		}
	}
	
	/**
	 * The cutout, string and text layout are computed on the first draw of a step and reused on
	 * later frames until wipe_drawing_cache clears them.
	 */
	private class TutorialView extends View {
		private static final int BG_ALPHA = 200; 
		private static final int FILL_ALPHA = 30; 
		private static final int STROKE_ALPHA = 200; 
		private final Paint mPaint = new Paint();
		private StaticLayout mText_layout=null;
		private final TextPaint mText_paint=new TextPaint();
		private String mText=null;
		private RectF mCutout_rect=null;
		/**
		 * Pixel sizes are computed once at construction from the activity's display density; the
		 * negative paddings shrink rectangles in padRect.
		 */
		private final float RECT_RADIUS = getDipAsPx(10);
		private final float NEG_PADDING_3=getDipAsPx(-3);
		private final float NEG_PADDING_1=getDipAsPx(-1);
		private final float CIRCLE_RADIUS=getDipAsPx(3);
		private static final int FONT_HEIGHT_SP = 18;
		private RectF mTextRect = new RectF();
		private final float STROKE_WIDTH = getDipAsPx(2); 
		private final PorterDuffXfermode MODE_CLEAR=new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		/**
		 * Zero means the action bar height has not been read yet.
		 */
		private float mActionBarHeightPx;

		public TutorialView(Context c,Typeface tf) {
			super(c);
			setBackgroundColor(Color.TRANSPARENT);
			mText_paint.setAntiAlias(true);
			mText_paint.setTypeface(tf);
			final float font_size = getSpAsPx(FONT_HEIGHT_SP);
			mText_paint.setTextSize(font_size);
			mText_paint.setColor(Color.WHITE);
		}
		
		@Override
		protected void onDraw(Canvas c) {
			super.onDraw(c);
			synchronized(mTutorialState) {
	            switch(mTutorialState) {
	            case NAV_MENU:
	                drawNavMenuOverlay(c);
	                break;
	            case DISCOVER_APP_STORE:
	                drawDiscoverAppStoreOverlay(c);
	                break;
	            case APP_LOCKER:
	            	drawAppLockerOverlay(c);
	                break;
	            case GALLERY:
	                drawGalleryOverlay(c);
	                break;
	            }
			}
		}

		public void wipe_drawing_cache() {
			mText_layout=null;
			mText=null;
			mCutout_rect=null;
		}
		
		private void drawBG(Canvas c) {
			mPaint.setColor(Color.BLACK);
			mPaint.setAlpha(BG_ALPHA);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawRect(0, 0, c.getWidth(), c.getHeight(), mPaint);
		}
		
		/**
		 * CLEAR mode erases the dimmed pixels inside the rounded rect, leaving a transparent hole.
		 * The xfermode is reset before the outline so the white border is actually painted.
		 */
		private void drawCutout(Canvas c,RectF rect) {
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(FILL_ALPHA);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setXfermode(MODE_CLEAR);
			c.drawRoundRect(rect, RECT_RADIUS, RECT_RADIUS, mPaint);
			mPaint.setXfermode(null);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(STROKE_WIDTH);
			mPaint.setAlpha(STROKE_ALPHA);
			c.drawRoundRect(rect, RECT_RADIUS, RECT_RADIUS, mPaint);
		}
		
		/**
		 * Returns null when the id is absent. Example: a view at window position (40, 300), sized
		 * 200×100, with center_menu at window y 75, gives RectF(40, 225, 240, 325).
		 */
		private RectF getRectForResource(int res_id) {
			RectF rect=null;
			final int[] location=new int[2];
		    View view = (View) TutorialActivity.this.findViewById(res_id);
		    if (view == null) {
		    	DebugUtils.wlog("PblAndroid","Failed to draw overlay resource not found: "+res_id);
		    } else {
			    view.getLocationInWindow(location);
			    final int w=view.getWidth();
			    final int h=view.getHeight();
			    final int[] base=new int[2];
			    // Y is made relative to center_menu's window position; if center_menu is missing,
			    // base stays (0, 0) and the raw window y is used.
			    view = (View) TutorialActivity.this.findViewById(R.id.center_menu);
			    if (view != null) {
			    	view.getLocationInWindow(base);
			    }
			    final float left = location[0];
			    final float top = location[1]-base[1];
			    final float right = left + w;
			    final float bottom = top + h;
			    rect=new RectF(left,top,right,bottom);
		    }
		    return rect;
		}

		/**
		 * A negative pad shrinks the rect; for example, -6 px turns (40, 225, 240, 325) into (46,
		 * 231, 234, 319).
		 */
		private void padRect(RectF rect,float pad) {
			rect.top -= pad;
			rect.bottom += pad;
			rect.left -= pad;
			rect.right += pad;
		}
		
		private void drawText(Canvas c, int res_id, float x, float y, final Paint.Align align) {
			// The string and layout are cached until the next wipe, so res_id only matters on the
			// first draw after one.
			if (mText==null) {
				mText=getString(res_id);
			}
			mText_paint.setTextAlign(align);
			if (mText_layout == null) {
				// Left-aligned text wraps within the space to the right of x; other alignments use
				// the full canvas width.
				final int layout_width = align == Paint.Align.LEFT ? c.getWidth() - (int) x : c.getWidth();
				mText_layout=new StaticLayout(mText, mText_paint, layout_width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			}
			c.save();
			c.translate(x, y);
			mText_layout.draw(c);
			c.restore();
			// The stored vertical span covers the whole layout, while the horizontal span covers
			// only the first line, in layout-local x.
			mTextRect.top=y;
			mTextRect.bottom=mText_layout.getHeight()+y;
			mTextRect.left=mText_layout.getLineLeft(0);
			mTextRect.right=mText_layout.getLineRight(0);
		}
		
		private void drawAppLockerOverlay(Canvas c) {
			drawBG(c);
			if (mCutout_rect == null) {
				mCutout_rect = getRectForResource(R.id.locker_layout);
				if (mCutout_rect == null) {
					return;
				}
				// Shrinking happens only when the rect is first computed, so later frames do not
				// keep shrinking the cached rect.
				padRect(mCutout_rect, NEG_PADDING_3);
			}
			drawCutout(c, mCutout_rect);
			final float width_by_2 = c.getWidth()/2;
			// The text is placed a third of the way down to the cutout's top; for example, a
			// cutout top of 900 px puts the text at y 300.
			drawText(c, R.string.en_text_app_locker_full, width_by_2,mCutout_rect.top/3f, Paint.Align.CENTER);
			final float fmy = mCutout_rect.top;
			// The connector runs from one dot radius below the text down to the cutout's top edge,
			// with the dot at the text end.
			final float tmy = mTextRect.bottom + CIRCLE_RADIUS;
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(STROKE_ALPHA);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawLine(width_by_2, tmy, width_by_2, fmy, mPaint);
			c.drawCircle(width_by_2, tmy, CIRCLE_RADIUS, mPaint);
		}
		
		private void drawGalleryOverlay(Canvas c) {
			drawBG(c);
			if (mCutout_rect == null) {
				mCutout_rect = getRectForResource(R.id.installed_watchfaces_container);
				if (mCutout_rect == null) {
					return;
				}
				padRect(mCutout_rect, NEG_PADDING_3);
			}
			drawCutout(c, mCutout_rect);
			final float width_by_2 = c.getWidth()/2;
			// The text sits 100 dp below the cutout; the connector runs from the cutout's bottom
			// to a dot just above the text.
			final float text_from_my = mCutout_rect.bottom + getDipAsPx(100);
			drawText(c, R.string.en_text_carousel_full, width_by_2,text_from_my, Paint.Align.CENTER);
			final float fmy = mCutout_rect.bottom;
			final float tmy = text_from_my - CIRCLE_RADIUS;
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(STROKE_ALPHA);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawLine(width_by_2, fmy, width_by_2, tmy, mPaint);
			c.drawCircle(width_by_2, tmy, CIRCLE_RADIUS, mPaint);
		}
		
		private void drawNavMenuOverlay(Canvas c) {
			drawBG(c);
			if (mCutout_rect == null) {
				// Unlike the other steps, this rect is refilled every frame from the current
				// action bar height.
				mCutout_rect=new RectF();
			}
			mCutout_rect.left=0;
			mCutout_rect.top=0;
			// The action bar can report 0 before layout, so the height is read again until a
			// non-zero value is cached.
			if (mActionBarHeightPx == 0.0f) {
				final ActionBar ab = getActionBar();
				if (ab != null) {
					mActionBarHeightPx=ab.getHeight();
				}
			}
			mCutout_rect.bottom=mCutout_rect.top+mActionBarHeightPx;
			// Setting right equal to bottom makes a square at the top-left corner, as wide as the
			// action bar is tall.
			mCutout_rect.right=mCutout_rect.bottom;
			// Example: an action bar height of 112 px at density 2 gives (0, 0, 112, 112), shrunk
			// by 2 px to (2, 2, 110, 110); mid height is 56 and the line runs from x 110 to 240.
			padRect(mCutout_rect, NEG_PADDING_1);
			drawCutout(c, mCutout_rect);
			final float mid_height = (mCutout_rect.top+mCutout_rect.bottom)/2;
			final float from_x =mCutout_rect.right;
			final float to_x = from_x + getDipAsPx(65);
			// The line is drawn with the paint still configured by drawCutout: white stroke,
			// STROKE_WIDTH, alpha 200.
			c.drawLine(from_x, mid_height, to_x, mid_height, mPaint);
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(STROKE_ALPHA);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawCircle(to_x,mid_height, CIRCLE_RADIUS, mPaint);
			final Rect bounds=new Rect();
			// The text starts 10 dp right of the dot at the top of the canvas and wraps within the
			// remaining width.
			drawText(c, R.string.en_text_tutorial_nav_menu_full, to_x+getDipAsPx(10),0, Paint.Align.LEFT);
		}

		private void drawDiscoverAppStoreOverlay(Canvas c) {
			drawBG(c);
			if (mCutout_rect == null) {
				// If either id is missing, only the dimmed background is drawn this frame and the
				// lookup is retried on the next frame.
				mCutout_rect = getRectForResource(R.id.menu_watch_faces);
				if (mCutout_rect == null) {
					return;
				}

				final RectF apps_rect = getRectForResource(R.id.menu_apps);
				if (apps_rect == null) {
					return;
				}
				// Only the bottom comes from the apps entry; left, top and right stay those of the
				// watch faces entry.
				mCutout_rect.bottom=apps_rect.bottom;
			}
			
			drawCutout(c, mCutout_rect);
			final float width_by_2 = c.getWidth()/2;
			final float text_from_my = mCutout_rect.bottom + getDipAsPx(100);
			drawText(c, R.string.en_text_tutorial_app_store_full, width_by_2,text_from_my, Paint.Align.CENTER);
			final float fmy = mCutout_rect.bottom;
			final float tmy = text_from_my - CIRCLE_RADIUS;
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(STROKE_ALPHA);
			mPaint.setStyle(Paint.Style.FILL);
			c.drawLine(width_by_2, fmy, width_by_2, tmy, mPaint);
			c.drawCircle(width_by_2, tmy, CIRCLE_RADIUS, mPaint);
		}
	}
}
