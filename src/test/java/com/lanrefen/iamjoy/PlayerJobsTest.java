/*
 * Tests MusicActivity in two roles: as a remote control for a bound robot, where taps go to the
 * server and the server's pushes update the screen, and as a phone player run on Robolectric's
 * ShadowMediaPlayer. Most tests reach it through openPlayer, which logs in, opens the story tab
 * and taps the status icon once a device status is cached; the controller and activity it builds
 * are kept in player and m, which every helper reads. Server state is read or changed with
 * serverCall, so checks poll with waitFor until a reply or push has arrived.
 */
package com.lanrefen.iamjoy;

import android.graphics.Color;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrefen.iamjoy.ui.HomeActivity;
import com.lanrefen.iamjoy.ui.MusicActivity;
import com.lanrefen.iamjoy.ui.SearchActivity;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player, reached from the story tab's status icon (robot) or from a search (phone). */
public class PlayerJobsTest extends AppTest {

    private static final String XIAOLE = "KAR0000000000001";
    /**
     * Heart shown for an item that is a favourite.
     */
    private static final int FAV = R.drawable.icon_music_fav_select;
    /**
     * Kept so resume() can pause and resume this same activity.
     */
    private ActivityController<MusicActivity> player;
    private MusicActivity m;

    /** Logs in (current robot 小乐, 格林童话 at 白雪公主), story tab, status icon; waits for the robot's answer. */
    private void openPlayer() {
        startPlayer(MOTHER);
        waitFor("current item", () -> title().equals("白雪公主"));
        // The short settle lets the rest of the robot's answer land before tests start tapping.
        settle(300);
    }

    /** Logs in, story tab, status icon: the player of the account's first robot. */
    private void startPlayer(String account) {
        registerPlayer();
        HomeActivity home = login(account);
        openTab(home, R.id.btn_story);
        // The status icon is tapped only after a device status has been cached.
        waitFor("status cached", () -> !SharedPreferencesUtils.getDeviceStatus(context).isEmpty());
        click(home, R.id.iv_status);
        // Robolectric's setup() runs create, start, postCreate, resume and makes the activity
        // visible.
        player = Robolectric.buildActivity(MusicActivity.class, nextStarted(home)).setup();
        m = player.get();
    }

