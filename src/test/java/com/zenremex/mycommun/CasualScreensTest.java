/*
 * Robolectric tests for the casual chat screens: the find screen, which checks a name and then
 * opens the chat; the policy page; and the chat, which answers, shows typing and leaves. Time
 * moves only through wait, which idles the paused main looper, so every delay the screens post
 * runs only when a test advances the clock. Tests read the screens through their package-visible
 * fields. started, shared from MainActivityTest, takes the next activity each screen launched.
 */
package com.zenremex.mycommun;

import static com.zenremex.mycommun.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CasualScreensTest {

    /**
     * Advances the main looper's clock by millis and runs every task due by then, so delayed
     * replies and screen changes appear only after this call.
     */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads each row of the chat's message list through its message TextView, in display order, so
     * index 0 is the oldest message.
     */
    static List<String> messages(CasualChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.llMessagesCasual.getChildCount(); i++) {
            ViewGroup message = (ViewGroup) chat.llMessagesCasual.getChildAt(i);
            texts.add(((TextView) message.findViewById(R.id.tvСasualChatMessage)).getText().toString());
        }
        return texts;
    }

    /**
     * Types the text and clicks send as a user would, so the activity's own trimming and blank
     * check apply.
     */
    static void send(CasualChatActivity chat, String text) {
        chat.etMessageCasual.setText(text);
        chat.ivSendCasual.performClick();
    }

    @Test
    public void randomNumbersReachBothBounds() {
        Set<Integer> seen = new HashSet<>();
        // After 300 draws the set must equal {3, 4, 5}, which shows that both bounds are inclusive
        // and that nothing falls outside them.
        for (int i = 0; i < 300; i++) seen.add(CasualRandomizer.getCasualRandomNumber(3, 5));
        assertEquals(new HashSet<>(Arrays.asList(3, 4, 5)), seen);
    }

    @Test
    public void findChecksTheNameThenOpensTheChat() {
        // A name saved earlier must be prefilled into the name field when the screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(CasualFindActivity.CASUAL_NAME, "Old").apply();
        CasualFindActivity find = Robolectric.buildActivity(CasualFindActivity.class).setup().get();
        assertEquals("Old", find.etCasualName.getText().toString());

        // " a " is refused with the invalid-name error and the button stays enabled. " Bob " is
        // then saved trimmed, and the form locks while the search runs.
        find.etCasualName.setText(" a ");
        find.btnCasualSearch.performClick();
        assertEquals(find.getString(R.string.casual_invalid_name), find.etCasualName.getError().toString());
        assertTrue(find.btnCasualSearch.isEnabled());

        find.etCasualName.setText(" Bob ");
        find.btnCasualSearch.performClick();
        assertEquals("Bob", PreferenceManager.getDefaultSharedPreferences(find).getString(CasualFindActivity.CASUAL_NAME, ""));
        assertFalse(find.etCasualName.isEnabled());
        assertFalse(find.btnCasualSearch.isEnabled());
        assertEquals(find.getString(R.string.casual_finding), find.tvCasualCenter.getText().toString());
        // The chat must not start by 2999 ms but must start by 10000 ms (2999 + 7001), so the
        // search delay lies in that window.
        wait(2999);
        assertNull(started(find));
        wait(7001);
        assertEquals(CasualChatActivity.class.getName(), started(find));
        assertTrue(find.isFinishing());

        // started has already taken the chat intent, so this one is the policy screen's, even
        // though the find screen is finishing.
        find.tvCasualPolicy.performClick();
        assertEquals(CasualPolicyActivity.class.getName(), started(find));
    }

    @Test
    public void policyShowsTheFilledInTextAndUpGoesBack() {
        CasualPolicyActivity policy = Robolectric.buildActivity(CasualPolicyActivity.class).setup().get();
        // The page is loaded as HTML data, not as a URL, and no placeholder starting with APP_ may
        // remain in it.
        String html = shadowOf(policy.vwAgreementCasual).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Casual Chat privacy policy"));
        assertTrue(html.contains("17.02.2020"));
        assertFalse(html.contains("APP_"));
        Toolbar toolbar = policy.findViewById(R.id.tbAgreementСasual);
        assertEquals(policy.getString(R.string.casual_policy), toolbar.getTitle().toString());
        // The toolbar's up arrow arrives as android.R.id.home and must be consumed and close the
        // page.
        assertTrue(policy.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(policy.isFinishing());
    }

    @Test
    public void chatAnswersASendAndBackTwiceOpensFind() {
        CasualChatActivity chat = Robolectric.buildActivity(CasualChatActivity.class).setup().get();
        String name = chat.tvNameCasual.getText().toString();
        assertTrue(Arrays.asList(chat.getResources().getStringArray(R.array.casual_names)).contains(name));

        // The blank text is not sent, and the padded text is sent trimmed, so only "hi" appears
        // and the field is cleared.
        send(chat, "   ");
        send(chat, "  hi  ");
        assertEquals(List.of("hi"), messages(chat));
        assertEquals("", chat.etMessageCasual.getText().toString());
        // At 5 s the toolbar shows the typing text. By 9 s the name is back and one reply, taken
        // from theMessages, has been added.
        wait(5000);
        assertEquals(chat.getString(R.string.casual_typing, name), chat.tvNameCasual.getText().toString());
        wait(4000);
        assertEquals(name, chat.tvNameCasual.getText().toString());
        assertEquals(2, messages(chat).size());
        assertTrue(Arrays.asList(chat.theMessages).contains(messages(chat).get(1)));

        // The first back press only warns with a toast. The second opens the find screen and
        // finishes the chat.
        chat.onBackPressed();
        assertEquals(chat.getString(R.string.casual_leave_me), ShadowToast.getTextOfLatestToast());
        assertNull(started(chat));
        chat.onBackPressed();
        assertEquals(CasualFindActivity.class.getName(), started(chat));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void talkerRepliesFiveTimesAndLeavesAtTheThreshold() {
        CasualChatActivity chat = Robolectric.buildActivity(CasualChatActivity.class).setup().get();
        // Each of the 20 sends gets 9 s, enough for one reply. The talker answers only five times,
        // threshold - 1 sends are shown, and the leave text comes last. If the threshold were 8,
        // the list would hold 7 sends, 5 replies and 1 leave text, 13 in all.
        int threshold = chat.talkerGoAwayThresholdCasual;
        for (int i = 1; i <= 20; i++) {
            send(chat, "m" + i);
            wait(9000);
        }
        List<String> texts = messages(chat);
        List<String> replies = Arrays.asList(chat.theMessages);
        assertEquals(5, texts.stream().filter(replies::contains).count());
        assertEquals(threshold - 1, texts.stream().filter(t -> t.startsWith("m")).count());
        assertEquals(chat.getString(R.string.casual_leave, chat.nameCasual), texts.get(texts.size() - 1));
        assertEquals(threshold - 1 + 5 + 1, texts.size());
    }

    @Test
    public void leavingWaitsForThePendingReply() {
        CasualChatActivity chat = Robolectric.buildActivity(CasualChatActivity.class).setup().get();
        int threshold = chat.talkerGoAwayThresholdCasual;
        // Sent without waiting, only the first threshold - 1 messages are shown, and 9 s later
        // exactly one reply follows.
        for (int i = 1; i <= 20; i++) send(chat, "m" + i);
        assertEquals(threshold - 1, messages(chat).size());
        wait(9000);
        assertEquals(threshold, messages(chat).size());

        // The next send makes the talker leave. Nothing appears by 1499 ms, the leave text appears
        // by 2250 ms, and any later send is dropped.
        send(chat, "last");
        wait(1499);
        assertEquals(threshold, messages(chat).size());
        wait(751);
        assertEquals(chat.getString(R.string.casual_leave, chat.nameCasual), messages(chat).get(threshold));
        send(chat, "dropped");
        assertEquals(threshold + 1, messages(chat).size());
    }
}
