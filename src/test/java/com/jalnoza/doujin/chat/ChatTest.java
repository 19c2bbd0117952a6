/*
 * Covers the one-to-one chat screen with LI, from message history through to reading. The tests
 * seed or send messages through the shared store, open the chat through the base class, and check
 * adapter counts, visible texts and status icons. count tallies adapter items by view type,
 * lastSentTo reads what the peer received from ME, send types into the input and taps send, and
 * incoming builds a received text message for STORE.receive. Several checks rely on the chat list
 * starting empty, which clearChats in the base class ensures.
 */
package com.jalnoza.doujin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalnoza.doujin.R;
import com.jalnoza.doujin.app.ConfigIM;
import com.jalnoza.doujin.modules.tab.TabActivity;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.session.c;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.util.List;

/** One-to-one chat: history, text and emoji, blocked and failed messages, receiving and reading. */
public class ChatTest extends ChatTestCase {

    /**
     * Counts every adapter item, laid out or not, whose view type equals viewType.
     */
    static int count(RecyclerView list, int viewType) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == viewType) n++;
        }
        return n;
    }

    static String lastSentTo(String peer) {
        // Reads from the peer's side. If the peer has no message from ME, getContent is called on
        // null and throws NullPointerException.
        return STORE.serviceAs(peer, MsgService.class).queryLastMessage(ME, SessionTypeEnum.P2P).getContent();
    }

    @Test
    public void opensWithTitleHistoryPagesAndTimeSeparators() throws Exception {
        // t0 is two hours back, so even the last message, at t0 plus one hour and 59 s, is in the
        // past.
        long t0 = System.currentTimeMillis() - 2 * 3600_000L;
        for (int i = 0; i < 60; i++) {
            c m = (c) MessageBuilder.createTextMessage(LI, SessionTypeEnum.P2P, "第" + i + "条");
            // Even-numbered messages come in from LI and odd-numbered ones go out from ME, giving
            // 30 of each.
            m.setFromAccount(i % 2 == 0 ? LI : ME);
            m.setDirect(i % 2 == 0 ? MsgDirectionEnum.In : MsgDirectionEnum.Out);
            m.setStatus(MsgStatusEnum.success);
            // Messages 0 to 9 sit at t0 plus i seconds. From message 10 on, one hour is added, for
            // example message 10 at t0 + 3,610,000 ms, so a single hour-long gap splits the
            // history in two.
            m.setTime(t0 + (i < 10 ? 0 : 3600_000L) + i * 1000L);
            STORE.serviceAs(ME, MsgService.class).saveMessageToLocal(m, false);
        }
        NavigationActivity chat = openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
        assertEquals("李四", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
        RecyclerView list = chat.findViewById(R.id.listMsg);
        // The first page holds 51 items: 50 messages, 25 of type 101 and 25 of type 102, plus one
        // item of type 201. 第59条 being among them shows it is the newest end.
        assertEquals(51, list.getAdapter().getItemCount());
        assertEquals(1, count(list, 201));
        assertEquals(25, count(list, 101));
        assertEquals(25, count(list, 102));
        assertTrue(texts(list).toString(), texts(list).contains("第59条"));
        SmartRefreshLayout refresh = chat.findViewById(R.id.refreshLayout);
        refresh.autoRefresh();
        idle(1500);
        // After the older page loads, all 60 messages are listed with two items of type 201, one
        // more for the hour gap between messages 9 and 10, which gives 60 + 2 = 62.
        assertEquals(62, list.getAdapter().getItemCount());
        assertEquals(2, count(list, 201));
        // A further autoRefresh must return false, so no more history is loaded.
        assertFalse(refresh.autoRefresh());
    }

    @Test
    public void sendsTextWithEmojiButNotBlankText() throws Exception {
        NavigationActivity chat = openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
        EditText et = chat.findViewById(R.id.etMsg);
        RecyclerView list = chat.findViewById(R.id.listMsg);
        assertEquals(View.GONE, chat.findViewById(R.id.tvSend).getVisibility());
        // Text made only of spaces must keep the send button hidden and the more button shown, and
        // clicking the hidden send button must add no row.
        et.setText("   ");
        idle(50);
        assertEquals(View.GONE, chat.findViewById(R.id.tvSend).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ivMore).getVisibility());
        click(chat, R.id.tvSend);
        assertEquals(0, list.getAdapter().getItemCount());
        click(chat, R.id.ivEmoji);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llEmoji).getVisibility());
        RecyclerView emojis = chat.findViewById(R.id.listEmoji);
        // The first emoji's text is kept so the sent text can be matched as that emoji followed by
        // 你好.
        String emoji = ((TextView) emojis.getChildAt(0).findViewById(R.id.tvEmoji)).getText().toString();
        emojis.getChildAt(0).performClick();
        et.append("你好");
        idle(50);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvSend).getVisibility());
        click(chat, R.id.tvSend);
        idle(200);
        // A successful send empties the input, adds exactly one item of type 101, and leaves the
        // status icon hidden on the row at child index 1.
        assertEquals("", et.getText().toString());
        assertTrue(texts(list).toString(), texts(list).contains(emoji + "你好"));
        assertEquals(emoji + "你好", lastSentTo(LI));
        assertEquals(1, count(list, 101));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ivMsgStatus).getVisibility());
    }

    @Test
    public void blockedMessageShowsTipAndFailedMessageIsResentByTap() throws Exception {
        // LI blacklists ME before the chat opens, so the message is refused on LI's side.
        STORE.serviceAs(LI, FriendService.class).addToBlackList(ME);
        NavigationActivity chat = openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
        RecyclerView list = chat.findViewById(R.id.listMsg);
        send(chat, "被拒收");
        idle(600);
        List<String> shown = texts(list);
        // The refused message must show the refusal tip and no failure icon, and it must never
        // reach LI.
        assertTrue(shown.toString(), shown.contains("消息已发出，但被对方拒收了。"));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ivMsgStatus).getVisibility());
        assertEquals(null, STORE.serviceAs(LI, MsgService.class).queryLastMessage(ME, SessionTypeEnum.P2P));

        STORE.serviceAs(LI, FriendService.class).removeFromBlackList(ME);
        // Logging out makes the next send fail, which shows the status icon on the newest row.
        ConfigIM.INSTANCE.logout();
        send(chat, "重发");
        idle(200);
        View failed = list.getChildAt(list.getChildCount() - 1);
        assertTrue(texts(failed).contains("重发"));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.ivMsgStatus).getVisibility());
        // After logging in again, tapping the status icon resends the message.
        ConfigIM.INSTANCE.login();
        idle(200);
        failed.findViewById(R.id.ivMsgStatus).performClick();
        idle(300);
        // The row is looked up again after the resend and must now have its icon hidden, while LI
        // must hold the text.
        failed = list.getChildAt(list.getChildCount() - 1);
        assertEquals(View.GONE, failed.findViewById(R.id.ivMsgStatus).getVisibility());
        assertEquals("重发", lastSentTo(LI));
    }

    @Test
    public void receivesInOpenChatWhichReadsTheSession() throws Exception {
        sendText(LI, ME, "一");
        sendText(LI, ME, "二");
        TabActivity tab = loginToTabs("gold10001");
        View msg = msgTab(tab);
        // Two unread messages from LI show 2 on the tab badge before the chat is opened.
        assertEquals("2", ((TextView) tab.findViewById(R.id.tvNum)).getText().toString());
        ((RecyclerView) msg.findViewById(R.id.listMsg)).getChildAt(0).findViewById(R.id.content).performClick();
        NavigationActivity chat = started(tab, NavigationActivity.class);
        idle(300);
        // A message that arrives while the chat is open must appear beside the two earlier ones.
        sendText(LI, ME, "三");
        idle(300);
        List<String> shown = texts(chat.findViewById(R.id.listMsg));
        assertTrue(shown.toString(), shown.contains("一") && shown.contains("二") && shown.contains("三"));
        // Back on the tabs, the session row shows the latest text, and both the row badge and the
        // tab badge are hidden because the open chat read the session.
        back(chat, tab);
        List<String> rows = texts(msg.findViewById(R.id.listMsg));
        assertTrue(rows.toString(), rows.contains("三"));
        assertEquals(View.GONE, ((RecyclerView) msg.findViewById(R.id.listMsg)).getChildAt(0).findViewById(R.id.tvNum).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.tvNum).getVisibility());
    }

    /** A batch that mixes chats, as after a reconnect: each chat shows only its own messages. */
    @Test
    public void batchFromSeveralChatsShowsOnlyThisChats() throws Exception {
        NavigationActivity chat = openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
        // WANG's message comes first in the batch, so the chat must drop it by sender rather than
        // show the whole batch.
        STORE.receive(java.util.Arrays.asList(incoming(WANG, "王五说"), incoming(LI, "李四说")));
        idle(300);
        List<String> shown = texts(chat.findViewById(R.id.listMsg));
        assertTrue(shown.toString(), shown.contains("李四说") && !shown.contains("王五说"));
    }

    private static IMMessage incoming(String from, String text) {
        // The message is made incoming, from the given account, with status success, in a P2P
        // session with that account.
        c m = (c) MessageBuilder.createTextMessage(from, SessionTypeEnum.P2P, text);
        m.setFromAccount(from);
        m.setDirect(MsgDirectionEnum.In);
        m.setStatus(MsgStatusEnum.success);
        return m;
    }

    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMsg)).setText(text);
        // Clicking send also waits the 100 ms that click allows.
        click(chat, R.id.tvSend);
    }
}
