// Stand-in for the NetEase IM SDK (com.netease.nimlib): builds messages; the store fills in sender
// and time when they are sent.
package com.netease.nimlib.sdk.msg;

import android.graphics.BitmapFactory;

import com.netease.nimlib.sdk.msg.attachment.AudioAttachment;
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.VideoAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.session.c;

import java.io.File;

public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum type, String text) {
        c msg = new c(sessionId, type, MsgTypeEnum.text, null);
        msg.setContent(text);
        return msg;
    }

    public static IMMessage createImageMessage(String sessionId, SessionTypeEnum type, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        MsgAttachment attachment = new ImageAttachment(file.getAbsolutePath(), options.outWidth, options.outHeight);
        return new c(sessionId, type, MsgTypeEnum.image, attachment);
    }

    public static IMMessage createAudioMessage(String sessionId, SessionTypeEnum type, File file, long duration) {
        return new c(sessionId, type, MsgTypeEnum.audio, new AudioAttachment(file.getAbsolutePath(), duration));
    }

    /**
     * The displayName argument is not used here, so the video attachment gets no display name,
     * unlike the SDK, which stores it on the attachment it builds.
     */
    public static IMMessage createVideoMessage(String sessionId, SessionTypeEnum type, File file, long duration,
                                               int width, int height, String displayName) {
        return new c(sessionId, type, MsgTypeEnum.video,
                new VideoAttachment(file.getAbsolutePath(), duration, width, height));
    }

    public static IMMessage createTipMessage(String sessionId, SessionTypeEnum type) {
        return new c(sessionId, type, MsgTypeEnum.tip, null);
    }

    // A placeholder naming only a session and a time (no uuid, so it is the same as no message).
    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum type, long time) {
        c msg = new c();
        msg.setSessionId(sessionId);
        msg.setSessionType(type);
        msg.setTime(time);
        return msg;
    }
}
