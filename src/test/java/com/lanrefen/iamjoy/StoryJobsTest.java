/*
 * Drives the story tab and the album, category, search, history, favourites and help screens under
 * Robolectric against the local server, checking what each screen shows and which activity each
 * tap starts. storyTab logs in, or restarts the home screen, and waits until the seeded banners,
 * categories and albums are shown; album opens an album from the recommendation grid. drag and
 * pullUp send synthetic touch sequences, and indicatorX reads where the tab indicator's animation
 * ends. fakeCloud replaces the server with an HttpServer on the same port that gives one fixed
 * reply, and stopFake shuts it after each test. History is checked in the list and read back
 * through KARDBHelper.queryAllHistoryStory("1").
 */
package com.lanrefen.iamjoy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.view.animation.*;
import android.webkit.WebView;
import android.widget.*;

import com.lanrefen.iamjoy.dao.*;
import com.lanrefen.iamjoy.model.AudioContent;
import com.lanrefen.iamjoy.ui.*;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import org.junit.*;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StoryJobsTest extends AppTest {

    /**
     * The text colour compared through getCurrentTextColor for the selected tab, and for the row
     * of the item being played.
     */
    private static final int RED = Color.parseColor("#ff505f");
    private HttpServer fake;
    /**
     * volatile because the HttpServer's handler thread reads it while the test thread sets it.
     */
    private volatile byte[] fakeReply;

    @After
    public void stopFake() {
        // A delay of 0 frees the port at once for the next test.
        if (fake != null) fake.stop(0);
    }

    /** In the stand-in server's place, one that gives every request this reply. */
    private void fakeCloud(String reply) throws Exception {
        fakeReply = reply.getBytes("UTF-8");
        // Only the first call creates the server; later calls just change the reply it serves.
        if (fake != null) return;
        // The old server must release the port named in server_url before the new one can bind to
        // it.
        server.stop();
        // Binding to the port parsed from server_url makes every app request reach this server; a
        // backlog of 0 means the system default.
        fake = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(context.getString(R.string.server_url)).getPort()), 0);
        fake.createContext("/", ex -> {
            // The length is the byte count, not the character count, so multi-byte UTF-8 replies
            // are sent whole.
            ex.sendResponseHeaders(200, fakeReply.length);
            ex.getResponseBody().write(fakeReply);
            ex.close();
        });
        fake.start();
    }

    private static HomeActivity storyTab(HomeActivity h) {
        click(h, R.id.btn_story);
        waitFor("story tab", () -> h.findViewById(R.id.gv_recommend) != null);
        return h;
    }

    /** The story tab after logging in, or of the home screen started again (null) while logged in. */
    private HomeActivity storyTab(String account) {
        // With null, no login happens: a new HomeActivity relies on the session already saved and
        // does not wait for the seeded rows, because the reply may be empty.
        HomeActivity h = storyTab(account == null ? Robolectric.buildActivity(HomeActivity.class).setup().get() : login(account));
        // The seed gives 5 recommended albums, 3 category rows and 3 banner dots.
        if (account != null) waitFor("banners, categories and albums", () -> count(h, R.id.gv_recommend) == 5
                && children(h, R.id.ll_module) == 3 && children(h, R.id.lv_selectPoint) == 3);
        return h;
    }

    private static int count(Activity a, int id) {
        return ((AdapterView<?>) a.findViewById(id)).getCount();
    }

    private static int children(Activity a, int id) {
        return ((ViewGroup) a.findViewById(id)).getChildCount();
    }

    private static View page(HomeActivity h, Class<?> type) {
        // Returns the view of the first fragment of that type, or null while the pager has not yet
        // created it, which is why callers wait for it.
        for (Fragment f : h.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        return null;
    }

    private static void tap(View list, int position) {
        ((AdapterView<?>) list).performItemClick(null, position, position);
    }

    private static int color(View root, int id) {
        return ((TextView) root.findViewById(id)).getCurrentTextColor();
    }

    private static Intent started(Activity a, Class<?> type) {
        Intent i = nextStarted(a);
        // Fails the test when the started activity is of another class.
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private static void drag(View v, float x0, float y0, float x1, float y1, boolean up) {
        // One DOWN, four MOVE steps 20 ms apart, then an optional UP. For (50,300)→(50,100) the
        // moves go through y 250, 200, 150 and 100.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        // Leaving out the UP lets the caller read the state while the finger is still down.
        if (up) v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** Pulls the album list up at its end; returns how far the list followed the finger. */
    private static float pullUp(StoryContentListActivity c) {
        ListView lv = c.findViewById(R.id.listView);
        lv.setSelection(lv.getCount() - 1);
        // Waiting until the list cannot scroll down lets the refresh container treat the drag as a
        // pull at the end of the list.
        waitFor("list end", () -> !lv.canScrollVertically(1));
        View r = c.findViewById(R.id.custom_view);
        // An upward drag of 200 px; while a pull is accepted, the list is offset by half of it, so
        // its translationY reads -100.
        drag(r, 50, 300, 50, 100, false);
        // Read before the UP, because releasing springs the list back to 0.
        float moved = lv.getTranslationY();
        r.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 100, 0));
        return moved;
    }

    /** Where the tab indicator's slide ends. */
    private static float indicatorX(HomeActivity h) {
        Animation a = h.findViewById(R.id.rl_select).getAnimation();
        Transformation t = new Transformation();
        float[] m = new float[9];
        // Zero sizes, a start time of 0 and a query at 1000 ms give the final matrix, provided the
        // slide lasts no longer than 1000 ms.
        a.initialize(0, 0, 0, 0);
        a.setStartTime(0);
        a.getTransformation(1000, t);
        t.getMatrix().getValues(m);
        // The x translation of the end matrix, in pixels.
        return m[Matrix.MTRANS_X];
    }

    private static StoryContentListActivity album(HomeActivity h, int position) {
        tap(h.findViewById(R.id.gv_recommend), position);
        StoryContentListActivity c = launch(StoryContentListActivity.class, nextStarted(h));
        waitFor("audio", () -> count(c, R.id.listView) > 0);
        return c;
    }

    @Test
    public void storyTabSwitchesAndShowsPlayStatus() {
        HomeActivity h = storyTab(MOTHER);
        View d = h.getWindow().getDecorView();
        ViewPager vp = h.findViewById(R.id.vp_story);
        // Each tab is one line width apart, so tab index 2 ends its slide at 2 × line.
        int line = h.findViewById(R.id.view_line).getWidth();
        assertTrue(line > 0);
        click(h, R.id.tv_history);
        assertEquals(2, vp.getCurrentItem());
        assertEquals(RED, color(d, R.id.tv_history));
        assertEquals(2f * line, indicatorX(h), 1f);
        // Lets the tab change finish before the swipe.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A swipe to the right moves the pager back from page 2 to page 1.
        drag(vp, 10, vp.getHeight() - 40, vp.getWidth() - 10, vp.getHeight() - 40, true);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(RED, color(d, R.id.tv_collection));
        assertEquals(1f * line, indicatorX(h), 1f);

        ImageView status = h.findViewById(R.id.iv_status);
        // With no robot chosen, the status icon is not the playing animation.
        assertFalse(status.getDrawable() instanceof AnimationDrawable);
        click(h, R.id.btn_device);
        settle(200);
        SharedPreferencesHelper.setUdId(h, "KAR0000000000002"); // the robot chosen on the device tab
        click(h, R.id.btn_story);
        // Switching back to the story tab makes it check the status of the robot now chosen.
        waitFor("playing icon", () -> status.getDrawable() instanceof AnimationDrawable);
        assertTrue(((AnimationDrawable) status.getDrawable()).isRunning());
        click(h, R.id.iv_status);
        // The default of true makes the assertion pass only when isCP is sent as false.
        assertFalse(started(h, MusicActivity.class).getBooleanExtra("isCP", true));
    }

    @Test
    public void recommendationsShowAndAreCached() {
        HomeActivity h = storyTab(MOTHER);
        ViewPager banner = h.findViewById(R.id.home_viewpager);
        ViewGroup dots = h.findViewById(R.id.lv_selectPoint);
        assertEquals(3, banner.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(3, children(h, R.id.ll_module));
        // 3.1 s of main-looper time is enough for the banner to advance once, from page 0 to page
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, banner.getCurrentItem());
        // The second dot is drawn with scroll_point, matching the banner page shown.
        assertEquals(R.drawable.scroll_point, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());

        HomeActivity next = login(MOTHER);
        synchronized (server) { // the stand-in server answers nothing while this is held
            storyTab(next);
            // Because the server answers nothing here, the 5 albums and 3 categories must come
            // from the cache of the first login.
            waitFor("cached rows", () -> count(next, R.id.gv_recommend) == 5 && children(next, R.id.ll_module) == 3);
        }
    }

    @Test
    public void tagCacheKeptOnFailedOrEmptyReply() throws Exception {
        storyTab(MOTHER);
        fakeCloud("{\"err\":0,\"list\":[]}");
        HomeActivity empty = storyTab((String) null);
        // The empty list clears the grid.
        waitFor("emptied", () -> count(empty, R.id.gv_recommend) == 0);
        fakeCloud("{\"err\":1}");
        HomeActivity failed = storyTab((String) null);
        // With err 1 the request fails and the request_error toast shows.
        waitFor("message", () -> failed.getString(R.string.request_error).equals(lastToast()));
        // The failed reply falls back to the cache, which still has 5 albums and 3 categories, so
        // the empty reply before it did not overwrite the cache.
        assertEquals(5, count(failed, R.id.gv_recommend));
        assertEquals(3, children(failed, R.id.ll_module));
    }

    @Test
    public void categoriesBannersAndAlbumsOpenTheirLists() {
        HomeActivity h = storyTab(MOTHER);
        ((ViewGroup) h.findViewById(R.id.ll_module)).getChildAt(0).findViewById(R.id.rl_info).performClick();
        StorySortListActivity s = launch(StorySortListActivity.class, nextStarted(h));
        // The seeded category holds 2 albums.
        waitFor("category albums", () -> count(s, R.id.gv_album) == 2);
        tap(s.findViewById(R.id.gv_album), 1);
        assertEquals("格林童话", started(s, StoryContentListActivity.class).getStringExtra("album"));
        tap(h.findViewById(R.id.gv_recommend), 2);
        assertEquals("三字经", started(h, StoryContentListActivity.class).getStringExtra("album"));
        ((ViewGroup) h.findViewById(R.id.home_viewpager)).getChildAt(0).performClick();
        assertEquals("安徒生童话", started(h, StoryContentListActivity.class).getStringExtra("album"));
    }

    @Test
    public void audioListPagesUntilTheLast() {
        StoryContentListActivity c = album(storyTab(MOTHER), 0);
        assertEquals("安徒生童话", ((TextView) c.findViewById(R.id.tvName)).getText().toString());
        // 25 items in total, of which the first page loads 20.
        assertEquals("25首", ((TextView) c.findViewById(R.id.tv_num)).getText().toString());
        assertEquals(20, count(c, R.id.listView));
        // A list that follows the pull means a further page can still be loaded.
        assertNotEquals(0f, pullUp(c), 0f);
        waitFor("second page", () -> count(c, R.id.listView) == 25);
        // Once all 25 items are in, pull-load is off, so the pull is not accepted and the list
        // stays at 0.
        assertEquals(0f, pullUp(c), 0f);
    }

    @Test
    public void playingAnAlbumItemOnTheRobot() {
        HomeActivity h = storyTab(MOTHER);
        StoryContentListActivity c = album(h, 0);
        tap(c.findViewById(R.id.listView), 1);
        started(c, MusicActivity.class);
        // Playing row 1 records a history entry whose fid is 102.
        assertEquals(102, KARDBHelper.newInstance(c).queryAllHistoryStory("1").get(0).getFid());
        ListView again = album(h, 0).findViewById(R.id.listView);
        // getView with no convert view builds a fresh row, which shows the played item in red.
        assertEquals(RED, color(again.getAdapter().getView(1, null, again), R.id.tv_name));
    }

    @Test
    public void historyNewestFirstAndMovesToTop() {
        HomeActivity h = storyTab(MOTHER);
        StoryContentListActivity c = album(h, 0);
        tap(c.findViewById(R.id.listView), 0);
        started(c, MusicActivity.class);
        // Gives the second play a later time than the first, which the newest-first history order
        // then shows.
        settle(1000);
        tap(c.findViewById(R.id.listView), 2);
        started(c, MusicActivity.class);
        click(h, R.id.tv_history);
        waitFor("history", () -> page(h, HistoryFragment.class) != null);
        ListView lv = page(h, HistoryFragment.class).findViewById(R.id.lv_history);
        // Row 2 of the album, played last, heads the history.
        assertEquals("海的女儿", ((HistoryStory) lv.getAdapter().getItem(0)).getN());
        tap(lv, 1);
        started(h, MusicActivity.class);
        // Replaying row 1 moves it to the top, both in the list and in the database.
        assertEquals("丑小鸭", ((HistoryStory) lv.getAdapter().getItem(0)).getN());
        assertEquals("丑小鸭", KARDBHelper.newInstance(h).queryAllHistoryStory("1").get(0).getN());

        settle(1000);
        server.stop(); // the next play request fails
        // Row 1 is now 海的女儿, and playing it fails because the server is down.
        tap(lv, 1);
        waitFor("message", () -> h.getString(R.string.request_error).equals(lastToast()));
        // Even after the failed play, the tapped entry moves to the top and is the only row shown
        // in red.
        assertEquals("海的女儿", ((HistoryStory) lv.getAdapter().getItem(0)).getN());
        assertEquals(RED, color(lv.getAdapter().getView(0, null, lv), R.id.tv_name));
        assertNotEquals(RED, color(lv.getAdapter().getView(1, null, lv), R.id.tv_name));
    }

    @Test
    public void favouritesPlayLikeHistory() {
        HomeActivity h = storyTab(MOTHER);
        click(h, R.id.tv_collection);
        ListView lv = page(h, CollectionFragment.class).findViewById(R.id.lv_collection);
        // The seed gives this account 2 favourites.
        waitFor("favourites", () -> lv.getCount() == 2);
        tap(lv, 0);
        started(h, MusicActivity.class);
        // Playing a favourite writes it to the history like any other play, here with fid 101.
        assertEquals(101, KARDBHelper.newInstance(h).queryAllHistoryStory("1").get(0).getFid());
    }

    @Test
    public void refusedWithoutAnOnlineRobotAndEmptyStates() {
        // This account has no bound robot, so tapping the status icon and playing an item are both
        // refused with the same toast.
        HomeActivity h = storyTab(FATHER);
        click(h, R.id.iv_status);
        assertEquals("请先绑定设备", lastToast());
        View favourites = page(h, CollectionFragment.class);
        waitFor("no favourites", () -> favourites.findViewById(R.id.rl_nothing).getVisibility() == View.VISIBLE);
        click(h, R.id.tv_history);
        waitFor("history", () -> page(h, HistoryFragment.class) != null);
        assertEquals(View.VISIBLE, page(h, HistoryFragment.class).findViewById(R.id.rl_nothing).getVisibility());
        tap(album(h, 0).findViewById(R.id.listView), 0);
        assertEquals("请先绑定设备", lastToast());

        HomeActivity m = storyTab(MOTHER);
        String off = "KAR0000000000003", offline = m.getString(R.string.device_off_line);
        // Waits until the saved device status lists the offline robot before choosing it.
        waitFor("status", () -> SharedPreferencesUtils.getDeviceStatus(m).contains(off));
        SharedPreferencesHelper.setUdId(m, off);
        click(m, R.id.iv_status);
        assertEquals(offline, lastToast());
        StoryContentListActivity o = album(m, 0);
        tap(o.findViewById(R.id.listView), 0);
        assertEquals(offline, lastToast());
        settle(300);
        // The offline robot blocks the player, so no activity is started and no history is
        // written.
        assertNull(shadowOf(o).getNextStartedActivity());
        assertTrue(KARDBHelper.newInstance(m).queryAllHistoryStory("1").isEmpty());
    }

    @Test
    public void searchPlaysOnThePhone() {
        HomeActivity h = storyTab(MOTHER);
        click(h, R.id.iv_search);
        SearchActivity s = launch(SearchActivity.class, nextStarted(h));
        click(s, R.id.btn_search);
        // An empty keyword is refused with a toast.
        assertEquals(s.getString(R.string.sb_search_empty), lastToast());
        type(s, R.id.et_keyword, "丑小鸭");
        click(s, R.id.btn_search);
        waitFor("results", () -> count(s, R.id.lv_result) == 1);
        tap(s.findViewById(R.id.lv_result), 0);
        // A search result starts MusicActivity with the item as an AudioContent extra, fid 101.
        assertEquals(101, ((AudioContent) started(s, MusicActivity.class).getSerializableExtra("AudioContent")).getFid());
    }

    @Test
    public void helpShowsTheServersPage() {
        HomeActivity h = storyTab(MOTHER);
        click(h, R.id.rl_help);
        WebView web = launch(WebActivity.class, nextStarted(h)).findViewById(R.id.web_view);
        // The help URL is server_url with "help" appended directly, so server_url has to end with
        // a slash.
        assertEquals(h.getString(R.string.server_url) + "help", shadowOf(web).getLastLoadedUrl());
    }
}
