/*
 * Drives the screens that move pupils between classrooms and that manage student groups, checking
 * both the widgets shown and the records the test server receives. Each test opens a screen from
 * the hub, fills its dropdowns and rows, and submits. It then either reloads another list or reads
 * the last record posted under a server path through last. beforeLogin adds a second group with
 * identifier 5, so the group-move tests have a destination next to Science Club, whose identifier
 * they expect to be 1. Counts such as two Basic 4 pupils and one Science Club member rest on the
 * seeded school data.
 */
package com.telvavan.infoviewsims.student;

import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;

import org.junit.Test;

/** Move students to a classroom, assign to a group (both seen in the lists reloaded), move between groups, group list and removal. */
public class StudentGroupTest extends StudentTestBase {

    /**
     * Runs before login, so the extra group is already on the server when any screen loads its
     * group lists; its identifier, 5, is the destination the group-move test asserts.
     */
    @Override
    protected void beforeLogin() throws Exception {
        TestApp.post("school/groups", "{\"School_Group_Identifier\":5,\"Group_Name\":\"Debate Club\",\"Group_Description\":\"\",\"Group_Type\":\"Student\","
                + "\"School_Identifier\":1}");
    }

    /**
     * Returns the most recently stored record under a server path, or null when nothing has been
     * stored there. The null lets tests wait for a post to arrive, or confirm that none was sent.
     */
    static JsonObject last(String path) {
        JsonArray a = TestApp.server.records(path);
        return a.size() == 0 ? null : a.get(a.size() - 1).getAsJsonObject();
    }

    /**
     * A move needs a destination that differs from the source: Basic 4 to Basic 4 is refused with
     * a toast, and only after Basic 5 is typed does the submit go on to confirmation.
     */
    @Test
    public void checkedStudentsMoveToTheOtherClassroomAfterConfirmation() {
        Fragment f = hub(R.id.btnmovestudents);
        StudentReportsTest.pick(view(f, R.id.spclassroomfrom), "Basic 4");
        LinearLayout rows = view(f, R.id.llitems);
        // Basic 4 starts with two pupils and only the first is toggled, so exactly one pupil
        // moves.
        assertEquals(2, rows.getChildCount());
        ((ToggleButton) rows.getChildAt(0).findViewById(R.id.btnitems)).setChecked(true);
        ((AutoCompleteTextView) view(f, R.id.spclassroomto)).setText("Basic 4");
        view(f, R.id.btnsubmit).performClick();
        // Choosing the same classroom as source and destination is refused before any confirmation
        // appears.
        assertEquals(str(R.string.select_classfromto), TestApp.toast());
        ((AutoCompleteTextView) view(f, R.id.spclassroomto)).setText("Basic 5");
        view(f, R.id.btnsubmit).performClick();
        TestApp.confirm();
        // The list emptying marks the move as complete, and waiting for it keeps the reload and
        // the next pick from racing the move.
        TestApp.waitUntil(() -> rows.getChildCount() == 0);
        TestApp.settle(); // the screen reloads the school's students
        // The same rows container is refilled when the source changes, so the earlier reference
        // still counts the new list.
        StudentReportsTest.pick(view(f, R.id.spclassroomfrom), "Basic 5");
        assertEquals(2, rows.getChildCount()); // Yaw and the moved student
    }

    /**
     * Submitting with a group chosen but no students is refused with select_onestudent; btnadd
     * then adds a row whose classroom pick opens a picker dialog.
     */
    @Test
    public void studentsChosenInThePickerAreAssignedToTheGroup() {
        Fragment f = hub(R.id.btnassignstudentgroup);
        ((AutoCompleteTextView) view(f, R.id.spngroup)).setText("Science Club");
        view(f, R.id.btnsubmit).performClick();
        assertEquals(str(R.string.select_onestudent), TestApp.toast());
        view(f, R.id.btnadd).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        StudentReportsTest.pick(rows.getChildAt(0).findViewById(R.id.spclassroom), "Basic 4");
        // The picker is a dialog fragment found by its tag, and it appears only after the
        // classroom is picked, so the test waits for it.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("dialog");
        LinearLayout items = picker.getView().findViewById(R.id.llayout);
        assertEquals(2, items.getChildCount());
        // Ticks the second of Basic 4's two pupils, so the group gains exactly one member.
        items.getChildAt(1).findViewById(R.id.chkitem).performClick();
        picker.getView().findViewById(R.id.btndone).performClick();
        // The condition is already true, so this call only gives waitUntil one pass between Done
        // and the submit.
        TestApp.waitUntil(() -> true);
        view(f, R.id.btnsubmit).performClick();
        // Leaving the assign screen is the sign that the assignment was saved; the group list is
        // then opened afresh.
        TestApp.waitUntil(() -> current() != f);
        Fragment list = hub(R.id.btnstudentsbygroup);
        StudentReportsTest.pick(view(list, R.id.spnselectgroup), "Science Club");
        LinearLayout members = view(list, R.id.llayout);
        TestApp.waitUntil(() -> members.getChildCount() == 2); // Kwame and the one assigned
    }

