/*
 * Drives the group chat screens: the conversation list in the group tab, the group detail with its
 * member and robot tiles, renaming, inviting, leaving or dissolving, and joining by scanning a
 * group QR code. Server state is set up and checked through chat(), acting as FATHER's client. The
 * UI is read from adapters: join() turns the group list into "name:message;" rows, and tiles() or
 * names() read a detail row. tick() advances the main looper's clock, so polling and scanning run
 * without real waiting. frame() writes the camera's image, and back() takes the home screen
 * through pause to resume, after which the tests expect its rows to be current.
 */
package com.lanrefen.iamjoy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrefen.iamjoy.ui.HomeActivity;
import com.lanrefen.iamjoy.ui.ScanQRCodeActivity;
import com.lanrefen.iamjoy.ui.chat.GroupDetailActivity;
import com.lanrefen.iamjoy.ui.chat.GroupInfoActivity;
import com.lanrefen.iamjoy.ui.chat.InviteActivity;
import com.lanrefen.iamjoy.ui.chat.ManagerDeviceActivity;
import com.lanrefen.iamjoy.util.QRCodeUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;


import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give bitmaps real pixels, which encoding and decoding QR codes and comparing
 * them with sameAs need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobsTest extends AppTest {

    /**
     * The seeded group row: group name, a colon, its last message and a semicolon.
     */
    private static final String HOME_ROW = "我们一家:今晚给孩子讲个故事吧;";
    private static final String G1001 = "\"groupId\":\"1001\"";
    private HomeActivity home;

    @Test
    public void groupTabFollowsMessagesAndOpensTheDetail() throws Exception {
        groupTab(MOTHER, HOME_ROW);
        chat("send", "\"from\":\"" + FATHER + "\",\"to\":\"1001\",\"chatType\":\"GroupChat\",\"text\":\"我到家了\"");
        // 2100 ms lets the group tab's poll pick up the new message.
        tick(2100);
        waitRows("我们一家:我到家了;");
        // MOTHER owns the group, so the detail's button offers to dissolve it.
        assertEquals("解散群组", text(detail().findViewById(R.id.btn_exit)));
    }

    @Test
    public void groupTabShowsAGroupThatAnotherMemberAddedTheUserTo() {
        // FATHER leaves first, so his tab starts empty, and is then added back by MOTHER.
        chat("leave", G1001);
        groupTab(FATHER, "");
        serverCall("chat/addMembers", "{\"user\":\"" + MOTHER + "\"," + G1001 + ",\"members\":[\"" + FATHER + "\"]}");
        tick(2100);
        waitRows(HOME_ROW);
    }

    @Test
    public void scanningAGroupCodeJoinsIt() throws Exception {
        chat("leave", G1001);
        groupTab(FATHER, "");
        click(home, R.id.tv_scan);
        ScanQRCodeActivity scan = launch(ScanQRCodeActivity.class, nextStarted(home));
        // Without the camera permission the scanner shows a toast and requests CAMERA.
        assertEquals("请打开相机权限", lastToast());
        String[] camera = {Manifest.permission.CAMERA};
        assertArrayEquals(camera, shadowOf(scan).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        // Called directly because Robolectric does not deliver the permission result; request code
        // 1 is what the activity handles.
        scan.onRequestPermissionsResult(1, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        frame(code(groupCode("1001", "我们一家")));
        assertScanned(scan, "我们一家");
        click(scan, R.id.btn_join);
        waitFor("joined", () -> "申请成功".equals(lastToast()) && scan.isFinishing());
        back();
        waitRows(HOME_ROW);
    }

    @Test
    public void scanningGoesOnAfterFramesWithoutAGroup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        groupTab(MOTHER, HOME_ROW);
        click(home, R.id.tv_scan);
        ScanQRCodeActivity scan = launch(ScanQRCodeActivity.class, nextStarted(home));
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xffffffff);
        for (Bitmap frame : new Bitmap[]{blank, code("你好")}) {
            // Reset so that each frame's toast is checked on its own.
            ShadowToast.reset();
            frame(frame);
            // A blank frame, or a code that is not a group code, gives this toast and no result
            // panel, and scanning goes on.
            assertEquals("请扫描正确的群组二维码", lastToast());
            assertEquals(View.GONE, scan.findViewById(R.id.rl_scan_result).getVisibility());
        }
        frame(code(groupCode("9999", "别人家")));
        assertScanned(scan, "别人家");
        click(scan, R.id.btn_join);
        // A group the server does not know is shown, but joining is refused and the scanner stays
        // open.
        waitFor("refused", () -> "申请失败".equals(lastToast()));
        assertFalse(scan.isFinishing());
    }

    @Test
    public void memberSeesTheGroupAndLeavesIt() throws Exception {
        groupTab(FATHER, HOME_ROW);
        GroupDetailActivity d = detail();
        // Row 0 holds the members plus the invite tile; row 1 holds the robots plus the add and
        // remove tiles.
        assertEquals("妈妈,爸爸,邀请成员", names(d, 0));
        assertEquals("小乐,添加设备,移除设备", names(d, 1));
        View qr = qrDialog(d);
        assertEquals("我们一家", text(qr.findViewById(R.id.tv_group_name)));
        ImageView image = qr.findViewById(R.id.iv_qr);
        waitFor("the code", () -> image.getDrawable() != null);
        // Pixel comparison with a code made from the same group JSON.
        assertTrue(code(groupCode("1001", "我们一家")).sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
        click(d, R.id.img_right);
        GroupInfoActivity info = launch(GroupInfoActivity.class, nextStarted(d));
        waitFor("the name", () -> "我们一家".equals(text(info.findViewById(R.id.et_group_name))));
        // A member can't edit the name and gets no save button.
        assertFalse(info.findViewById(R.id.et_group_name).isEnabled());
        assertEquals(View.GONE, info.findViewById(R.id.btn_save).getVisibility());
        assertEquals("退出群组", text(d.findViewById(R.id.btn_exit)));
        server.stop();
        click(d, R.id.btn_exit);
        waitFor("failure shown", () -> "请求失败，请稍后重试".equals(lastToast()));
        assertFalse(d.isFinishing());
        // A new server takes the restart, and the second exit then succeeds.
        startServer();
        click(d, R.id.btn_exit);
        // Leaving posts a notice as the group's last message and leaves only MOTHER as a member.
        waitFor("left", () -> d.isFinishing()
                && chat("last", G1001).contains("爸爸退出了群组")
                && chat("group", G1001).contains("\"members\":[\"" + MOTHER + "\"]"));
        back();
        waitRows("");
    }

    @Test
    public void ownerDissolvesTheGroup() throws Exception {
        groupTab(MOTHER, HOME_ROW);
        GroupDetailActivity d = detail();
        click(d, R.id.btn_exit);
        waitFor("dissolved", () -> d.isFinishing() && chat("group", G1001).contains("群组不存在"));
        back();
        waitRows("");
    }

    @Test
    public void ownerRenamesTheGroup() throws Exception {
        groupTab(MOTHER, HOME_ROW);
        GroupDetailActivity d = detail();
        click(d, R.id.img_right);
        GroupInfoActivity info = launch(GroupInfoActivity.class, nextStarted(d));
        assertEquals("我们一家", text(info.findViewById(R.id.et_group_name)));
        // A name that is only a space counts as empty.
        type(info, R.id.et_group_name, " ");
        click(info, R.id.btn_save);
        assertEquals("群组名称不能为空", lastToast());
        type(info, R.id.et_group_name, "幸福一家");
        click(info, R.id.btn_save);
        waitFor("saved", () -> "保存成功".equals(lastToast()) && info.isFinishing());
        assertEquals("幸福一家", text(qrDialog(d).findViewById(R.id.tv_group_name)));
        back();
        waitRows("幸福一家:今晚给孩子讲个故事吧;");
    }

    @Test
    public void invitedAccountBecomesAMember() throws Exception {
        chat("leave", G1001);
        groupTab(MOTHER, HOME_ROW);
        GroupDetailActivity d = detail();
        assertEquals("妈妈,邀请成员", names(d, 0));
        tap(d, 0, "邀请成员");
        InviteActivity invite = launch(InviteActivity.class, nextStarted(d));
        click(invite, R.id.btn_invite);
        assertEquals("请输入账号", lastToast());
        type(invite, R.id.et_account, "13899999999");
        click(invite, R.id.btn_invite);
        waitFor("refused", () -> "邀请失败".equals(lastToast()));
        type(invite, R.id.et_account, FATHER);
        click(invite, R.id.btn_invite);
        waitFor("invited", () -> "邀请成功".equals(lastToast()) && invite.isFinishing());
        Intent again = nextStarted(invite);
        // After a successful invite, the invite screen reopens the detail with CLEAR_TOP, and the
        // new member is shown there.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        GroupDetailActivity shown = launch(GroupDetailActivity.class, again);
        waitFor("new member", () -> ((ListView) shown.findViewById(R.id.lv_member)).getAdapter() != null
                && "妈妈,爸爸,邀请成员".equals(names(shown, 0)));
    }

    @Test
    public void ownerAddsAndRemovesGroupRobots() throws Exception {
        groupTab(MOTHER, HOME_ROW);
        GroupDetailActivity d = detail();
        tap(d, 1, "添加设备");
        // The add picker lists robots not in the group; after adding, both picked robots are
        // removed, leaving only the add tile.
        pick(d, "小悦,设备0003", 1);
        waitFor("added", () -> "小乐,设备0003,添加设备,移除设备".equals(names(d, 1)));
        tap(d, 1, "移除设备");
        pick(d, "小乐,设备0003", 0, 1);
        waitFor("removed", () -> "添加设备".equals(names(d, 1)));
    }

    /** Picks the rows of the ManagerDeviceActivity that d started, confirms, and hands its result back. */
    private void pick(GroupDetailActivity d, String shown, int... rows) {
        Intent intent = nextStarted(d);
        ManagerDeviceActivity m = launch(ManagerDeviceActivity.class, intent);
        ListView lv = m.findViewById(R.id.lv_device);
        waitFor("devices " + shown, () -> shown.equals(join(lv.getAdapter(), null)));
        click(m, R.id.btn_confirm);
        assertEquals("请选择设备", lastToast());
        // With a null view, the selection goes by position alone.
        for (int row : rows) lv.performItemClick(null, row, row);
        click(m, R.id.btn_confirm);
        waitFor("a result", () -> m.isFinishing() && shadowOf(m).getResultCode() == 1001);
        returnResult(d, intent, m);
    }

    private void groupTab(String account, String rows) {
        home = login(account);
        click(home, R.id.btn_group);
        waitRows(rows);
    }

    private void waitRows(String rows) {
        // An empty string means no rows; a null adapter never matches.
        waitFor("rows " + rows, () -> rows.equals(join(((ListView) home.findViewById(R.id.lv_conversation)).getAdapter(), "name")));
    }

    /** The adapter's items (or their key's value), "a,b", or "n:m;" rows for the group list. */
    private static String join(Adapter a, String key) {
        // With key null, items are joined by their toString with commas; otherwise each item is
        // read as a Map, by key and by "message".
        if (a == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            if (key == null) sb.append(i > 0 ? "," : "").append(item);
            else sb.append(((Map<?, ?>) item).get(key)).append(':').append(((Map<?, ?>) item).get("message")).append(';');
        }
        return sb.toString();
    }

    /** The user comes back to the home screen. */
    private void back() {
        // Pausing and resuming the home screen stands for the user returning to it.
        homeController.pause().stop().restart().resume();
    }

    private GroupDetailActivity detail() {
        ((ListView) home.findViewById(R.id.lv_conversation)).performItemClick(null, 0, 0);
        Intent intent = nextStarted(home);
        assertEquals("1001", intent.getStringExtra("groupId"));
        GroupDetailActivity d = launch(GroupDetailActivity.class, intent);
        waitFor("members", () -> ((ListView) d.findViewById(R.id.lv_member)).getAdapter() != null);
        return d;
    }

    private static List<View> tiles(GroupDetailActivity d, int row) {
        ListView lv = d.findViewById(R.id.lv_member);
        // Builds row views afresh from the adapter instead of reading laid-out children, then
        // flattens each line of ll_tiles in order.
        ViewGroup lines = lv.getAdapter().getView(row, null, lv).findViewById(R.id.ll_tiles);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) lines.getChildAt(i);
            for (int j = 0; j < line.getChildCount(); j++) out.add(line.getChildAt(j));
        }
        return out;
    }

    private static String names(GroupDetailActivity d, int row) {
        List<String> out = new ArrayList<>();
        for (View t : tiles(d, row)) out.add(text(t.findViewById(R.id.tv_name)));
        return String.join(",", out);
    }

    private static void tap(GroupDetailActivity d, int row, String name) {
        // Finds the tile by its position in names(); a name that is not shown gives index -1, and
        // get() then throws.
        tiles(d, row).get(Arrays.asList(names(d, row).split(",")).indexOf(name)).performClick();
    }

    private static View qrDialog(GroupDetailActivity d) {
        ListView lv = d.findViewById(R.id.lv_member);
        // Clicks the QR button on a freshly built row 0 and returns the popup it opened.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_qr).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String groupCode(String groupId, String name) {
        // JSON that the scanner accepts as a group code: dataType groupInfo, with the name in
        // content and the groupId.
        return "{\"version\":\"1.0.0\",\"dataType\":\"groupInfo\",\"data\":{\"content\":\"" + name + "\",\"groupId\":\"" + groupId + "\"}}";
    }

    private static Bitmap code(String text) {
        return QRCodeUtil.createQRImage(text, 200, 200, null);
    }

    private static void assertScanned(ScanQRCodeActivity scan, String name) {
        assertEquals(View.VISIBLE, scan.findViewById(R.id.rl_scan_result).getVisibility());
        ListView lv = scan.findViewById(R.id.lv_scan);
        assertEquals(name, text(lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_group_name)));
    }

    /** The camera sees the bitmap: the scanner reads it at its next look. */
    private void frame(Bitmap frame) throws Exception {
        // The scanner reads camera.png from the files directory on its next look; 600 ms gives it
        // that look.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "camera.png"))) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tick(600);
    }

    private static void tick(long millis) {
        // Runs the main-looper tasks that fall due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A chat server call as FATHER's client. */
    private String chat(String path, String fields) {
        return serverCall("chat/" + path, "{\"user\":\"" + FATHER + "\"," + fields + "}");
    }
}