    private String title() {
        return ((TextView) m.findViewById(R.id.text_title)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) m.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps and returns the toast shown at once (null when none). */
    private String tap(int id) {
        // Clearing toasts first makes lastToast return null when the tap shows none.
        ShadowToast.reset();
        click(m, id);
        return lastToast();
    }

    private void resume() {
        // Pausing then resuming runs onResume again, which fetches the robot's status anew.
        player.pause().resume();
    }

    /** Opens a popup of the player and returns its list once it shows n rows. */
    private ListView popupList(int button, int list, final int n) {
        click(m, button);
        // The popup is the latest one Robolectric tracked for the application.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final ListView lv = (ListView) pop.getContentView().findViewById(list);
        // Counts laid-out child rows, not adapter items, since callers click and read the rows
        // themselves.
        waitFor(n + " rows", () -> lv.getChildCount() == n);
        return lv;
    }

    /** Opens the device popup until it lists n entries: it lists the robots that had come when it opened. */
    private ListView devices(final int n) {
        final PopupWindow[] pop = new PopupWindow[1];
        waitFor(n + " devices", () -> {
            // The previous popup is dismissed before reopening, so only one is open and the newest
            // is read.
            if (pop[0] != null) {
                pop[0].dismiss();
            }
            click(m, R.id.iv_play_type);
            pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The adapter count is checked first; rows may not be laid out yet.
            return ((ListView) pop[0].getContentView().findViewById(R.id.lv_device)).getAdapter().getCount() == n;
        });
        final ListView lv = (ListView) pop[0].getContentView().findViewById(R.id.lv_device);
        // Then the rows themselves are waited for, since callers click and colour-check child
        // views.
        waitFor(n + " rows", () -> lv.getChildCount() == n);
        return lv;
    }

    private static int color(ListView lv, int row) {
        return ((TextView) lv.getChildAt(row).findViewById(R.id.tv_name)).getCurrentTextColor();
    }

    private String robot() {
        // Reads 小乐's status from the server to see what the robot received.
        return serverCall("getDeviceStatus", "{\"udids\":\"" + XIAOLE + "\"}");
    }

    private String favourites() {
        return serverCall("getFavoriteList", "{\"accountId\":\"1\"}");
    }

    private void robotDoes(String method, String args) {
        serverCall(method, "{\"accountId\":\"1\",\"udid\":\"" + XIAOLE + "\"," + args + "}");
    }

    private static void phoneAudio() {
        // Every media source reports 600000 ms of length and no preparation delay, so phone
        // playback can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @Test
    public void controlsReachTheRobot() {
        openPlayer();
        assertEquals(R.drawable.icon_music_stop_selector, icon(R.id.icon_music_stop));
        click(m, R.id.icon_music_next);
        // After next, the robot's answer brings a toast, the next title and, for this item, a
        // filled heart.
        waitFor("next", () -> "已切换到下一首".equals(lastToast()) && title().equals("小红帽") && icon(R.id.iv_fav) == FAV);
        // Waits past the quick-tap guard before the next control.
        settle(1500);
        click(m, R.id.icon_music_vol_big);
        // The volume tap reaches the robot: the server's status shows 60.
        waitFor("louder", () -> "音量已增大".equals(lastToast()) && robot().contains("\"volume\":60"));
        click(m, R.id.icon_music_stop);
        // The first tap flips the icon at once; only after the second does the server report
        // playing 2, with the icon back to stop_selector.
        assertEquals(R.drawable.icon_music_start_selector, icon(R.id.icon_music_stop));
        click(m, R.id.icon_music_stop);
        waitFor("paused", () -> robot().contains("\"playing\":2"));
        assertEquals(R.drawable.icon_music_stop_selector, icon(R.id.icon_music_stop));
    }

    @Test
    public void favouriteHeart() {
        openPlayer();
        click(m, R.id.iv_fav);
        // Adding the current item fills the heart once the server lists fid 201.
        waitFor("added", () -> icon(R.id.iv_fav) == FAV && favourites().contains("\"fid\":201"));
        click(m, R.id.iv_fav);
        waitFor("removed", () -> icon(R.id.iv_fav) == R.drawable.icon_music_fav && !favourites().contains("201"));
        // The server already holds 201 when the heart is tapped again, and the duplicate add still
        // has to end with the filled heart.
        serverCall("addFavorite", "{\"accountId\":\"1\",\"info\":{\"fID\":201}}");
        click(m, R.id.iv_fav);
        waitFor("6000 counts as added", () -> icon(R.id.iv_fav) == FAV);
    }

    @Test
    public void playlistPlaysTheTappedItem() {
        openPlayer();
        ListView lv = popupList(R.id.img_right, R.id.lv_music, 4);
        // The header TextView sits two levels above the list in the popup layout.
        TextView head = (TextView) ((android.view.View) lv.getParent().getParent()).findViewById(R.id.tv_title);
        // The header counts the items, here 4.
        assertTrue(head.getText().toString().contains("（4首）"));
        // Row 0, the playing item, is drawn in the highlight colour.
        assertEquals(Color.parseColor("#00b7ee"), color(lv, 0));
        lv.getChildAt(2).performClick();
        // Tapping a row closes the popup at once.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        waitFor("played", () -> title().equals("灰姑娘"));
    }

    @Test
    public void whereToPlay() {
        openPlayer();
        ListView lv = devices(4);
        // Row 0 is the phone and the account's robots follow; only the current robot's row shows
        // the check.
        String[] names = {"手机播放", "小乐", "小悦", "设备0003"};
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) lv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
            assertEquals(i == 1, lv.getChildAt(i).findViewById(R.id.iv_check).getVisibility() == android.view.View.VISIBLE);
        }
        // Choosing a robot row stores it as current at once, before its answer arrives.
        lv.getChildAt(2).performClick();
        assertEquals("KAR0000000000002", SharedPreferencesHelper.getUdId(context));
        waitFor("小悦 answers", () -> title().equals("海的女儿"));
        settle(300);
        // Phone playback needs media info before row 0 is chosen.
        phoneAudio();
        devices(4).getChildAt(0).performClick();
        waitFor("phone plays", () -> icon(R.id.icon_music_stop) == R.drawable.icon_music_start_selector);
        assertEquals("海的女儿", title());
        int[] states = {R.drawable.icon_music_stop_selector, R.drawable.icon_music_start_selector, R.drawable.icon_music_stop_selector};
        for (int state : states) { // each tap pauses or plays
            click(m, R.id.icon_music_stop);
            settle(100);
            assertEquals(state, icon(R.id.icon_music_stop));
        }
        click(m, R.id.icon_music_next);
        // On the phone, next moves through the same list locally.
        waitFor("phone next", () -> title().equals("皇帝的新装"));
        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        click(m, R.id.icon_music_vol_big);
        // On the phone, volume up raises the system music stream by one step.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pushUpdates() {
        openPlayer();
        serverCall("operateMusic", "{\"accountId\":\"1\",\"udid\":\"KAR0000000000002\",\"type\":1}");
        settle(2500); // the other bound robot's change is not pushed to this player
        assertEquals("白雪公主", title());
        final ListView lv = popupList(R.id.img_right, R.id.lv_music, 4);
        robotDoes("operateMusic", "\"type\":1");
        // The push from 小乐 updates the title, the heart and the playlist's highlighted row
        // together.
        waitFor("1003", () -> title().equals("小红帽") && icon(R.id.iv_fav) == FAV && color(lv, 1) == Color.parseColor("#00b7ee"));
        // The new selection is also stored in the karrobot_shared preferences under
        // select_program.
        assertTrue(context.getSharedPreferences("karrobot_shared", 0).getString("select_program", "").contains("\"fID\":202"));
        robotDoes("play", "\"fid\":101");
        // Playing another item replaces the open playlist with that item's 25-entry list.
        waitFor("1008", () -> lv.getAdapter().getCount() == 25 && title().equals("丑小鸭"));
        robotDoes("operateMusic", "\"type\":6");
        SharedPreferencesUtils.setDeviceStatus(m, ""); // the status that the resume fetches, not an older one
        resume();
        // After resume the fetched status reports playing 2, and the icon follows it.
        waitFor("stopped", () -> icon(R.id.icon_music_stop) == R.drawable.icon_music_stop_selector
                && SharedPreferencesUtils.getDeviceStatus(m).contains(XIAOLE + "\",\"online\":1,\"playing\":2"));
        robotDoes("operateMusic", "\"type\":5");
        resume();
        waitFor("playing", () -> icon(R.id.icon_music_stop) == R.drawable.icon_music_start_selector);
    }

