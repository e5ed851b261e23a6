/*
 * Runs a simulated chat with a randomly named talker whose replies are random canned strings from
 * resources. sendMessageCasual shows the user's text and asks receiveMessageCasual for a delayed
 * reply, and addMessageCasual renders every bubble. The counters and the isTyping flag are shared
 * with delayed main-thread callbacks, and together they decide when replies stop and when the
 * talker leaves.
 */
package com.zenremex.mycommun;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class CasualChatActivity extends AppCompatActivity {
    ImageView ivSendCasual;
    TextView tvNameCasual;
    ScrollView scrollCasual;
    EditText etMessageCasual;
    LinearLayout llMessagesCasual;
    String[] theMessages;
    String nameCasual;
    int numOfMessagesSentCasual;
    int numOfAnswersReceivedCasual;
    /**
     * Drawn from 12 to 18 at start. The send whose count equals it makes the talker leave instead
     * of being shown.
     */
    int talkerGoAwayThresholdCasual;
    /**
     * True from scheduling a reply until that reply is added, so at most one reply is pending at a
     * time.
     */
    boolean isTyping;
    boolean isBackPressed;

    public enum CasualMessagesTypes{
        CasualIncoming,
        CasualOutgoing,
        CasualSystem,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_casual_chat);
        initCasual();
    }

    private void initCasual(){
        numOfMessagesSentCasual = 0;
        numOfAnswersReceivedCasual = 0;
        talkerGoAwayThresholdCasual = CasualRandomizer.getCasualRandomNumber(12,18);
        isTyping = false;
        String[] namesCasual = getResources().getStringArray(R.array.casual_names);
        nameCasual = namesCasual[CasualRandomizer.getCasualRandomNumber(0, namesCasual.length - 1)];
        theMessages = getResources().getStringArray(R.array.casual_messages);

        ivSendCasual = findViewById(R.id.ivСasualSendMessage);
        tvNameCasual = findViewById(R.id.tvСasualChatName);
        etMessageCasual = findViewById(R.id.etСasualInput);
        llMessagesCasual = findViewById(R.id.llChitСasualMess);
        scrollCasual = findViewById(R.id.svСasual);

        tvNameCasual.setText(nameCasual);
        ivSendCasual.setOnClickListener(v -> sendMessageCasual());
    }

    private void sendMessageCasual(){
        String text = etMessageCasual.getText().toString().trim();
        if (text.isEmpty()) return;
        // Counted before the threshold checks, so every non-empty send moves toward the leave
        // point even when it gets no reply.
        numOfMessagesSentCasual++;
        etMessageCasual.setText("");
        if(numOfMessagesSentCasual>talkerGoAwayThresholdCasual) return;
        if(numOfMessagesSentCasual==talkerGoAwayThresholdCasual){
            // The leave cannot overlap a pending reply, so the count is rolled back and the next
            // send retries the leave. For example, with threshold 12, a 12th send while typing
            // resets the count to 11.
            if(isTyping) {
                numOfMessagesSentCasual--;
                return;
            }
            // The leave notice replaces the user's last text, which is never shown, and appears
            // after 1.5 to 2.25 s.
            new Handler().postDelayed(() -> addMessageCasual(getString(R.string.casual_leave,nameCasual),CasualMessagesTypes.CasualSystem), CasualRandomizer.getCasualRandomNumber(1500,2250));
            return;
        }
        addMessageCasual(text,CasualMessagesTypes.CasualOutgoing);
        receiveMessageCasual();
    }

    private void receiveMessageCasual(){
        // Replies are capped at five in total, so later messages get no answer.
        if(numOfAnswersReceivedCasual==5) return;
        if(isTyping) return;
        isTyping = true;
        // The typing label shows at 3 to 5 s and the reply lands at 6 to 9 s. Since 5000 is below
        // 6000, the label always appears before the reply clears it.
        new Handler().postDelayed(() -> tvNameCasual.setText(getString(R.string.casual_typing,nameCasual)),CasualRandomizer.getCasualRandomNumber(3000,5000));
        new Handler().postDelayed(() -> {
            tvNameCasual.setText(nameCasual);
            addMessageCasual(theMessages[CasualRandomizer.getCasualRandomNumber(0,theMessages.length-1)],CasualMessagesTypes.CasualIncoming);
            numOfAnswersReceivedCasual++;
            isTyping = false;
        },CasualRandomizer.getCasualRandomNumber(6000,9000));
    }

    private void addMessageCasual(String text, CasualMessagesTypes who){
        View viewCasual = View.inflate(getApplicationContext(), who == CasualMessagesTypes.CasualOutgoing ? R.layout.casual_chat_mes_user : who == CasualMessagesTypes.CasualIncoming ? R.layout.casual_chat_mes_talker : R.layout.casual_chat_mes_system,null);
        TextView tvMessage = viewCasual.findViewById(R.id.tvСasualChatMessage);
        tvMessage.setText(text);
        viewCasual.setId(View.generateViewId());
        llMessagesCasual.addView(viewCasual);
        // Posted so the scroll runs after the new view is laid out and reaches the real bottom.
        scrollCasual.post(()->scrollCasual.fullScroll(View.FOCUS_DOWN));
    }

    @Override
    public void onBackPressed() {
        if(isBackPressed){
            // Opens a fresh search screen rather than returning to one, because the search screen
            // finishes itself.
            startActivity(new Intent(this, CasualFindActivity.class));
            finish();
            return;
        }
        isBackPressed = true;
        Toast.makeText(this,getString(R.string.casual_leave_me), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(() -> isBackPressed = false,2000);
    }
}
