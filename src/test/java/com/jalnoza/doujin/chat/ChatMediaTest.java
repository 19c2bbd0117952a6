/*
 * Sends a picture, a video and a voice message in a one-to-one chat with LI, and checks each row
 * and what tapping it opens. Picture and video go through pick, which answers the ACTION_PICK
 * request the chat started with a file URI. Voice is recorded by sending raw touch events to the
 * speak button through touch. Each test reads what LI received through lastAt and the newest row
 * through lastRow, so both refer to the message just sent.
 */
package com.jalnoza.doujin.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.jalnoza.doujin.R;
import com.jalnoza.doujin.modules.comm.CommonPlayerFragment;
import com.jalnoza.doujin.modules.comm.PreviewActivity;
import com.lib.base.nav.NavigationActivity;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.jalnoza.doujin.util.nim.NimCommonUtil;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Pictures, videos and voice in a chat with 李四. */
public class ChatMediaTest extends ChatTestCase {

    /**
     * Each test starts from a fresh login and an open chat with LI.
     */
    NavigationActivity chat() throws Exception {
        return openChat(loginToTabs("gold10001"), LI, SessionTypeEnum.P2P);
    }

    static IMMessage lastAt(String peer) {
        // Queries from the peer's side, so the result is the last message the peer received from
        // ME, or null if nothing arrived.
        return STORE.serviceAs(peer, MsgService.class).queryLastMessage(ME, SessionTypeEnum.P2P);
    }

    static View lastRow(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.listMsg);
        // Takes the last child the RecyclerView has laid out, which is the newest message only
        // while the list shows its end.
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Picks a file in the system picker that the button at id opened. */
    static void pick(Activity chat, int id, File file) {
        click(chat, R.id.ivMore);
        click(chat, id);
        // If the button started no activity for result, reading .intent throws
        // NullPointerException.
        Intent request = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // The result returns to the chat as RESULT_OK with the file URI as its data, the way a
        // picker answers.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(500);
    }

