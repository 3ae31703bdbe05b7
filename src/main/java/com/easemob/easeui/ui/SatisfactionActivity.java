/*
 * Sends the stars and comment to the "toChatUsername" peer as a hidden text message. Its "weichat"
 * attribute carries control type "enquiry" with those values. For an agent's invitation, the
 * invitation's id goes along as inviteId. The stored invitation is then flagged with
 * ATTR_EVALUATED, which the invitation row reads to turn off its button.
 */
package com.easemob.easeui.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.easemob.easeui.R;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.Message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rates the service: stars and a comment go to the service as a hidden message. Opened from the
 * chat's menu by the user (isInitiative) or from an agent's invitation (msgId), which is then
 * marked as rated. The result is RESULT_OK once sent.
 */
public class SatisfactionActivity extends EaseBaseActivity {
    /**
     * Boolean attribute on the invitation message; ChatRowEvaluation reads it to show the row as
     * rated.
     */
    public static final String ATTR_EVALUATED = "evaluated";

    private RatingBar ratingBar;
    private EditText commentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_activity_satisfaction);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        commentView = (EditText) findViewById(R.id.edittext);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String toChatUsername = getIntent().getStringExtra("toChatUsername");
        // isInitiative defaults to true, so msgId is read only when a caller passes false;
        // otherwise inviteId stays null.
        String inviteId = getIntent().getBooleanExtra("isInitiative", true) ? null : getIntent().getStringExtra("msgId");
        Message message = Message.createTxtSendMessage(getString(R.string.ease_satisfaction_title), toChatUsername);
        try {
            JSONObject args = new JSONObject();
            // The rating is truncated to whole stars: 3.5 becomes 3.
            args.put("summary", (int) ratingBar.getRating());
            args.put("detail", commentView.getText().toString());
            args.put("inviteId", inviteId);
            JSONObject weichat = new JSONObject();
            weichat.put("ctrlType", "enquiry");
            weichat.put("ctrlArgs", args);
            message.setAttribute("weichat", weichat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.setAttribute("hide_message", true);
        ChatClient.getInstance().chatManager().sendMessage(message);
        if (inviteId != null) {
            Message invitation = ChatClient.getInstance().chatManager().getConversation(toChatUsername).getMessage(inviteId);
            if (invitation != null) {
                invitation.setAttribute(ATTR_EVALUATED, true);
            }
        }
        toast(getString(R.string.ease_satisfaction_thanks));
        setResult(RESULT_OK);
        finish();
    }
}
