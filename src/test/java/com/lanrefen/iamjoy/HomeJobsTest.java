/*
 * Checks the login screen and the bottom tab bar of HomeActivity: a wrong password is refused, a
 * correct login lands on the device tab, each tab button shows exactly one fragment and colours
 * its own label, and back has to be pressed twice within a second to finish. assertTab links TABS,
 * LABELS and FRAGMENTS by index, so the three arrays must stay in the same tab order.
 */
package com.lanrefen.iamjoy;

import android.app.Fragment;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanrefen.iamjoy.ui.*;
import com.lanrefen.iamjoy.ui.chat.ConversationListFragment;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (login to the device tab), the home tabs and the two-press exit. */
public class HomeJobsTest extends AppTest {

    private static final int[] TABS = {R.id.btn_device, R.id.btn_story, R.id.btn_interact, R.id.btn_group, R.id.btn_user};
    private static final int[] LABELS = {R.id.tv_device, R.id.tv_story, R.id.tv_interact, R.id.tv_group, R.id.tv_user};
    private static final Class<?>[] FRAGMENTS = {MyDeviceFragment.class, StoryHomeFragment.class,
            InteractFragment.class, ConversationListFragment.class, UserCenterFragment.class};

    /** The one fragment of the home container that is added and not hidden. */
    static Fragment shownTab(HomeActivity home) {
        Fragment shown = null;
        for (Fragment f : home.getFragmentManager().getFragments()) {
            // Fails if two fragments are visible at once, so a tab switch that leaves the previous
            // fragment shown is caught.
            if (f.isAdded() && !f.isHidden()) {
                assertEquals(null, shown);
                shown = f;
            }
        }
        return shown;
    }

    private void assertTab(final HomeActivity home, final int tab) {
        // The fragment and its view can come later than the click, so both are polled.
        waitFor("tab " + tab, () -> FRAGMENTS[tab].isInstance(shownTab(home)) && shownTab(home).getView() != null);
        for (int i = 0; i < TABS.length; i++) {
            // Every tab is checked, not just the chosen one: the selected colour and isSelected
            // may hold at that index alone.
            int color = home.getResources().getColor(i == tab ? R.color.color_home_bottom_select : R.color.color_home_bottom_normal);
            assertEquals(color, ((TextView) home.findViewById(LABELS[i])).getCurrentTextColor());
            assertEquals(i == tab, home.findViewById(TABS[i]).isSelected());
        }
    }

    @Test
    public void startLogsInToTheDeviceTab() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_account, MOTHER);
        type(login, R.id.edit_password, "000000");
        click(login, R.id.btn_login);
        // A wrong password only toasts; no activity is started.
        waitFor("refusal", () -> "账号或密码错误".equals(lastToast()));
        assertEquals(null, shadowOf(login).getNextStartedActivity());

        HomeActivity home = login(MOTHER);
        assertTab(home, 0);
        waitFor("current robot", () -> "KAR0000000000001".equals(SharedPreferencesHelper.getUdId(home)));
    }

    @Test
    public void tabsShowTheirFragmentAndColourTheirLabel() {
        HomeActivity home = login(MOTHER);
        assertTab(home, 0);
        // The sequence revisits tabs 0, 2, 3 and 4, checking that a revisit still shows the right
        // fragment.
        for (int tab : new int[]{1, 2, 3, 4, 0, 2, 3, 4}) {
            click(home, TABS[tab]);
            assertTab(home, tab);
        }
        // one fragment a tab: a tab made anew on each visit replaces its earlier one
        assertEquals(5, home.getFragmentManager().getFragments().size());
    }

    @Test
    public void backTwiceWithinASecondExits() throws Exception {
        HomeActivity home = login(MOTHER);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.dispatchKeyEvent(back);
        assertEquals("再按一次退出应用", lastToast());
        assertFalse(home.isFinishing());
        // Waiting more than a second makes the next press count as a first press again, so it
        // toasts instead of exiting.
        Thread.sleep(1100);
        home.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());
        // A third press within a second of the second finishes the activity.
        home.dispatchKeyEvent(back);
        assertTrue(home.isFinishing());
    }
}
