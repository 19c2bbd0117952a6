/*
 * Builds share intents for text and images and copies text to the clipboard. The four-argument
 * share overloads turn their input into an optional image Uri: a file path through UriUtils, a
 * Bitmap through MediaStore. They all end in the five-argument share, which sets the MIME type and
 * opens the system chooser. The direct-app path works differently: shareWechatFriend and
 * shareWechatMoment check their input, then shareWechat targets one fixed component with no
 * chooser. No state is kept between calls.
 */
package com.lib.base.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.blankj.utilcode.util.UriUtils;

import java.io.File;

public class ShareUtil {

    /**
     * 分享
     */
    public static void share(Context context, String title, String content, String imgFilePath) {
        File file = null;
        if (!TextUtils.isEmpty(imgFilePath)) {
            file = new File(imgFilePath);
        }
        // A missing path, a nonexistent file or a directory all fall back to a text-only share, so
        // a bad path never blocks sharing.
        if(file != null && file.exists() && file.isFile()) {
            share(context, title, content, UriUtils.file2Uri(file));
        }else {
            share(context, title, content);
        }
    }

    /**
     * 分享
     */
    public static void share(Context context, String title, String content, Bitmap imageBitmap) {
        if (imageBitmap != null) {
            // The bitmap is written into the shared MediaStore images collection first, so each
            // call leaves a new gallery entry behind. If that fails, the text alone is shared.
            String imageUrl = MediaStore.Images.Media.insertImage(context.getContentResolver(), imageBitmap, null, null);
            share(context, title, content, imageUrl == null ? null : Uri.parse(imageUrl));
        } else {
            share(context, title, content);
        }
    }

    /**
     * 分享文字及图片
     */
    public static void share(Context context, String title, String content, Uri imageUri) {
        // Both short overloads pass an empty chooser title, so the chooser shows no custom
        // heading.
        share(context, "", title, content, imageUri);
    }

    /**
     * 仅分享文字
     */
    public static void share(Context context, String title, String content) {
        share(context, "", title, content, null);
    }

    /**
     * 分享
     */
    public static void share(Context context, String title_choose, String title, String content, Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        if (imageUri == null) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity. It is set on both
        // intents, but only the chooser wrapper is started.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, title_choose).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * 分享到好友,仅可用于文字或仅用于图片
     */
    public static void shareWechatFriend(Context context, String content, Bitmap imageBitmap){
        // Friend sharing accepts text alone, an image alone or both, and refuses only when both
        // are absent.
        if (TextUtils.isEmpty(content)&&imageBitmap==null){
            ToastUtil.show("分享失败，分享数据为空");
            return;
        }
        shareWechat(context,content,imageBitmap,"com.tencent.mm.ui.tools.ShareImgUI");
    }

    /**
     * 分享到朋友圈，仅可用于图片
     */
    public static void shareWechatMoment(Context context, String content, Bitmap imageBitmap){
        // Moment sharing requires an image. Text is optional and is attached only if present.
        if (imageBitmap==null){
            ToastUtil.show("分享失败，分享数据为空");
            return;
        }
        shareWechat(context,content,imageBitmap,"com.tencent.mm.ui.tools.ShareToTimeLineUI");
    }

    /**
     * The component is set explicitly, so no chooser appears. If that package is absent,
     * ActivityNotFoundException is caught and shown as a toast. Any other exception, including one
     * from writing the image, is reported with its toString text.
     */
    public static void shareWechat(Context context,String content,Bitmap imageBitmap,String targetClass){
        try {
            Intent wechatIntent = new Intent(Intent.ACTION_SEND);
            wechatIntent.setComponent(new ComponentName("com.tencent.mm", targetClass));
            if (!TextUtils.isEmpty(content)){
                wechatIntent.putExtra(Intent.EXTRA_TEXT,content);
                wechatIntent.putExtra("Kdescription", content);
            }
            if (imageBitmap!=null){
                Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), imageBitmap, null, null));
                wechatIntent.setType("image/*");
                wechatIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            }
            wechatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(wechatIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtil.show("分享失败，您需要安装微信客户端");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show("分享失败，"+e.toString());
        }

    }

    /**
     * Empty or null text is ignored. The clip uses the fixed label "Label", and a null clipboard
     * service is skipped silently.
     */
    public static void copy(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", text);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clip);
        }
    }

}
