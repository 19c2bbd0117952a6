/*
 * Tests the Me tab's menu screens, each opened directly by fragment class with no parameters.
 * Screens a click starts are followed either with nextScreen, or by reading the started intent's
 * target and parameters with screenOf and paramsOf. Server-side results are read back to confirm
 * the effects: feedback lists, the profile name, and the IM store's blacklist and login status.
 * Tests that change shared state either undo it in finally or count before and after.
 */
package com.jalnoza.doujin.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.SeedUserTestCase;
import com.jalnoza.doujin.entity.MsgChatParams;
import com.jalnoza.doujin.entity.User;
import com.jalnoza.doujin.entity.WebParams;
import com.jalnoza.doujin.modules.comm.WebFragment;
import com.jalnoza.doujin.modules.login.LoginFragment;
import com.jalnoza.doujin.modules.me.MeCourseFragment;
import com.jalnoza.doujin.modules.me.MeCourseInfoFragment;
import com.jalnoza.doujin.modules.me.MeBlackListFragment;
import com.jalnoza.doujin.modules.me.MeFeedbackFragment;
import com.jalnoza.doujin.modules.me.MePrivacyFragment;
import com.jalnoza.doujin.modules.me.MeSettingFragment;
import com.jalnoza.doujin.modules.me.MeUpdateNameFragment;
import com.jalnoza.doujin.modules.msg.MsgUserInfoFragment;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.server.NimServerStore;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.List;

/** The Me tab's rows other than the profile, logged in as gold10001 (张三). */
public class MeMenuTest extends SeedUserTestCase {

    /**
     * Texts of all views under the given list, in layout order.
     */
    private static List<String> rows(NavigationActivity host, int list) {
        return texts(host.findViewById(list));
    }

