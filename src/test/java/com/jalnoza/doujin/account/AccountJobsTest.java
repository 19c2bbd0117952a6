/*
 * Drives each account flow through the real screens: a test opens a fragment with open, fills
 * fields with type, clicks, and waits with await or clickAndAwaitFinish until the screen closes
 * itself. It then checks which activity was started, the saved User, the IM status and, through
 * post, what the server now accepts. SMS codes are read back from the server with lastSms after
 * the verify-code button is clicked. The server is started once and shared, so each test that
 * creates an account uses its own phone number; signOut after each test clears the saved user and
 * account.
 */
package com.jalnoza.doujin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.app.ConfigIM;
import com.jalnoza.doujin.entity.SetPasswordParams;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.modules.comm.WebFragment;
import com.jalnoza.doujin.modules.login.ForgetPasswordFragment;
import com.jalnoza.doujin.modules.login.LoginFragment;
import com.jalnoza.doujin.modules.login.RegisterFragment;
import com.jalnoza.doujin.modules.login.SetPasswordFragment;
import com.jalnoza.doujin.modules.login.SetPhoneFragment;
import com.jalnoza.doujin.modules.me.MeSettingFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.util.UserUtil;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.server.NimServerStore;
import com.netease.yunxin.nertc.nertcvideocall.model.NERTCVideoCall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Each account job as a user runs it from the login screen. */
public class AccountJobsTest extends AccountTestCase {

    /**
     * Returns the login host after it closes itself, so the caller can still read the intent it
     * started.
     */
    private NavigationActivity login(String account, String password) {
        NavigationActivity host = open(LoginFragment.class);
        type(host, R.id.etAccount, account);
        type(host, R.id.etPassword, password);
        // Ticking the agreement is required; without it the login is refused with a toast and
        // clickAndAwaitFinish times out after ten seconds.
        host.findViewById(R.id.ivSelect).performClick();
        clickAndAwaitFinish(host, R.id.tvLogin);
        return host;
    }

