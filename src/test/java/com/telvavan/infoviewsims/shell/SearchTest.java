/*
 * Tests of the search dialog opened from the action bar. A task search matches a drawer label and
 * opens that screen only for a user with permission; otherwise a toast appears and the dialog
 * stays. A people search lists students once the student list is loaded. row() finds a result by
 * its text, and each test then checks the open screen, the fragment tagged "dialog" and any toast.
 */
package com.telvavan.infoviewsims.shell;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.fragment.administration.AdministrationFragment;
import com.telvavan.infoviewsims.fragment.student.StudentDashboardFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Task search and people search, from the action bar's search icon. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Shell.noPing();
        TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** The result row whose text view shows this text. */
    static View row(View dialog, int textId, String text) {
        LinearLayout rows = dialog.findViewById(R.id.llayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString().trim().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void taskSearchOpensPermittedScreen() {
        MainActivity main = TestApp.login();
        String label = main.getString(R.string.sims_dashboard_administration);
        // The query is the label's first six characters in lower case, so for a label starting
        // "Administration" it is "admini". This checks that a partial, lower-case query still
        // finds the row.
        View dialog = TestApp.openSearch(main, R.id.rbtask, label.substring(0, 6).toLowerCase());
        row(dialog, R.id.tvsearch, label).performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof AdministrationFragment);
        // On success the search dialog is dismissed; the refusal case below expects it to remain.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void taskSearchRefusesScreenWithoutPermission() {
        // A different login, one whose permissions refuse the Administration screen.
        MainActivity main = TestApp.login("kowusu", "teacher123");
        String label = main.getString(R.string.sims_dashboard_administration);
        View dialog = TestApp.openSearch(main, R.id.rbtask, label);
        row(dialog, R.id.tvsearch, label).performClick();
        assertEquals(main.getString(R.string.permissionmsg), TestApp.toast());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(TestApp.screen(main) instanceof AdministrationFragment);
    }

    @Test
    public void peopleSearchOpensStudent() {
        MainActivity main = TestApp.login();
        // The people search reads the loaded student list, so the test waits for it before typing.
        TestApp.waitUntil(() -> com.telvavan.infoviewsims.model.Student.arrStudentlist.size() > 0);
        View dialog = TestApp.openSearch(main, R.id.rbdata, "Kw");
        // The two-letter query lists nothing, while the full first name set below does.
        assertEquals(0, ((LinearLayout) dialog.findViewById(R.id.llayout)).getChildCount());
        ((EditText) dialog.findViewById(R.id.edtsearch)).setText("kwame");
        // Two spaces between the names, as the row shows them; row() trims only the ends.
        row(dialog, R.id.tvname, "Kwame  Boateng").performClick();
        TestApp.waitUntil(() -> TestApp.screen(main) instanceof StudentDashboardFragment);
        // The chosen student's id reaches both the screen's arguments and main.studentId.
        assertEquals("1", TestApp.screen(main).getArguments().getString("student_id"));
        assertEquals("1", main.studentId);
    }
}
