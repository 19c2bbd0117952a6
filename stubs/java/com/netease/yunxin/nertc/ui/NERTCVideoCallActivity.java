// Stand-in for the NERTC call kit's one-to-one call screen (MsgChatFragment call buttons, ConfigIM):
// shows whom it calls and a hang-up button that finishes.
package com.netease.yunxin.nertc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.netease.yunxin.nertc.model.UserModel;

public class NERTCVideoCallActivity extends AppCompatActivity {
    private static final String EXTRA_CALLEE = "callee";
    private static final String EXTRA_AUDIO = "audio";

    public static void startAudioCallOther(Context context, UserModel callee) {
        start(context, callee, true);
    }

    public static void startCallOther(Context context, UserModel callee) {
        start(context, callee, false);
    }

    private static void start(Context context, UserModel callee, boolean audio) {
        Intent intent = new Intent(context, NERTCVideoCallActivity.class);
        intent.putExtra(EXTRA_CALLEE, callee);
        intent.putExtra(EXTRA_AUDIO, audio);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserModel callee = (UserModel) getIntent().getSerializableExtra(EXTRA_CALLEE);
        boolean audio = getIntent().getBooleanExtra(EXTRA_AUDIO, false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        info.setText((audio ? "语音通话" : "视频通话") + "\n" + callee.nickname + "\n" + callee.imAccid);
        root.addView(info);
        Button hangUp = new Button(this);
        hangUp.setText("挂断");
        hangUp.setOnClickListener(v -> finish());
        root.addView(hangUp);
        // Nothing is dialled or signalled to the callee, unlike the call kit's screen, which
        // places the call.
        setContentView(root);
    }
}
