package com.lanrefen.iamjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lanrefen.iamjoy.server.StandInServer;
import com.lanrefen.iamjoy.ui.HomeActivity;
import com.lanrefen.iamjoy.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: a fresh stand-in server (seed.json) on the port of the app's setting for
 * each test, and helpers that drive the app from its start as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String MOTHER = "13800000001";
    protected static final String FATHER = "13800000002";
    protected static final String PASSWORD = "123456";

    protected StandInServer server;
    protected Context context;

    @Before
    public void startServer() {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(Uri.parse(context.getString(R.string.server_url)).getPort());
    }

    @After
    public void stopServer() {
        com.hyphenate.chat.EMClient.getInstance().logout(false);
        // no account: this test's push poll stops taking messages (other test classes run in other sandboxes)
        com.unisound.lib.push.CommonPushManager.getInstance().initPushClient(context, new com.unisound.lib.push.bean.PushParam());
        // the progress dialog is static: one left showing would be dismissed in the next test's looper
        com.lanrefen.iamjoy.util.DialogUtils.dismissDialog();
        server.stop();
    }

    /** Runs the main looper until the condition holds, or fails after ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending work run for a while, for checks that something did not happen. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor("an activity started by " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Starts the activity of an intent that the app built, as the system would. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** Posts a JSON body to a method of the stand-in server (to set up or read its state); returns the reply. */
    protected String serverCall(String method, String json) {
        try {
            okhttp3.Request request = new okhttp3.Request.Builder().url(context.getString(R.string.server_url) + method)
                    .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), json)).build();
            return new okhttp3.OkHttpClient().newCall(request).execute().body().string();
        } catch (java.io.IOException e) {
            throw new AssertionError(method, e);
        }
    }

    /** Hands the result that the started activity set back to the one that started it for a result. */
    public static void returnResult(Activity caller, Intent started, Activity callee) {
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Clicks a tab of the home screen and returns the fragment that it shows. */
    public static android.app.Fragment openTab(HomeActivity home, int tabId) {
        click(home, tabId);
        home.getFragmentManager().executePendingTransactions();
        settle(100);
        for (android.app.Fragment f : home.getFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        throw new AssertionError("no tab shown");
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets MusicActivity bind the player service (Robolectric binds no service by itself). */
    protected void registerPlayer() {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, com.unisound.unikar.karlibrary.service.MusicPlayService.class),
                Robolectric.setupService(com.unisound.unikar.karlibrary.service.MusicPlayService.class).onBind(null));
    }

    /** The home screen of the last login(), to take it through its lifecycle (e.g. pause().stop().restart().resume()). */
    protected org.robolectric.android.controller.ActivityController<HomeActivity> homeController;

    /** Logs in from the launcher and returns the home screen that the login opens. */
    protected HomeActivity login(String account) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, PASSWORD);
        click(login, R.id.btn_login);
        Intent intent = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        homeController = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        return homeController.get();
    }
}
