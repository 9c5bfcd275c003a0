/*
 * Drives the home screen's device pager under Robolectric against the local server: each test logs
 * in as a seeded account, waits in pages() until the pager's fragments show the expected names in
 * order, then taps into pages or child activities and checks icons, the stored current udid and
 * the new page order. pages() is the shared point of synchronisation; it re-reads the fragments on
 * every poll, so a call made after a click or a returned result sees rebuilt pages. Child
 * activities' results reach home through returnResult before the pager is checked again.
 */
package com.lanrefen.iamjoy;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrefen.iamjoy.server.StandInServer;
import com.lanrefen.iamjoy.ui.*;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device tab's pages, reloading, adding, and device info (rename, unbind, alarms). */
public class DeviceJobsTest extends AppTest {

    /**
     * Udids the tests select or bind: KAR1 is the first page's robot 小乐, KAR2 the second page's,
     * and KAR4 a robot no account has yet, which shows as 小欢 once bound.
     */
    private static final String KAR1 = "KAR0000000000001", KAR2 = "KAR0000000000002", KAR4 = "KAR0000000000004";
    /**
     * Expected page names for MOTHER: three robots, then the add tile.
     */
    private static final String[] ALL = {"小乐", "小悦", "设备0003", "添加新设备"};

    /** Waits until the pager's built pages (at most 4) show these names in order. */
    private static View[] pages(final HomeActivity home, final String... names) {
        // Only the first four names get slots; with five names, as after adding 小欢, the add tile
        // in fifth place is not checked.
        final View[] pages = new View[Math.min(names.length, 4)];
        waitFor(Arrays.toString(names), () -> {
            // While the loading panel shows, the pages are not settled, so this poll fails.
            if (home.findViewById(R.id.rl_load).getVisibility() == View.VISIBLE) return false;
            // Slots filled by an earlier failed poll are cleared, so a stale view is never
            // returned.
            Arrays.fill(pages, null);
            int n = 0;
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof DeviceFragment && f.isAdded() && f.getView() != null) {
                    // The fragment's pos argument is its pager index; a built fragment at index 4
                    // or beyond, or a wrong name at its index, fails the poll, which catches
                    // reordered pages.
                    int pos = f.getArguments().getInt("pos");
                    if (pos >= pages.length || !names[pos].equals(text(f.getView(), R.id.tvDeviceName))) return false;
                    pages[pos] = f.getView();
                    n++;
                }
            }
            // Succeeds only when each slot got a view, e.g. three names need fragments at
            // positions 0, 1 and 2.
            return n == pages.length;
        });
        return pages;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View v, int id) {
        // Robolectric's shadow records the resource id a drawable was created from, so icons are
        // compared by that id.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesShowTheRobotsAndSelectTheCurrentOne() {
        final HomeActivity home = login(MOTHER);
        // The third page's offline mark can come after its name, so it is waited for on its own.
        waitFor("offline mark", () -> pages(home, ALL)[2].findViewById(R.id.view_offline).getVisibility() == View.VISIBLE);
        View[] p = pages(home, ALL);
        assertEquals(View.GONE, p[1].findViewById(R.id.view_offline).getVisibility());
        // select2 marks the current robot and select1 the others; right after login the first page
        // is current.
        assertEquals(R.drawable.device_icon_select2, image(p[0], R.id.iv_select));
        assertEquals(R.drawable.device_icon_select1, image(p[1], R.id.iv_select));
        ViewGroup dots = (ViewGroup) home.findViewById(R.id.circles);
        // One dot per page, the add tile included.
        assertEquals(4, dots.getChildCount());
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Moving the pager to index 2 switches dot 2 to icon_scroll2.
        assertEquals(R.drawable.icon_scroll2, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable()).getCreatedFromResId());

        // Tapping a page's set area makes its robot current: the udid is stored at once and the
        // pages are redrawn with the new mark.
        p[1].findViewById(R.id.rl_set).performClick();
        assertEquals(KAR2, SharedPreferencesHelper.getUdId(home));
        p = pages(home, ALL);
        assertEquals(R.drawable.device_icon_select1, image(p[0], R.id.iv_select));
        assertEquals(R.drawable.device_icon_select2, image(p[1], R.id.iv_select));
    }

    @Test
    public void failedLoadShowsReloadAndTappingLoadsWithTheCurrentFirst() {
        HomeActivity home = login(MOTHER);
        pages(home, ALL)[2].findViewById(R.id.rl_set).performClick();
        server.stop();
        // With the server stopped, the connectivity broadcast makes the tab load again and fail,
        // which the wait below sees as the reload button turning enabled.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final View reload = home.findViewById(R.id.tv_load);
        waitFor("reload picture", reload::isEnabled);
        View panel = home.findViewById(R.id.rl_load);
        assertEquals(R.drawable.im_reload, image(panel, R.id.tv_load));
        assertEquals(home.getString(R.string.add_device_loading_error), text(panel, R.id.tv_tips));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_freshen).getVisibility());

        // Restarted on the port of the app's configured server URL, so the reload reaches it.
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort());
        reload.performClick();
        // After the reload the current robot, 设备0003 chosen above, comes first; the others keep
        // their order and the add tile stays last.
        View[] p = pages(home, "设备0003", "小乐", "小悦", "添加新设备");
        assertEquals(R.drawable.device_icon_select2, image(p[0], R.id.iv_select));
    }

    @Test
    public void addFromTheDeviceTabWithTheWifiSettings() {
        HomeActivity home = login(MOTHER);
        // The add tile opens AddNewDeviceActivity; btnAddDevice on home then starts the wifi step.
        pages(home, ALL)[3].findViewById(R.id.ivDeviceAdd).performClick();
        assertEquals(AddNewDeviceActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        click(home, R.id.btnAddDevice);
        Intent toConnect = nextStarted(home);
        ConnectNetworkFirstStepActivity connect = launch(ConnectNetworkFirstStepActivity.class, toConnect);
        type(connect, R.id.edit_ssid, "家里");
        click(connect, R.id.btn_next);
        Intent toAdd = nextStarted(connect);
        // The SSID typed in the wifi step travels on as the ssid extra.
        assertEquals("家里", toAdd.getStringExtra("ssid"));
        AddNewDeviceActivity add = launch(AddNewDeviceActivity.class, toAdd);
        click(add, R.id.btn_bind);
        // Binding with an empty udid is refused with a toast and the screen stays open.
        assertEquals("设备编号不能为空", lastToast());
        type(add, R.id.edit_udid, KAR4);
        click(add, R.id.btn_bind);
        waitFor("bound", add::isFinishing);

        // Results go back innermost first: the add screen to the wifi step, which then finishes,
        // then the wifi step to home, which reloads with 小欢 before the add tile.
        returnResult(connect, toAdd, add);
        assertTrue(connect.isFinishing());
        returnResult(home, toConnect, connect);
        pages(home, "小乐", "小悦", "设备0003", "小欢", "添加新设备");
    }

    @Test
    public void withNoRobotsOnlyTheAddTileAndTheInteractTabAdds() {
        final HomeActivity home = login(FATHER);
        // FATHER has no robots, so only the add tile is built and no dots are drawn.
        View[] p = pages(home, "添加新设备");
        assertEquals(View.VISIBLE, p[0].findViewById(R.id.ivDeviceAdd).getVisibility());
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.circles)).getChildCount());

        click(home, R.id.btn_interact);
        // The interact tab's view comes later than the click, so btn_add is waited for before the
        // tap.
        waitFor("interact tab", () -> home.findViewById(R.id.btn_add) != null);
        click(home, R.id.btn_add);
        AddNewDeviceActivity add = launch(AddNewDeviceActivity.class, nextStarted(home));
        type(add, R.id.edit_udid, KAR4);
        click(add, R.id.btn_bind);
        waitFor("bound", add::isFinishing);
        click(home, R.id.btn_device);
        pages(home, "小欢", "添加新设备");
        // With no robot before it, the newly bound one becomes current.
        assertEquals(KAR4, SharedPreferencesHelper.getUdId(home));
    }

    @Test
    public void deviceInfoRenamesUnbindsAndOpensAlarms() {
        HomeActivity home = login(MOTHER);
        pages(home, ALL)[0].findViewById(R.id.ivDevice).performClick();
        Intent toInfo = nextStarted(home);
        DeviceInfoActivity info = launch(DeviceInfoActivity.class, toInfo);
        final View screen = info.getWindow().getDecorView();
        waitFor("name and state", () -> "小乐".equals(text(screen, R.id.tv_device_name))
                && "在线".equals(text(screen, R.id.tv_device_state)));
        assertEquals(KAR1, text(screen, R.id.tv_device_udid));
        click(info, R.id.tv_alarm);
        Intent alarms = nextStarted(info);
        assertEquals(AlarmClockMgActivity.class.getName(), alarms.getComponent().getClassName());
        // The alarm screen gets the udid of the robot being shown.
        assertEquals(KAR1, alarms.getStringExtra("udid"));

        type(info, R.id.edit_name, "乐乐");
        click(info, R.id.btn_rename);
        // A successful rename finishes the info screen; once its result reaches home, page 0 shows
        // the new name.
        waitFor("renamed", info::isFinishing);
        returnResult(home, toInfo, info);
        View[] p = pages(home, "乐乐", "小悦", "设备0003", "添加新设备");

        p[0].findViewById(R.id.iv_set).performClick();
        toInfo = nextStarted(home);
        info = launch(DeviceInfoActivity.class, toInfo);
        click(info, R.id.tv_unbind);
        waitFor("unbound", info::isFinishing);
        // Unbinding finishes with result code 1002; after home receives it the page is gone and
        // the next robot, KAR2, is current.
        assertEquals(1002, shadowOf(info).getResultCode());
        returnResult(home, toInfo, info);
        p = pages(home, "小悦", "设备0003", "添加新设备");
        assertEquals(R.drawable.device_icon_select2, image(p[0], R.id.iv_select));
        assertEquals(KAR2, SharedPreferencesHelper.getUdId(home));
    }
}
