/*
 * Tests of the parent message board. setUp posts one inbound SMS from a parent to the test server,
 * so each test starts with exactly one message to list. messages() opens the board from the
 * drawer, presses Submit and waits for rows. The tests check the row fields, then check that an
 * empty period clears earlier rows. They also follow the reply path: from a row to a comment
 * dialog, then to a reply dialog whose send lands on the server.
 */
package com.telvavan.infoviewsims.shell;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.ReplyMessageDialog;
import com.telvavan.infoviewsims.dialog.SchoolNotificationCommentDialog;
import com.telvavan.infoviewsims.fragment.ParentMsgBoard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reading parents' messages and replying to one. */
@RunWith(RobolectricTestRunner.class)
public class MessageBoardTest {

    @Before
    public void setUp() throws Exception {
        Shell.noPing();
        TestApp.startServer();
        // Sender, Reciever and Date are the fields read back from the row. The UTC date
        // 2026-10-02T08:00 is expected on the row as 02/10/2026, day first.
        TestApp.post("school/inbound_message_log", "{\"School_Identifier\":1,\"Sender\":\"Efua Boateng\","
                + "\"Message\":\"Kwame will be absent on Friday.\",\"Message_Channel\":\"SMS\","
                + "\"Date\":\"2026-10-02T08:00:00.000Z\",\"Organization_Identifier\":\"\",\"Message_s3_URL\":\"\","
                + "\"Student_Identifier\":1,\"Classroom_Identifier\":1,\"Course_Identifier\":\"\",\"Course_Name\":\"\","
                + "\"Reciever\":\"Ama Mensah\"}");
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** Opens the board from the drawer and fetches the term's messages; returns the rows. */
    private static LinearLayout messages(MainActivity main) {
        TestApp.openDrawerRow(main, main.getString(R.string.sims_dashboard_parentmsgboard));
        View board = ((ParentMsgBoard) TestApp.screen(main)).getView();
        // Submit is pressed with the board's default period, and the wait returns once at least
        // one row is built.
        board.findViewById(R.id.btnsubmit).performClick();
        LinearLayout rows = board.findViewById(R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void listsParentMessages() {
        LinearLayout rows = messages(TestApp.login());
        // Exactly one row, matching the single message posted in setUp.
        assertEquals(1, rows.getChildCount());
        assertEquals("Efua Boateng", ((TextView) rows.getChildAt(0).findViewById(R.id.tvsender)).getText().toString());
        assertEquals("Ama Mensah", ((TextView) rows.getChildAt(0).findViewById(R.id.tvreceive)).getText().toString());
        assertEquals("02/10/2026", ((TextView) rows.getChildAt(0).findViewById(R.id.tvdate)).getText().toString());
    }

    @Test
    public void emptyPeriodClearsEarlierRows() {
        MainActivity main = TestApp.login();
        LinearLayout rows = messages(main);
        // January 2020 is before the posted message's date. Submitting it must empty the same
        // LinearLayout that the first fetch filled.
        TestApp.submitPeriod(TestApp.screen(main).getView(), "01/01/2020", "31/01/2020");
        TestApp.settle();
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void repliesToParentMessage() {
        MainActivity main = TestApp.login();
        // A row click opens a dialog tagged "dialog"; its Update button then opens the reply
        // dialog tagged "dialog1".
        messages(main).getChildAt(0).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SchoolNotificationCommentDialog);
        View comment = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("Kwame will be absent on Friday.", ((TextView) comment.findViewById(R.id.tvmessage)).getText().toString());
        comment.findViewById(R.id.btnupdate).performClick();
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog1") instanceof ReplyMessageDialog);
        View reply = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog1")).getView();

        // A send with an empty etmsg is refused with the "enter message" toast before any text is
        // set.
        reply.findViewById(R.id.btnsend).performClick();
        assertEquals(main.getString(R.string.enter) + " " + main.getString(R.string.message),
                TestApp.toast());
        ((EditText) reply.findViewById(R.id.etmsg)).setText("Thank you, noted.");
        reply.findViewById(R.id.btnsend).performClick();
        // The reply is written to school_notification/lg; the test reads the first record stored
        // there.
        TestApp.waitUntil(() -> TestApp.server.records("school_notification/lg").size() > 0);
        JsonObject sent = TestApp.server.records("school_notification/lg").get(0).getAsJsonObject();
        assertEquals("Thank you, noted.", sent.get("Notification_Message").getAsString());
        // Reply_Indicator is "1" for this send, and Student_Identifier is an array whose first
        // entry is the message's student 1.
        assertEquals("1", sent.get("Reply_Indicator").getAsString());
        assertEquals(1, sent.getAsJsonArray("Student_Identifier").get(0).getAsInt());
    }
}