    /** Home hears the IM's LOGINED a round trip after the login, and sets the call kit up. */
    @Test
    public void passwordLoginSavesUserLogsImInAndOpensHomeWithCalls() {
        NavigationActivity host = login("gold10003", "123456");
        // getNextStartedActivity consumes the intent, so it is read once and reused to build home.
        Intent toHome = shadowOf(host).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), toHome.getComponent().getClassName());
        // setup takes home through create and resume, so it is in place before the IM status event
        // arrives.
        ActivityController<TabActivity> home = Robolectric.buildActivity(TabActivity.class, toHome).setup();
        assertEquals("10003", User.Companion.getUser().getId());
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus());
        // Waiting one ROUND_TRIP_MS, on the looper clock and in real time, lets the delayed
        // LOGINED event reach home before the call kit's account is checked.
        idle(NimServerStore.ROUND_TRIP_MS);
        assertEquals("10003", NERTCVideoCall.sharedInstance().getAccount());
        // Home was built by hand here, so it is torn down here rather than outliving the test.
        home.pause().stop().destroy();
    }

    @Test
    public void codeLoginSendsCodeCountsDownAndOpensHome() {
        NavigationActivity host = open(LoginFragment.class);
        // Switching to code mode changes the title and turns the password field into the code
        // field.
        host.findViewById(R.id.tvUseVerifyCode).performClick();
        assertEquals("验证码登录", text(host, R.id.tvTitle));
        type(host, R.id.etAccount, "13800000002");
        host.findViewById(R.id.tvVerifyCode).performClick();
        await(() -> host.findViewById(R.id.tvCountDown).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, host.findViewById(R.id.tvVerifyCode).getVisibility());
        // The countdown can become visible before its first text is set; waiting for a non-empty
        // text keeps parseInt from failing on an empty string.
        await(() -> !text(host, R.id.tvCountDown).isEmpty());
        int first = Integer.parseInt(text(host, R.id.tvCountDown));
        // The bound allows a few steps to pass before the value is read: 60 right after the tap
        // passes, and so does 57, while 55 fails.
        assertTrue(String.valueOf(first), first <= 60 && first > 55);
        // A smaller value later shows the countdown keeps running rather than stopping at its
        // first number.
        await(() -> Integer.parseInt(text(host, R.id.tvCountDown)) < first);
        // The code is the last one the server sent to this phone for the login purpose.
        type(host, R.id.etPassword, server.lastSms("13800000002", "login"));
        host.findViewById(R.id.ivSelect).performClick();
        clickAndAwaitFinish(host, R.id.tvLogin);
        assertStarted(host, TabActivity.class);
        // The server maps this phone to the seed account with id 10002.
        assertEquals("10002", User.Companion.getUser().getId());
    }

    /** A new account has a phone and no password, so login goes on to the first password. */
    @Test
    public void registerThenSetFirstPassword() throws Exception {
        NavigationActivity host = open(RegisterFragment.class);
        type(host, R.id.etAccount, "13900000011");
        host.findViewById(R.id.tvVerifyCode).performClick();
        await(() -> host.findViewById(R.id.tvCountDown).getVisibility() == View.VISIBLE);
        type(host, R.id.etPassword, server.lastSms("13900000011", "register"));
        // Registering logs the user and the IM in before the register screen closes.
        clickAndAwaitFinish(host, R.id.tvRegister);
        assertTrue(User.Companion.isLogin());
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus());

        // A new account has no password, so the next screen is the set-password one.
        NavigationActivity setPassword = next(host, NavigationActivity.class);
        assertEquals(SetPasswordFragment.class, fragment(setPassword).getClass());
        type(setPassword, R.id.etPassword, "abc123");
        type(setPassword, R.id.etPasswordSure, "abc123");
        clickAndAwaitFinish(setPassword, R.id.tvConfirm);
        assertStarted(setPassword, TabActivity.class);
        // A separate client logging in with the new password shows the server stored it; 200 is
        // the success code.
        assertEquals(200, post("api/app/customer/login", "type", "pwd", "account", "13900000011", "password", "abc123").get("code").getAsInt());
    }

    @Test
    public void forgottenPasswordIsResetThenLogsIn() throws Exception {
        // The account is created on the server directly, without going through the app's screens.
        register("13900000022");
        NavigationActivity host = open(ForgetPasswordFragment.class);
        type(host, R.id.etAccount, "13900000022");
        host.findViewById(R.id.tvVerifyCode).performClick();
        await(() -> host.findViewById(R.id.tvCountDown).getVisibility() == View.VISIBLE);
        // Codes are kept per purpose, so the reset flow reads the code sent for updatePwd.
        type(host, R.id.etPassword, server.lastSms("13900000022", "updatePwd"));
        clickAndAwaitFinish(host, R.id.tvNext);

        NavigationActivity setPassword = next(host, NavigationActivity.class);
        assertEquals(SetPasswordFragment.class, fragment(setPassword).getClass());
        type(setPassword, R.id.etPassword, "newpass1");
        type(setPassword, R.id.etPasswordSure, "newpass1");
        clickAndAwaitFinish(setPassword, R.id.tvConfirm);
        // After a reset the set-password screen only closes and starts nothing, unlike the
        // first-password flow, which opens home.
        assertNull(started(setPassword));

        assertStarted(login("13900000022", "newpass1"), TabActivity.class);
    }

    /** gold10004 has a password and no phone. */
    @Test
    public void loginWithoutPhoneBindsOne() throws Exception {
        // The login itself succeeds, but a missing phone sends the user to the phone binding
        // screen before home.
        NavigationActivity host = login("gold10004", "123456");
        NavigationActivity setPhone = next(host, NavigationActivity.class);
        assertEquals(SetPhoneFragment.class, fragment(setPhone).getClass());
        type(setPhone, R.id.etAccount, "13900000044");
        setPhone.findViewById(R.id.tvVerifyCode).performClick();
        await(() -> setPhone.findViewById(R.id.tvCountDown).getVisibility() == View.VISIBLE);
        type(setPhone, R.id.etPassword, server.lastSms("13900000044", "updatePhone"));
        clickAndAwaitFinish(setPhone, R.id.tvConfirm);
        assertStarted(setPhone, TabActivity.class);
        // After binding, the new phone works as the account with the unchanged password.
        assertEquals(200, post("api/app/customer/login", "type", "pwd", "account", "13900000044", "password", "123456").get("code").getAsInt());
    }

    @Test
    public void logoutKeepsAccountAndShowsLogin() throws Exception {
        // The user is logged in directly through UserUtil, skipping the login screen.
        UserUtil.INSTANCE.login(app, register("13900000055"), false);
        // The account is read before logging out, since logging out clears the saved User.
        String account = User.Companion.getUser().getAccount();
        NavigationActivity setting = open(MeSettingFragment.class);
        setting.findViewById(R.id.tvLogout).performClick();
        // The confirmation dialog may only appear after a looper pass, so its appearance is
        // awaited before it is used.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvMessageConfirm).performClick();
        await(setting::isFinishing);

        assertFalse(User.Companion.isLogin());
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        NavigationActivity login = next(setting, NavigationActivity.class);
        assertEquals(LoginFragment.class, fragment(login).getClass());
        // The login screen prefills the last account, which logging out leaves in place.
        assertEquals(account, text(login, R.id.etAccount));
    }

    /** Logging in elsewhere makes the server refuse this client's login mark. */
    @Test
    public void loggedInElsewhereLogsOut() throws Exception {
        User user = register("13900000066");
        UserUtil.INSTANCE.login(app, user, false);
        post("api/app/customer/sendSms", "type", "login", "phone", "13900000066");
        // Logging in by code as another client makes the server refuse the login mark this app
        // still holds.
        post("api/app/customer/login", "type", "code", "account", "13900000066", "smsCode", server.lastSms("13900000066", "login"));

        // Confirming a new password sends a request carrying that login mark, which is what
        // triggers the refusal.
        NavigationActivity host = open(SetPasswordFragment.class);
        type(host, R.id.etPassword, "abc123");
        type(host, R.id.etPasswordSure, "abc123");
        // The refusal shows this toast, then closes the screen, logs the user and the IM out, and
        // opens login with the account filled in.
        assertEquals("您的账号已在其他设备登录，请重新登录", toastOf(host, R.id.tvConfirm));
        await(host::isFinishing);
        assertFalse(User.Companion.isLogin());
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        NavigationActivity login = next(host, NavigationActivity.class);
        assertEquals(LoginFragment.class, fragment(login).getClass());
        assertEquals(user.getAccount(), text(login, R.id.etAccount));
    }

    /** The IM refuses the saved token at start: the user is fetched again, and its token logs in. */
    @Test
    public void refusedImTokenIsFetchedAgainAndLogsIn() throws Exception {
        User user = seedUser("gold10002");
        // A copy of the seed user is saved with its token replaced by one the IM refuses, keeping
        // the id, login mark and the rest.
        User.Companion.updateUser(new User(user.getId(), "stale", user.getUserLoginMark(), user.getAccount(),
                user.getPhone(), user.getName(), user.getAvatar(), user.getGrade(), user.getIfPassword()));
        // Initialising the IM logs in with the saved token, as at app start.
        ConfigIM.INSTANCE.init(app);
        await(() -> NIMClient.getStatus() == StatusCode.LOGINED);
        // After the refusal the saved token matches the one the server issued, and the IM is
        // logged in with it.
        assertEquals(user.getToken(), User.Companion.getUser().getToken());
    }

    @Test
    public void privacyAndServiceLinksOpenTheirPages() {
        NavigationActivity host = open(LoginFragment.class);
        // Each pair holds the expected page title and server path, in the same order as ids.
        String[][] links = {{"隐私政策", "web/privacyPolicy"}, {"服务协议", "web/protocol"}};
        int[] ids = {R.id.tvPrivacy, R.id.tvService};
        for (int i = 0; i < ids.length; i++) {
            host.findViewById(ids[i]).performClick();
            // peekNextStartedActivity leaves the intent in place, so next below can still take it.
            await(() -> shadowOf(host).peekNextStartedActivity() != null);
            NavigationActivity web = next(host, NavigationActivity.class);
            WebFragment page = (WebFragment) fragment(web);
            assertEquals(links[i][0], text(web, R.id.tvTitle));
            // The web view is created after the fragment starts, so the test waits for it before
            // reading the URL it loaded.
            await(() -> page.getWebView() != null);
            // Each page loads the server's base URL plus its own path.
            assertEquals(server.url() + links[i][1], shadowOf(page.getWebView()).getLastLoadedUrl());
        }
    }
}
