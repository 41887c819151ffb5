package com.elmetor.android.testsupport;

import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.elmetor.android.R;
import com.elmetor.android.ui.setup.SetupActivity;
import com.elmetor.android.ui.setup.SetupBaseFragment;
import com.elmetor.android.ui.setup.SetupStateManager;
import com.elmetor.android.ui.setup.model.SetupSceneType;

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

    /** True when the scene is on top of the saved stack and its page is resumed, showing the subscene. */
    public static boolean isShown(SetupActivity setup, SetupSceneType scene, int subscene) {
        if (top() != scene) {
            return false;
        }
        SetupBaseFragment page = page(setup);
        return page.getCurrentlySelectedSubsceneId() == subscene && page.isResumed() && page.getView() != null
                && page.getView().getParent() != null;
    }

    public static View view(SetupActivity setup, int id) {
        return page(setup).getView().findViewById(id);
    }

    public static void tap(SetupActivity setup, int id) {
        assertTrue(view(setup, id).performClick());
    }
}