    @Test
    public void searchedItemPlaysOnThePhone() {
        // No openPlayer: here the player is reached from search with no robot chosen.
        registerPlayer();
        phoneAudio();
        HomeActivity home = login(MOTHER);
        openTab(home, R.id.btn_story);
        click(home, R.id.iv_search);
        SearchActivity search = launch(SearchActivity.class, nextStarted(home));
        type(search, R.id.et_keyword, "丑小鸭");
        click(search, R.id.btn_search);
        final ListView lv = (ListView) search.findViewById(R.id.lv_result);
        waitFor("found", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        // performItemClick with a null view still calls the list's item listener for row 0.
        lv.performItemClick(null, 0, 0);
        m = launch(MusicActivity.class, nextStarted(search));
        waitFor("playing", () -> title().equals("丑小鸭") && icon(R.id.icon_music_stop) == R.drawable.icon_music_start_selector);
        // With no robot chosen the player's select_udid is empty.
        assertEquals("", m.select_udid);
    }

    @Test
    public void nextAndPreviousStayInTheList() {
        openPlayer();
        // Previous on the first item is acknowledged yet stays on it, as the favourite added next
        // is 201.
        click(m, R.id.icon_music_prev);
        waitFor("first", () -> "已切换到上一首".equals(lastToast()));
        click(m, R.id.iv_fav);
        waitFor("first added", () -> favourites().contains("\"fid\":201"));
        // Moves the robot to the last item, index 3 with fid 204.
        robotDoes("jumpToPlay", "\"info\":{\"fID\":204},\"index\":3");
        waitFor("last", () -> title().equals("青蛙王子"));
        settle(1500);
        click(m, R.id.icon_music_next);
        // Next on the last item is acknowledged yet stays on it, as the favourite added next is
        // 204.
        waitFor("still last", () -> "已切换到下一首".equals(lastToast()));
        click(m, R.id.iv_fav);
        waitFor("last added", () -> favourites().contains("\"fid\":204"));
    }

    @Test
    public void quickTapsAreRefusedButPlayAndPause() {
        openPlayer();
        // The first tap after opening is accepted without a toast.
        assertEquals(null, tap(R.id.icon_music_next));
        settle(1000);
        // A second after a next, the volume tap is still refused.
        assertEquals("您点击的太快了", tap(R.id.icon_music_vol_big));
        // Play and pause are not held back by the guard, even right after a refused tap.
        assertEquals(null, tap(R.id.icon_music_stop));
        assertEquals(null, tap(R.id.icon_music_stop));
        // Volume stays 50 because the refused tap never reached the robot.
        waitFor("paused", () -> robot().contains("\"playing\":2") && robot().contains("\"volume\":50"));
        settle(600);
        // 600 ms later the guard still refuses next.
        assertEquals("您点击的太快了", tap(R.id.icon_music_next));
    }

    @Test
    public void offlineRobot() {
        openPlayer();
        // Row 3 is 设备0003, the robot the device tab marks offline.
        devices(4).getChildAt(3).performClick();
        click(m, R.id.icon_music_next);
        // A control sent to the offline robot fails with the request error toast.
        waitFor("refused", () -> context.getString(R.string.request_error).equals(lastToast()));
        resume();
        // On resume the status check reports the robot offline, and the icon stays at
        // stop_selector.
        waitFor("offline", () -> context.getString(R.string.device_off_line).equals(lastToast()));
        assertEquals(R.drawable.icon_music_stop_selector, icon(R.id.icon_music_stop));
    }

    @Test
    public void robotWithNothingPlaying() {
        String xiaohuan = "KAR0000000000004";
        // Bound through the server so FATHER has exactly one robot, 小欢.
        serverCall("bindDevice", "{\"accountId\":\"2\",\"udid\":\"" + xiaohuan + "\"}");
        startPlayer(FATHER);
        // Nothing plays on the new robot, so the list has zero rows; the adapter check below shows
        // the empty list was still set.
        final ListView lv = popupList(R.id.img_right, R.id.lv_music, 0);
        waitFor("empty list shown", () -> lv.getAdapter() != null);
        devices(2).getChildAt(0).performClick(); // the phone: nothing to play
        // Back to the robot's row.
        devices(2).getChildAt(1).performClick();
        serverCall("play", "{\"udid\":\"" + xiaohuan + "\",\"fid\":101}");
        click(m, R.id.icon_music_next); // before the list that the robot now plays has come
        waitFor("next", () -> "已切换到下一首".equals(lastToast()));
        // The popup opened earlier fills once the robot's list arrives.
        waitFor("open list filled", () -> lv.getAdapter().getCount() == 25);
    }

    @Test
    public void pushIdParsing() {
        openPlayer();
        // Only this push is well formed; the next three, not JSON, without id and with a
        // non-numeric id, must be ignored.
        server.pushRaw("1", "{\"id\":1003,\"name\":\"好\",\"index\":1,\"fa\":true,\"fileID\":202}");
        server.pushRaw("1", "not json");
        server.pushRaw("1", "{\"name\":\"坏\"}");
        server.pushRaw("1", "{\"id\":\"x\",\"name\":\"坏\"}");
        waitFor("1003", () -> title().equals("好") && icon(R.id.iv_fav) == FAV);
        // Gives the malformed pushes time to be handled; the title must stay as the first push set
        // it.
        settle(2500);
        assertEquals("好", title());
    }
}
