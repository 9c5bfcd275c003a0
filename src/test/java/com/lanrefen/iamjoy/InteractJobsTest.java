/*
 * Exercises the interact tab's list of robot moments against the local server. Rows are read
 * through the adapter, paging state is read from the fragment's private offset and startTime
 * fields by reflection, and pull() imitates pull-to-refresh by dispatching synthetic touch events
 * to the custom_view container. Pulling down at the top loads older moments and pulling up at the
 * bottom reloads from the newest; one test replaces the server with a bare HttpServer that answers
 * every request alike.
 */
package com.lanrefen.iamjoy;

import android.app.Fragment;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrefen.iamjoy.ui.AddNewDeviceActivity;
import com.lanrefen.iamjoy.ui.HomeActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InteractJobsTest extends AppTest {

    private static String row(ListView list, int i) {
        // Each row's view is built afresh from the adapter, not taken from the visible list, so
        // rows off screen can be read too.
        View v = list.getAdapter().getView(i, null, list);
        int[] ids = {R.id.tv_time, R.id.tv_robot, R.id.tv_content};
        String out = "";
        for (int id : ids) {
            out += "|" + ((TextView) v.findViewById(id)).getText();
        }
        // Drops the leading separator added before the first field.
        return out.substring(1);
    }

    private static String time(long ms) {
        // The same pattern the rows are expected to show, in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ms);
    }

    /** The offset and startTime that the next request sends. */
    private static String paging(Fragment f) {
        return ReflectionHelpers.getField(f, "offset") + " " + ReflectionHelpers.getField(f, "startTime");
    }

    private static ListView rows(Fragment f, int n) {
        ListView list = (ListView) f.getView().findViewById(R.id.listView);
        // Waits for an exact count, not a minimum, so a list with too many rows never satisfies
        // it.
        waitFor(n + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == n);
        return list;
    }

    /** Scrolls to the row, drags the list by dy and lets go; returns how far the list followed. */
    private static float pull(Fragment f, ListView list, int row, int dy) {
        // Scrolling the row into place first lets the drag start at the list's top or bottom edge.
        list.setSelection(row);
        settle(100);
        View box = f.getView().findViewById(R.id.custom_view);
        long t = SystemClock.uptimeMillis();
        // The start is 20 for downward drags and 20 minus dy for upward ones, keeping the finger
        // at positive y; e.g. dy -200 starts at 220 and ends at 20.
        int y = dy > 0 ? 20 : 20 - dy;
        float moved = 0;
        // Six events: DOWN, four MOVEs reaching dy in quarters, then UP at the full offset.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Sampled before each event, so the value returned is the translation after the last
            // MOVE, before UP releases the list.
            moved = list.getTranslationY();
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, 50, y + dy * Math.min(i, 4) / 4, 0));
        }
        // Lets the release animation and any load it starts finish on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return moved;
    }

    @Test
    public void momentsOfAllRobotsOldestAtTopOpenAtNewest() {
        ListView list = rows(openTab(login(MOTHER), R.id.btn_interact), 20);
        assertEquals(time(1796768940000L) + "|设备0002|爸爸去哪儿了", row(list, 0));
        assertEquals(time(1797520440000L) + "|设备0001|讲一个丑小鸭的故事", row(list, 19));
        settle(100);
        assertEquals(19, list.getLastVisiblePosition());
    }

    @Test
    public void pullDownLoadsOlderUntilLastPagePullUpReloads() {
        Fragment f = openTab(login(MOTHER), R.id.btn_interact);
        ListView list = rows(f, 20);
        // After the first page, offset is the row count and startTime the oldest row's time.
        assertEquals("20 " + time(1796768940000L), paging(f));
        assertTrue(pull(f, list, 0, 200) > 0);
        rows(f, 26);
        assertEquals(time(1796530800000L) + "|设备0002|海的女儿", row(list, 0));
        assertTrue(row(list, 6).endsWith("爸爸去哪儿了"));
        assertEquals("26 " + time(1796530800000L), paging(f));
        // Once the last page is in, pulling down no longer moves the list at all.
        assertEquals(0, pull(f, list, 0, 200), 0);

        // A newer moment added on the server shows only after a pull-up reload.
        server.addMoment("KAR0000000000002", 1797600000000L, "我回来了");
        pull(f, list, 25, -200);
        rows(f, 27);
        Set<String> all = new HashSet<>();
        for (int i = 0; i < 27; i++) {
            all.add(row(list, i));
        }
        // All 27 rows differ, so the reload did not duplicate rows it already had.
        assertEquals(27, all.size());
        assertEquals(time(1797600000000L) + "|设备0002|我回来了", row(list, 26));
        assertTrue(paging(f).startsWith("27 "));
    }

    @Test
    public void pullDownWithoutAListKeepsTheRows() throws Exception {
        Fragment f = openTab(login(MOTHER), R.id.btn_interact);
        ListView list = rows(f, 20);
        server.stop();
        // A reply marking the last page but carrying no list; the tab should keep its 20 rows and
        // not switch to the empty view.
        byte[] reply = "{\"err\":0,\"lastPage\":true}".getBytes();
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(context.getString(R.string.server_url)).getPort()), 0);
        // Every path gets the same fixed reply.
        cloud.createContext("/", ex -> { ex.sendResponseHeaders(200, reply.length); ex.getResponseBody().write(reply); ex.close(); });
        cloud.start();
        try {
            assertTrue(pull(f, list, 0, 200) > 0);
        } finally {
            cloud.stop(0);
        }
        assertEquals(View.GONE, f.getView().findViewById(R.id.rl_nothing).getVisibility());
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.custom_view).getVisibility());
        assertEquals(20, list.getAdapter().getCount());
    }

    @Test
    public void emptyViewWithoutRobotsOrMomentsAndAddButton() {
        HomeActivity home = login(FATHER);
        Fragment f = openTab(home, R.id.btn_interact);
        waitFor("empty view", () -> f.getView().findViewById(R.id.rl_nothing).getVisibility() == View.VISIBLE);
        f.getView().findViewById(R.id.btn_add).performClick();
        assertEquals(AddNewDeviceActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        // Bound through the server, not the UI, so the tab has to be opened again to see the new
        // robot.
        serverCall("bindDevice", "{\"accountId\":\"2\",\"udid\":\"KAR0000000000004\"}");
        Fragment g = openTab(home, R.id.btn_interact);
        rows(g, 0);
        assertEquals(View.VISIBLE, g.getView().findViewById(R.id.rl_nothing).getVisibility());
        server.addMoment("KAR0000000000004", 1797600000000L, "你好");
        // Calling onResume directly makes the fragment fetch the moments again.
        g.onResume();
        rows(g, 1);
    }
}
