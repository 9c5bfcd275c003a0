/*
 * Robolectric tests of account flows: the user tab, resetting and changing a password by SMS code,
 * the help screen, logout, and the reset form's input checks. They build on AppTest helpers such
 * as login, openTab, nextStarted, launch, type, click, waitFor and lastToast. They also use its
 * fake server, whose smsCode returns the code sent to an account. Tests that start from the user
 * tab keep the home screen in home, so the logout helper can deliver intents to it.
 */
package com.lanrefen.iamjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.hyphenate.chat.EMClient;
import com.lanrefen.iamjoy.ui.HelpActivity;
import com.lanrefen.iamjoy.ui.HomeActivity;
import com.lanrefen.iamjoy.ui.LoginActivity;
import com.lanrefen.iamjoy.ui.ResetPasswordActivity;
import com.lanrefen.iamjoy.util.UserInfoUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {

    private static final String NEW_PASSWORD = "654321";

    /**
     * Set by userRow and by the second login. logout delivers its intent to this screen.
     */
    private HomeActivity home;

    /**
     * Logs in as MOTHER, taps a row on the user tab and returns the intent that tap starts,
     * without launching it.
     */
    private Intent userRow(int id) {
        home = login(MOTHER);
        openTab(home, R.id.btn_user).getView().findViewById(id).performClick();
        return nextStarted(home);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    private static LoginActivity loginScreen(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, password);
        return login;
    }

    private static ResetPasswordActivity forgot(String account) {
        LoginActivity login = loginScreen(account, "");
        click(login, R.id.tv_forget_password);
        // The reset screen is launched with the exact intent the login screen started, so that
        // intent's extras decide the account and mode.
        return launch(ResetPasswordActivity.class, nextStarted(login));
    }

    /** Gets a code for the account shown and resets with it (or with wrongCode); returns the result shown. */
    private String reset(ResetPasswordActivity r, String wrongCode) {
        TextView get = (TextView) r.findViewById(R.id.btn_get_code);
        get.performClick();
        // Waits both for the server to hold a code and for the toast, because the request
        // completes asynchronously.
        waitFor("code sent", () -> server.smsCode(MOTHER) != null && "验证码已发送".equals(lastToast()));
        // The countdown has started: the button reads 60s and is disabled.
        assertEquals("60s false", get.getText() + " " + get.isEnabled());
        type(r, R.id.edit_password, NEW_PASSWORD);
        type(r, R.id.edit_code, wrongCode == null ? server.smsCode(MOTHER) : wrongCode);
        click(r, R.id.btn_reset_passwd);
        // With a wrong code no result dialog is awaited. The caller checks the toast instead.
        if (wrongCode != null) {
            return null;
        }
        // The latest dialog may still be the progress dialog, a ProgressDialog subclass, so the
        // exact class check waits for the plain result dialog.
        waitFor("result", () -> ShadowAlertDialog.getLatestAlertDialog().getClass() == AlertDialog.class);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the result must set result code 1001 and finish the screen.
        waitFor("result 1001", () -> shadowOf(r).getResultCode() == 1001 && r.isFinishing());
        return shadowOf(result).getMessage().toString();
    }

    /** Hands the "logout" intent to the home screen (singleTask) and checks the login screen it opens. */
    private void logout(Intent intent) {
        assertTrue(intent.getBooleanExtra("logout", false));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, intent);
        // The login screen that opens must have the same account filled in.
        assertEquals(MOTHER, text(launch(LoginActivity.class, nextStarted(home)), R.id.edit_account));
        assertTrue(home.isFinishing());
        // Logout must also sign out of the chat client.
        assertFalse(EMClient.getInstance().isLoggedInBefore());
    }

    @Test
    public void userTabShowsUserAndRows() {
        View tab = openTab(login(MOTHER), R.id.btn_user).getView();
        // Nickname and account are concatenated so both are checked in one comparison.
        assertEquals("妈妈" + MOTHER, text(tab, R.id.tv_nick_name) + text(tab, R.id.tv_account));
        for (int id : new int[]{R.id.tv_change_password, R.id.tv_help, R.id.tv_logout}) {
            assertTrue(tab.findViewById(id).isShown());
        }
    }

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() {
        ResetPasswordActivity r = forgot(MOTHER);
        assertEquals("重置密码" + MOTHER, text(r, R.id.text_title) + text(r, R.id.edit_account));
        assertEquals("密码重置成功", reset(r, null));

        LoginActivity login = loginScreen(MOTHER, PASSWORD);
        click(login, R.id.btn_login);
        // After the reset, the old password must be refused.
        waitFor("old password refused", () -> "账号或密码错误".equals(lastToast()));
        type(login, R.id.edit_password, NEW_PASSWORD);
        click(login, R.id.btn_login);
        assertEquals(HomeActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void changingThePasswordLogsOut() {
        Intent started = userRow(R.id.tv_change_password);
        ResetPasswordActivity r = launch(ResetPasswordActivity.class, started);
        assertEquals("修改密码" + MOTHER, text(r, R.id.text_title) + text(r, R.id.edit_account));
        // When changing a password, the account field is locked to the logged-in user.
        assertFalse(r.findViewById(R.id.edit_account).isEnabled());
        assertEquals("密码修改成功", reset(r, null));
        // The chat session has already ended before the result reaches home.
        assertFalse(EMClient.getInstance().isLoggedInBefore());
        // Feeds the reset screen's result back to home, which then starts the logout intent
        // checked next.
        returnResult(home, started, r);
        logout(nextStarted(home));
    }

    @Test
    public void helpOpensOneEntryAtATime() {
        HelpActivity help = launch(HelpActivity.class, userRow(R.id.tv_help));
        int[] details = {R.id.text_help_one_detail, R.id.text_help_two_detail, R.id.text_help_three_detail, R.id.text_help_four_detail};
        // Each step is the view to click (0 for none) and the index of the only detail expected to
        // be visible (-1 for none). Clicking entry four a second time closes it again.
        int[][] steps = {{0, -1}, {R.id.layout_help_two, 1}, {R.id.layout_help_four, 3}, {R.id.layout_help_four, -1}};
        for (int[] step : steps) {
            if (step[0] != 0) {
                click(help, step[0]);
            }
            for (int i = 0; i < 4; i++) {
                assertEquals(i == step[1], help.findViewById(details[i]).getVisibility() == View.VISIBLE);
            }
        }
    }

    @Test
    public void logoutFromTheRowOrWhenTheChatServerEndsTheSession() {
        logout(userRow(R.id.tv_logout));
        SharedPreferences prefs = context.getSharedPreferences("karrobot_shared", 0);
        // Logout must leave these keys set to empty strings. A missing key would return the null
        // default and fail.
        for (String key : new String[]{"flushToken", "udid", "user_udid"}) {
            assertEquals(key, "", prefs.getString(key, null));
        }
        assertNull(UserInfoUtils.getUserInfo(context).getNickName());

        // Destroys the first home screen before logging in again, so the new home is the only one
        // alive.
        homeController.pause().stop().destroy();
        home = login(MOTHER);
        // Has the fake server end MOTHER's chat session.
        serverCall("chat/logout", "{\"user\":\"" + MOTHER + "\"}");
        // Advances the main looper by 3 seconds so work the app posts with a delay gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        logout(nextStarted(home));
        // Only one activity was started: the server-side logout opens a single login screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void resetNeedsAPhoneAPasswordAndACodeAndShowsServerMessages() {
        ResetPasswordActivity r = forgot("");
        // Each case is account, password, code, and the toast expected after tapping get-code
        // (null means no tap). Only the last case, a valid number with a 6-character password and
        // a 4-character code, enables the reset button.
        String[][] cases = {{"", "", "", "请输入手机号"}, {"1380000000", "123456", "1234", "手机号格式不正确"},
                {MOTHER, "12345", "1234", null}, {MOTHER, "123456", "123", null}, {MOTHER, "123456", "1234", null}};
        for (String[] c : cases) {
            type(r, R.id.edit_account, c[0]);
            type(r, R.id.edit_password, c[1]);
            type(r, R.id.edit_code, c[2]);
            // c == cases[4] compares references, so it is true only for the last row.
            assertEquals(c == cases[4], r.findViewById(R.id.btn_reset_passwd).isEnabled());
            if (c[3] != null) {
                click(r, R.id.btn_get_code);
                assertEquals(c[3], lastToast());
            }
        }
        View show = r.findViewById(R.id.btn_show_passwd);
        // Three press-and-release cycles, each idled through, so the password ends up shown.
        for (int i = 0; i < 3; i++) {
            show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            show.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("shown again", ((EditText) r.findViewById(R.id.edit_password)).getTransformationMethod()
                instanceof HideReturnsTransformationMethod);
        type(r, R.id.edit_account, "13900000009");
        click(r, R.id.btn_get_code);
        waitFor("unknown account", () -> "账号不存在".equals(lastToast()));
        // An unknown account must not start the countdown, and no code must be recorded for it.
        assertTrue(r.findViewById(R.id.btn_get_code).isEnabled());
        assertNull(server.smsCode("13900000009"));

        type(r, R.id.edit_account, MOTHER);
        // With wrong code 0000, reset returns right after the click, and the toast is checked
        // next.
        reset(r, "0000");
        waitFor("wrong code", () -> "验证码错误".equals(lastToast()));
        // A failed reset must keep the screen open.
        assertFalse(r.isFinishing());
    }
}
