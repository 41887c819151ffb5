package com.elmetor.android.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;

import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.testsupport.AppStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The tutorial overlay cuts a hole over one target per step and records itself as run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivityTest {

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @Test
    public void eachTouchMovesTheOverlayToTheNextTargetUntilTheTutorialIsDone() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        List<View> windows = new ArrayList<View>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
        // The overlay is the window added over the activity's own.
        windows.remove(tutorial.getWindow().getDecorView());
        View overlay = windows.get(windows.size() - 1);

        // The menu target, the app store entries in the open menu, the locker, the loaded apps.
        String hole = hole(overlay);
        touch(tutorial);
        assertTrue(tutorial.getSlidingMenu().isMenuShowing());
        String storeHole = hole(overlay);
        assertNotEquals(hole, storeHole);
        touch(tutorial);
        assertFalse(tutorial.getSlidingMenu().isMenuShowing());
        String lockerHole = hole(overlay);
        assertNotEquals(storeHole, lockerHole);
        touch(tutorial);
        assertNotEquals(lockerHole, hole(overlay));
        touch(tutorial);

        assertTrue(tutorial.isFinishing());
        assertTrue(OnboardingRecords.ConstSystemStateRecord.getLoadThrough().qRanTutorialForAnyAppVersion());
    }

    private static void touch(TutorialActivity tutorial) {
        long now = SystemClock.uptimeMillis();
        tutorial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The bounds of the cleared pixels of the overlay as drawn, e.g. "0,0-96,96"; fails if there are none. */
    private static String hole(View overlay) {
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) >>> 24 == 0) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertTrue("no cut-out drawn", right >= 0);
        return left + "," + top + "-" + right + "," + bottom;
    }
}