    /**
     * Robolectric hands each started intent out once, so repeated calls walk through successive
     * starts in order.
     */
    private static Intent started(NavigationActivity host) {
        return Shadows.shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void coursesOpenTheirLessons() {
        NavigationActivity courses = open(MeCourseFragment.class, null);
        idle(500);
        // Each course row shows its title and lesson count.
        assertEquals(Arrays.asList("入门课程", "共2讲", "进阶课程", "共1讲"), rows(courses, R.id.listCourse));
        ((RecyclerView) courses.findViewById(R.id.listCourse)).getChildAt(0).performClick();
        // Opens the screen the row click started, which must show that course's lessons.
        NavigationActivity lessons = nextScreen(courses);
        assertEquals(MeCourseInfoFragment.class, fragment(lessons).getClass());
        idle(100);
        // Each lesson gives seven texts: its name, then teacher, start and end, each a label
        // followed by a value.
        assertEquals(Arrays.asList("基础知识", "讲师：", "陈老师", "开始时间：", "2024-03-01 19:00", "结束时间：", "2024-03-01 20:00",
                "常用指标", "讲师：", "陈老师", "开始时间：", "2024-03-08 19:00", "结束时间：", "2024-03-08 20:00"),
                rows(lessons, R.id.listCourseInfo));
    }

    @Test
    public void blacklistShowsBlockedUsersAndOpensThem() {
        // The block is made in the store as 10001 before the screens open, and finally removes it
        // so other tests see no blocked user.
        NimServerStore.get().serviceAs("10001", FriendService.class).addToBlackList("10002");
        try {
            NavigationActivity privacy = open(MePrivacyFragment.class, null);
            privacy.findViewById(R.id.tvBlackList).performClick();
            NavigationActivity blacklist = nextScreen(privacy);
            assertEquals(MeBlackListFragment.class, fragment(blacklist).getClass());
            idle(100);
            assertEquals(Arrays.asList("李四"), rows(blacklist, R.id.listFriends));
            ((RecyclerView) blacklist.findViewById(R.id.listFriends)).getChildAt(0).performClick();
            Intent user = started(blacklist);
            assertEquals(MsgUserInfoFragment.class.getName(), screenOf(user));
            // A blocked user's row opens their user info screen with one-to-one chat parameters
            // for 10002.
            assertEquals(new MsgChatParams("10002", SessionTypeEnum.P2P), paramsOf(user));
        } finally {
            NimServerStore.get().serviceAs("10001", FriendService.class).removeFromBlackList("10002");
        }
    }

    @Test
    public void settingsShowVersionLinksAndFeedback() {
        NavigationActivity settings = open(MeSettingFragment.class, null);
        assertTrue(texts(settings.findViewById(android.R.id.content)).contains("V 1.0.0"));
        settings.findViewById(R.id.tvPrivacy).performClick();
        idle(500);
        // Privacy policy and service agreement each open WebFragment with a server URL and its
        // title; the idle lets the click's work finish before the intent is read.
        Intent web = started(settings);
        assertEquals(WebFragment.class.getName(), screenOf(web));
        assertEquals(new WebParams(server.url() + "web/privacyPolicy", "隐私政策"), paramsOf(web));
        settings.findViewById(R.id.tvService).performClick();
        idle(500);
        assertEquals(new WebParams(server.url() + "web/protocol", "服务协议"), paramsOf(started(settings)));
        settings.findViewById(R.id.tvFeedback).performClick();
        assertEquals(MeFeedbackFragment.class.getName(), screenOf(started(settings)));
    }

    @Test
    public void logoutAsksFirstThenLeavesForLogin() {
        NavigationActivity settings = open(MeSettingFragment.class, null);
        settings.findViewById(R.id.tvLogout).performClick();
        idle(100);
        // Logout first asks in a MessageDialog in the fragment's child manager.
        DialogFragment ask = (DialogFragment) fragment(settings).getChildFragmentManager().findFragmentByTag("MessageDialog");
        assertTrue(texts(ask.requireView()).contains("确定要退出登录吗?"));
        // Cancelling removes the dialog and leaves both the app login and the IM login in place.
        ask.requireView().findViewById(R.id.tvMessageCancel).performClick();
        idle(100);
        assertFalse(ask.isAdded());
        assertTrue(User.Companion.isLogin());
        assertEquals(StatusCode.LOGINED, NIMClient.getStatus());

        settings.findViewById(R.id.tvLogout).performClick();
        idle(100);
        ask = (DialogFragment) fragment(settings).getChildFragmentManager().findFragmentByTag("MessageDialog");
        // Confirming logs out of both, finishes settings and starts the login screen.
        ask.requireView().findViewById(R.id.tvMessageConfirm).performClick();
        idle(100);
        assertFalse(User.Companion.isLogin());
        assertEquals(StatusCode.UNLOGIN, NIMClient.getStatus());
        assertTrue(settings.isFinishing());
        assertEquals(LoginFragment.class, fragment(nextScreen(settings)).getClass());
    }

    @Test
    public void feedbackIsSentAndCloses() {
        // Counting first keeps the test independent of earlier feedback; the new entry is appended
        // at index sent.
        int sent = server.feedBacks("10001").size();
        NavigationActivity feedback = open(MeFeedbackFragment.class, null);
        ((EditText) feedback.findViewById(R.id.etContent)).setText("希望增加回放");
        feedback.findViewById(R.id.tvConfirm).performClick();
        idle(500);
        assertEquals("提交成功", toast());
        assertTrue(feedback.isFinishing());
        List<String> kept = server.feedBacks("10001");
        assertEquals(sent + 1, kept.size());
        assertEquals("希望增加回放", kept.get(sent));
    }

    @Test
    public void blankNameOrFeedbackIsRefused() throws Exception {
        // A name of only spaces is refused with a toast, the screen stays, and the server keeps
        // the old name.
        NavigationActivity edit = open(MeUpdateNameFragment.class, null);
        ((EditText) edit.findViewById(R.id.etName)).setText("   ");
        edit.findViewById(R.id.tvSave).performClick();
        idle(300);
        assertEquals("请输入昵称", toast());
        assertFalse(edit.isFinishing());
        assertEquals("张三", profile().get("name").getAsString());

        int sent = server.feedBacks("10001").size();
        NavigationActivity feedback = open(MeFeedbackFragment.class, null);
        ((EditText) feedback.findViewById(R.id.etContent)).setText(" \n ");
        feedback.findViewById(R.id.tvConfirm).performClick();
        idle(300);
        assertEquals("请输入反馈内容", toast());
        assertFalse(feedback.isFinishing());
        assertEquals(sent, server.feedBacks("10001").size());
    }
}