    /** The second row's pupil is chosen before the first row's: both rows' pupils join the group. */
    @Test
    public void eachRowKeepsItsOwnStudentsWhateverOrderTheyAreChosenIn() {
        Fragment f = hub(R.id.btnassignstudentgroup);
        ((AutoCompleteTextView) view(f, R.id.spngroup)).setText("Science Club");
        view(f, R.id.btnadd).performClick();
        LinearLayout rows = view(f, R.id.llayout);
        // One btnadd click leaves two rows, so each row has its own classroom and picker.
        assertEquals(2, rows.getChildCount());
        // Filling the second row first checks that a later row's choice neither overwrites nor
        // lands in the first row's students.
        choose(rows.getChildAt(1), "Basic 5", 0); // Yaw
        choose(rows.getChildAt(0), "Basic 4", 1); // Abena
        view(f, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> current() != f);
        Fragment list = hub(R.id.btnstudentsbygroup);
        StudentReportsTest.pick(view(list, R.id.spnselectgroup), "Science Club");
        LinearLayout members = view(list, R.id.llayout);
        TestApp.waitUntil(() -> members.getChildCount() == 3); // Kwame, Yaw and Abena
    }

    /** In the row: the classroom, then the picker's pupil at index and Done. */
    private void choose(android.view.View row, String classroom, int index) {
        StudentReportsTest.pick(row.findViewById(R.id.spclassroom), classroom);
        // Waits for both the dialog and its view, because findViewById on a picker whose view is
        // not yet created would throw a NullPointerException.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null
                && main.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
        Fragment picker = main.getSupportFragmentManager().findFragmentByTag("dialog");
        LinearLayout items = picker.getView().findViewById(R.id.llayout);
        items.getChildAt(index).findViewById(R.id.chkitem).performClick();
        picker.getView().findViewById(R.id.btndone).performClick();
        // Waiting for the dialog to close keeps the next row's pick from finding this stale picker
        // under the same tag.
        TestApp.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    /**
     * Science Club has one member, identifier 1; moving that member to Debate Club must post a
     * move from group 1 to group 5 with the member in its list.
     */
    @Test
    public void checkedMemberMovesToTheOtherGroup() {
        Fragment f = hub(R.id.btnmovestudentgroup);
        StudentReportsTest.pick(view(f, R.id.spclassroomfrom), "Science Club");
        LinearLayout rows = view(f, R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((ToggleButton) rows.getChildAt(0).findViewById(R.id.btnitems)).setChecked(true);
        ((AutoCompleteTextView) view(f, R.id.spclassroomto)).setText("Debate Club");
        view(f, R.id.btnsubmit).performClick();
        // The result is read from the server record rather than the screen, because the assertions
        // are about the identifiers that were posted.
        TestApp.waitUntil(() -> last("school/move_member_from_group") != null);
        JsonObject m = last("school/move_member_from_group");
        // Identifiers are compared as strings, so the check passes whether the value was posted as
        // a number or as a string.
        assertEquals("1", m.get("From_School_Group_Identifier").getAsString());
        assertEquals("5", m.get("To_School_Group_Identifier").getAsString());
        assertEquals(1, m.getAsJsonArray("Member_Identifier").get(0).getAsInt());
    }

    /** Science Club's members listed, then Debate Club typed over the "from" group without picking it: nothing is moved. */
    @Test
    public void membersListedForOneGroupAreNotMovedOutOfAnotherTypedInItsPlace() {
        Fragment f = hub(R.id.btnmovestudentgroup);
        StudentReportsTest.pick(view(f, R.id.spclassroomfrom), "Science Club");
        LinearLayout rows = view(f, R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((ToggleButton) rows.getChildAt(0).findViewById(R.id.btnitems)).setChecked(true);
        ((AutoCompleteTextView) view(f, R.id.spclassroomfrom)).setText("Debate Club");
        ((AutoCompleteTextView) view(f, R.id.spclassroomto)).setText("Science Club");
        // Typing over the from field without picking an entry leaves the listed rows tied to
        // Science Club, so the submit must be refused with the first groupfrom message.
        view(f, R.id.btnsubmit).performClick();
        assertEquals(main.getResources().getStringArray(R.array.groupfrom)[0], TestApp.toast());
        // Settling before the server check means the null is a true absence, not a post still on
        // its way.
        TestApp.settle();
        assertEquals(null, last("school/move_member_from_group"));
    }

    @Test
    public void groupListShowsMembersAndRemovesTheCheckedOne() {
        // Deleting from the group list is checked through a group-move record, because that is
        // what the delete button posts.
        Fragment f = hub(R.id.btnstudentsbygroup);
        StudentReportsTest.pick(view(f, R.id.spnselectgroup), "Science Club");
        LinearLayout rows = view(f, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.chkbox)).setChecked(true);
        view(f, R.id.btndelete).performClick();
        TestApp.confirm();
        TestApp.waitUntil(() -> last("school/move_member_from_group") != null);
        // Member 1 is Science Club's only listed member, and it is the one that was checked.
        assertEquals(1, last("school/move_member_from_group").getAsJsonArray("Member_Identifier").get(0).getAsInt());
    }
}
