/*
 * Checks the rules under the account flows rather than their successful paths: field and agreement
 * checks, server refusals of a wrong password or code, skipping the phone binding, the failure
 * path when the server cannot be reached, and the loading state shared by overlapping requests.
 * Most checks click through toastOf, which resets the recorded toasts and waits for a new one, so
 * each assertion sees only the toast its own click caused. The last two tests reach into
 * LoginFragment's view model to watch HttpStatus and the dataLoading LiveData directly.
 */
package com.jalnoza.doujin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.model.LoginViewModel;
import com.jalnoza.doujin.modules.login.LoginFragment;
import com.jalnoza.doujin.modules.login.SetPasswordFragment;
import com.jalnoza.doujin.modules.login.SetPhoneFragment;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.jalnoza.doujin.entity.User;
import com.lib.base.http.Http;
import com.lib.base.http.callback.AppCallback;
import com.lib.base.http.result.AppResult;
import com.lib.base.http.result.HttpStatus;
import com.lib.base.nav.NavigationActivity;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The checks, answers and failures the account jobs rest on. */
public class AccountRulesTest extends AccountTestCase {

    @Test
    public void loginChecksFieldsModeAndAgreement() {
        NavigationActivity host = open(LoginFragment.class);
        // The checks run in order: account, then password, then agreement, and each click shows
        // only the first one that fails.
        assertEquals("请输入手机号", toastOf(host, R.id.tvLogin));
        type(host, R.id.etAccount, "gold10001");
        assertEquals("请输入密码", toastOf(host, R.id.tvLogin));
        type(host, R.id.etPassword, "123456");
        assertEquals("请勾选已阅读并同意我们的隐私政策和服务协议", toastOf(host, R.id.tvLogin));

        // Code mode clears the shared field and wants an 11-character phone.
        host.findViewById(R.id.tvUseVerifyCode).performClick();
        assertEquals("", text(host, R.id.etPassword));
        // Ticking the agreement here lets the next clicks reach the phone and code checks.
        host.findViewById(R.id.ivSelect).performClick();
        type(host, R.id.etPassword, "123456");
        // gold10001 has nine characters, so code mode refuses it both for logging in and for
        // sending a code.
        assertEquals("手机号格式不正确", toastOf(host, R.id.tvLogin));
        assertEquals("手机号格式不正确", toastOf(host, R.id.tvVerifyCode));
        type(host, R.id.etAccount, "13800000001");
        // Clearing the code field reaches the empty-code check once the phone is valid.
        type(host, R.id.etPassword, "");
        assertEquals("请输入验证码", toastOf(host, R.id.tvLogin));
        // None of the refused attempts started a screen.
        assertNull(started(host));

        NavigationActivity setPassword = open(SetPasswordFragment.class);
        type(setPassword, R.id.etPassword, "abc123");
        type(setPassword, R.id.etPasswordSure, "abc124");
        // The mismatch is caught before any request is sent.
        assertEquals("两次输入的密码不一致", toastOf(setPassword, R.id.tvConfirm));
    }

    @Test
    public void serverRefusesWrongPasswordAndCode() {
        NavigationActivity host = open(LoginFragment.class);
        host.findViewById(R.id.ivSelect).performClick();
        type(host, R.id.etAccount, "gold10001");
        type(host, R.id.etPassword, "654321");
        assertEquals("账号或密码错误", toastOf(host, R.id.tvLogin));

        host.findViewById(R.id.tvUseVerifyCode).performClick();
        type(host, R.id.etAccount, "13800000001");
        host.findViewById(R.id.tvVerifyCode).performClick();
        await(() -> host.findViewById(R.id.tvCountDown).getVisibility() == View.VISIBLE);
        String code = server.lastSms("13800000001", "login");
        // The wrong code is the real one plus one, wrapped at a million and padded to six digits:
        // 123456 becomes 123457, and 999999 becomes 000000, so it always differs.
        type(host, R.id.etPassword, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        assertEquals("验证码错误", toastOf(host, R.id.tvLogin));
        // A refused code leaves the screen open, starts nothing and logs no one in.
        assertFalse(host.isFinishing());
        assertNull(started(host));
        assertFalse(User.Companion.isLogin());
    }

    @Test
    public void skippingThePhoneOpensHome() {
        NavigationActivity host = open(SetPhoneFragment.class);
        // Going back from the phone binding screen skips it: the screen finishes and opens home.
        host.onBackPressed();
        assertTrue(host.isFinishing());
        assertEquals(TabActivity.class.getName(), started(host));
    }

    /** A closed port stands for the server being down; the view model's api is built on open. */
    @Test
    public void serverDownReachesOnHttpFailureWithErrorNet() throws Exception {
        // Port 0 lets the system pick a free port; once the socket is closed nothing listens
        // there, so connections to it are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The real base URL is saved and restored in finally, so later tests reach the server even
        // if opening the screen fails.
        String url = Http.config().getBaseUrl();
        Http.config().setBaseUrl("http://127.0.0.1:" + port + "/");
        NavigationActivity host;
        try {
            // The view model builds its api when the screen opens, so it keeps the unreachable
            // address after the config is restored.
            host = open(LoginFragment.class);
        } finally {
            Http.config().setBaseUrl(url);
        }
        host.findViewById(R.id.ivSelect).performClick();
        type(host, R.id.etAccount, "gold10001");
        type(host, R.id.etPassword, "123456");
        assertEquals("网络连接失败，请检查网络", toastOf(host, R.id.tvLogin));
        assertFalse(host.isFinishing());

        LoginViewModel model = ((LoginFragment) fragment(host)).mViewModel;
        List<HttpStatus> failures = new ArrayList<>();
        // Calling http directly with its own callback exposes the HttpStatus that the toast above
        // hides.
        model.http(model.getMApiStores().sendSms("login", "13800000001"), model.DATA_LOADING, new AppCallback<Object>() {
            @Override
            public void onHttpSuccess(AppResult<Object> result) {
            }

            @Override
            public void onHttpFailure(AppResult<Object> result) {
                // await below idles the main looper until this callback has recorded the status.
                failures.add(result.getStatus());
            }
        });
        await(() -> !failures.isEmpty());
        assertEquals(HttpStatus.ERROR_NET, failures.get(0));
        // A failed request still ends the loading state.
        assertEquals(Boolean.FALSE, model.getDataLoading().getValue());
    }

    /** Overlapping requests share one loading state, which ends with the last of them. */
    @Test
    public void loadingCountsOverlappingRequests() {
        NavigationActivity host = open(LoginFragment.class);
        LoginViewModel model = ((LoginFragment) fragment(host)).mViewModel;
        List<Boolean> states = new ArrayList<>();
        // observeForever records every value without a lifecycle owner, including the first true.
        model.getDataLoading().observeForever(states::add);
        model.sendSms("13800000003");
        // The second send starts before the first finishes, so the two requests overlap.
        model.sendSms("13800000003");
        await(() -> Boolean.FALSE.equals(model.getDataLoading().getValue()));
        // Each start posts true, and false comes only when the second request ends, so the first
        // request finishing leaves the state loading.
        assertEquals(List.of(true, true, false), states);
        assertEquals(Boolean.TRUE, model.isSmsSuccessLiveData().getValue());
    }
}