    @Test
    public void sendsPictureThatOpensThePreview() throws Exception {
        NavigationActivity chat = chat();
        File png = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real, decodable PNG of 40 by 30 pixels is written so the image message has a valid
            // picture to carry.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(chat, R.id.ivMoreImage, png);
        assertEquals(MsgTypeEnum.image, lastAt(LI).getMsgType());
        lastRow(chat).findViewById(R.id.ivMsgImage).performClick();
        assertEquals(PreviewActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendsVideoThatPlaysInThePlayer() throws Exception {
        NavigationActivity chat = chat();
        File mp4 = new File(app().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // The clip is 2048 zero bytes, so its length comes only from the media info registered
            // below.
            out.write(new byte[2048]);
        }
        // ShadowMediaPlayer reports 5000 ms for this URI with no preparation delay, and the row
        // must show that as 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(mp4)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        pick(chat, R.id.ivMoreVideo, mp4);
        assertEquals(MsgTypeEnum.video, lastAt(LI).getMsgType());
        assertEquals("00:05", ((TextView) lastRow(chat).findViewById(R.id.tvMsgVideo)).getText().toString());
        lastRow(chat).findViewById(R.id.ivMsgVideo).performClick();
        NavigationActivity player = started(chat, NavigationActivity.class);
        idle(300);
        assertTrue(fragment(player) instanceof CommonPlayerFragment);
        Player exo = ((PlayerView) player.findViewById(R.id.playerView)).getPlayer();
        // The player must start on its own and must play a URI whose path ends in the sent file's
        // name.
        assertTrue(exo.getPlayWhenReady());
        assertTrue(exo.getCurrentMediaItem().playbackProperties.uri.toString(), exo.getCurrentMediaItem().playbackProperties.uri.getPath().endsWith("clip.mp4"));
    }

    static void touch(View v, int action, boolean inside) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // x is the horizontal centre of the view. y is the vertical centre when inside is true,
        // otherwise 200 px above the view's top, which stands for a finger slid off the button.
        float x = at[0] + v.getWidth() / 2f, y = inside ? at[1] + v.getHeight() / 2f : at[1] - 200;
        // The event has meta state 0 and is recycled after dispatch, as events from
        // MotionEvent.obtain must be.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void recordsVoiceWhileHeldAndPlaysIt() throws Exception {
        NavigationActivity chat = chat();
        click(chat, R.id.ivAudio);
        View speak = chat.findViewById(R.id.tvSpeak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        touch(speak, MotionEvent.ACTION_DOWN, true);
        // Holding the button for 2200 ms must show the speaking panel, the release prompt and a
        // timer reading 00:02.
        idle(2200);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llAudioSpeaking).getVisibility());
        assertEquals("松开 结束", ((TextView) speak).getText().toString());
        assertEquals("00:02", ((TextView) chat.findViewById(R.id.tvAudioTime)).getText().toString());
        touch(speak, MotionEvent.ACTION_UP, true);
        idle(300);
        assertEquals(View.GONE, chat.findViewById(R.id.llAudioSpeaking).getVisibility());
        assertEquals(MsgTypeEnum.audio, lastAt(LI).getMsgType());
        View row = lastRow(chat);
        // The attachment must last at least 2000 ms, and the row shows it as seconds from
        // NimCommonUtil followed by a double quote.
        long duration = ((AudioAttachment) lastAt(LI).getAttachment()).getDuration();
        assertTrue(duration >= 2000);
        assertEquals(NimCommonUtil.INSTANCE.getSecondsByMilliseconds(duration) + "\"",
                ((TextView) row.findViewById(R.id.tvMsgAudio)).getText().toString());
        row.findViewById(R.id.llMsgAudio).performClick();
        ImageView icon = row.findViewById(R.id.ivMsgAudio);
        // Tapping the row plays the voice and swaps in an AnimationDrawable. After 3000 ms the
        // plain icon must be back.
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);
        idle(3000);
        assertFalse(icon.getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void slidingOutCancelsAndTheLimitAsksToSend() throws Exception {
        NavigationActivity chat = chat();
        click(chat, R.id.ivAudio);
        View speak = chat.findViewById(R.id.tvSpeak);
        touch(speak, MotionEvent.ACTION_DOWN, true);
        idle(1200);
        // Moving outside the button turns the cancel tip opaque red (0xFFFF0000), and releasing
        // there must hide the panel and send nothing.
        touch(speak, MotionEvent.ACTION_MOVE, false);
        assertEquals(0xFFFF0000, ((TextView) chat.findViewById(R.id.tvAudioCancelTip)).getCurrentTextColor());
        touch(speak, MotionEvent.ACTION_UP, false);
        idle(300);
        assertEquals(View.GONE, chat.findViewById(R.id.llAudioSpeaking).getVisibility());
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.listMsg)).getAdapter().getItemCount());

        // The first pass cancels the limit dialog and checks that nothing was sent. The second
        // pass leaves the dialog open for confirmDialog below.
        for (int i = 0; i < 2; i++) {
            touch(speak, MotionEvent.ACTION_DOWN, true);
            // 121 s goes past the 120-second length the sent row shows at the end, so the limit is
            // reached while the finger is still down.
            ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
            idle(1500);
            assertTrue(dialogTexts().toString(), dialogTexts().contains("录音达到最大时间，是否发送？"));
            // The dialog must still be open after the release, since it is cancelled or confirmed
            // only afterwards.
            touch(speak, MotionEvent.ACTION_UP, true);
            if (i == 0) {
                ShadowDialog.getLatestDialog().findViewById(R.id.tvMessageCancel).performClick();
                idle(300);
                assertEquals(0, ((RecyclerView) chat.findViewById(R.id.listMsg)).getAdapter().getItemCount());
            }
        }
        confirmDialog();
        idle(300);
        assertEquals(MsgTypeEnum.audio, lastAt(LI).getMsgType());
        assertEquals("120\"", ((TextView) lastRow(chat).findViewById(R.id.tvMsgAudio)).getText().toString());
    }
}
