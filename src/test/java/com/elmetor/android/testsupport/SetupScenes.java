package com.elmetor.android.testsupport;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elmetor.android.R;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.ui.setup.SetupBaseFragment;
import com.elmetor.android.ui.setup.SetupStateManager;
import com.elmetor.android.ui.setup.model.SetupSceneType;

import org.robolectric.util.ReflectionHelpers;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/** The setup wizard as a test sees it: the saved scene stack, the scene page shown, and its views. */
public final class SetupScenes {

    private SetupScenes() {
    }

    /** The scene on top of the saved stack, or null when there is none. */
    public static SetupSceneType top() {
        try {
            return SetupStateManager.getPersistedSetupStack().peek();
        } catch (Exception e) {
            return null;
        }
    }

    /** The saved stack, bottom first. */
    public static String stack() {
        try {
            return SetupStateManager.getPersistedSetupStack().toString();
        } catch (Exception e) {
            return "(empty)";
        }
    }

    /** The page the wizard's pager shows. */
    public static SetupBaseFragment page(SetupActivity setup) {
        ViewPager pager = (ViewPager) setup.findViewById(R.id.onb_scene_viewpgr_pager);
        return (SetupBaseFragment) ((SetupActivity.OnboardingScenePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /**
     * True when the scene is on top of the saved stack and its page is resumed, showing the subscene,
     * and no scene switch is still due on the wizard's timer (a late one would move the pager on
     * after the test has acted on what it saw).
     */
    public static boolean isShown(SetupActivity setup, SetupSceneType scene, int subscene) {
        SwitchTimer timer = switchTimer(setup);
        if (timer != null && timer.pending.get() > 0) {
            return false;
        }
        if (top() != scene) {
            return false;
        }
        SetupBaseFragment page = page(setup);
        return page.getCurrentlySelectedSubsceneId() == subscene && page.isResumed() && page.getView() != null
                && page.getView().getParent() != null;
    }

    /**
     * The wizard's scene-switch timer, swapped on first use (right after launch, before any switch is
     * scheduled) for one that counts the switches scheduled and not yet run. A switch is run when
     * the switch its task posts to the main looper has run. Null when the wizard has no timer (it
     * finished in onCreate).
     */
    private static SwitchTimer switchTimer(SetupActivity setup) {
        Timer timer = ReflectionHelpers.getField(setup, "mSceneSwitchDelayTimer");
        if (timer != null && !(timer instanceof SwitchTimer)) {
            timer = new SwitchTimer();
            ReflectionHelpers.setField(setup, "mSceneSwitchDelayTimer", timer);
        }
        return (SwitchTimer) timer;
    }

    private static final class SwitchTimer extends Timer {
        final AtomicInteger pending = new AtomicInteger();
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private final Runnable mSwitchRan = new Runnable() {
            @Override
            public void run() {
                pending.decrementAndGet();
            }
        };

        SwitchTimer() {
            super(true);
        }

        @Override
        public void schedule(final TimerTask task, long delay) {
            pending.incrementAndGet();
            super.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // Queued behind the switch the task posted to the activity's handler.
                        mMain.post(mSwitchRan);
                    }
                }
            }, delay);
        }
    }

    public static View view(SetupActivity setup, int id) {
        return page(setup).getView().findViewById(id);
    }

    public static void tap(SetupActivity setup, int id) {
        assertTrue(view(setup, id).performClick());
    }
}
