// Stand-in for the NERTC call kit's team call screen (MsgChatFragment call buttons, ConfigIM):
// shows the team and the accounts it calls and a hang-up button that finishes.
package com.netease.yunxin.nertc.ui.team;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class TeamG2Activity extends AppCompatActivity {
    private static final String EXTRA_RECEIVED = "receivedCall";
    private static final String EXTRA_TEAM_ID = "teamId";
    private static final String EXTRA_ACCOUNTS = "accounts";
    private static final String EXTRA_TEAM_NAME = "teamName";

    // Does nothing without a context.
    public static void startActivity(Context context, boolean receivedCall, String teamId,
                                     ArrayList<String> accounts, String teamName) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, TeamG2Activity.class);
        intent.putExtra(EXTRA_RECEIVED, receivedCall);
        intent.putExtra(EXTRA_TEAM_ID, teamId);
        intent.putStringArrayListExtra(EXTRA_ACCOUNTS, accounts);
        intent.putExtra(EXTRA_TEAM_NAME, teamName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ArrayList<String> accounts = intent.getStringArrayListExtra(EXTRA_ACCOUNTS);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        info.setText((intent.getBooleanExtra(EXTRA_RECEIVED, false) ? "群通话来电" : "群通话")
                + "\n" + intent.getStringExtra(EXTRA_TEAM_NAME)
                + "\n" + intent.getStringExtra(EXTRA_TEAM_ID)
                + "\n" + TextUtils.join(", ", accounts));
        root.addView(info);
        Button hangUp = new Button(this);
        hangUp.setText("挂断");
        hangUp.setOnClickListener(v -> finish());
        root.addView(hangUp);
        // Neither starts nor answers a team call, and receivedCall only changes the label, whereas
        // the call kit's screen invites or accepts.
        setContentView(root);
    }
}
