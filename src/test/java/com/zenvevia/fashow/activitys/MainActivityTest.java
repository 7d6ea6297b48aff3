/*
 * Drives MainActivity under Robolectric through its bottom tabs and the back key. The test starts
 * on the words tab with ControlFragment, clicks each tab in turn and checks which fragment fills
 * the container. Each check goes through assertShows, which first runs the main looper, so the
 * order is always click, then assert. It ends by pressing back twice: the first press shows a
 * toast, and only the second finishes the activity.
 */
package com.zenvevia.fashow.activitys;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.zenvevia.fashow.Host;
import com.zenvevia.fashow.R;
import com.zenvevia.fashow.fragments.ControlFragment;
import com.zenvevia.fashow.fragments.DrawingListFragment;
import com.zenvevia.fashow.fragments.SettingFragment;
import com.zenvevia.fashow.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the main looper first, because fragment transactions and view updates posted by a tab
     * click are only applied when it idles. It then checks four things: the fragment in
     * R.id.fragment_container has the expected class, it is not hidden, it reports itself visible,
     * and one of its own views, given by viewId, is actually shown.
     */
    private static void assertShows(MainActivity activity, Class<?> fragmentClass, int viewId) {
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(fragmentClass.isInstance(shown));
        assertFalse(fragmentClass.getSimpleName() + " hidden", shown.isHidden());
        assertTrue(shown.isVisible());
        View view = activity.findViewById(viewId);
        assertTrue(view.isShown());
    }

    @Test
    public void startsOnWordsTabSwitchesTabsAndClosesOnSecondBack() {
        Phone.services();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertShows(activity, ControlFragment.class, R.id.rl_scan);
        assertTrue(activity.findViewById(R.id.tv_tab_menu_words).isSelected());
        // The add icon counts as shown only because the text store is empty here, since no text
        // was stored before the activity was built.
        assertTrue("no texts yet: the add icon", activity.findViewById(R.id.iv_add_text).isShown());

        activity.findViewById(R.id.ly_tab_menu_pattern).performClick();
        assertShows(activity, DrawingListFragment.class, R.id.rl_add);
        activity.findViewById(R.id.ly_tab_menu_words).performClick();
        assertShows(activity, ControlFragment.class, R.id.rl_scan);
        activity.findViewById(R.id.ly_tab_menu_setting).performClick();
        assertShows(activity, SettingFragment.class, R.id.rl_about);
        // The settings tab also sets R.id.iv_main to GONE, not just hidden behind the fragment, so
        // the check uses the exact visibility value.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_main).getVisibility());

        // onKeyUp is called directly with an ACTION_UP back event. The first call must leave the
        // activity running and show a toast made of the two string resources joined. A second call
        // straight after is what finishes it.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.onkeyup) + activity.getString(R.string.app_name), Host.latestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
