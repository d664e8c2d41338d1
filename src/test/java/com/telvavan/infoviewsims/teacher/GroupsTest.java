/*
 * Robolectric tests for the staff/teacher group screens: listing members by group, removing them,
 * moving them between groups and assigning new ones. setUp posts group 70, Gate Staff, with staff
 * 1 as its only member, and group 71, Kitchen Staff, with none. Remove and move are checked
 * through the requests the server records under school/move_member_from_group, read with lastMove.
 * Assign is checked by reopening the by-group screen and finding the new member in group 71.
 * Screens are opened from the hub activity built in setUp, and each test waits for the member rows
 * to appear before ticking any of them.
 */
package com.telvavan.infoviewsims.teacher;

import static org.junit.Assert.*;

import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.telvavan.infoviewsims.R;
import com.telvavan.infoviewsims.TestApp;
import com.telvavan.infoviewsims.activity.MainActivity;
import com.telvavan.infoviewsims.dialog.SelectStaffDialogFragment;
import com.telvavan.infoviewsims.fragment.teacher.AssignStaffTeacherGroup;
import com.telvavan.infoviewsims.fragment.teacher.MoveStaffTeacherGroup;
import com.telvavan.infoviewsims.fragment.teacher.StaffTeacherByGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Staff by group / remove, assign to a group (seen in the group's list), move between groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Hub activity that every screen in these tests is opened from.
     */
    private MainActivity main;

    /**
     * JUnit applies this TestApp rule around each test, setUp included.
     */
    @Rule
    public final TestRule standIn = TestApp.standIn();

    @Before
    public void setUp() throws Exception {
        // Group 70 holds one staff member, so it is the source group for remove and move.
        TestApp.post("school/groups", "{\"School_Group_Identifier\":70,\"Group_Name\":\"Gate Staff\",\"Group_Type\":\"Staff\","
                + "\"Group_Description\":\"\",\"School_Identifier\":1,\"Staff\":[{\"Staff_Identifier\":1,\"Frist_Name\":\"Ama\","
                + "\"Middle_Name\":\"\",\"Last_Name\":\"Mensah\"}]}");
        // Group 71 starts empty, so it serves as the move target and as the group that assign
        // fills.
        TestApp.post("school/groups", "{\"School_Group_Identifier\":71,\"Group_Name\":\"Kitchen Staff\",\"Group_Type\":\"Staff\","
                + "\"Group_Description\":\"\",\"School_Identifier\":1,\"Staff\":[]}");
        main = TeacherNav.openHub();
    }

    /**
     * Reads the first recorded move request. The callers first wait until exactly one request
     * exists, so the first is also the only one; with none recorded, get(0) fails.
     */
    private JsonObject lastMove() {
        return TestApp.server.records("school/move_member_from_group").get(0).getAsJsonObject();
    }

    @Test
    public void staffByGroupListsMembersAndRemovesChecked() {
        StaffTeacherByGroup screen = TeacherNav.open(main, R.id.btnstaffteacherbygroup, StaffTeacherByGroup.class);
        TeacherNav.select(TeacherNav.view(screen, R.id.spngrouptype), "Staff");
        TeacherNav.select(TeacherNav.view(screen, R.id.spngroup), "Gate Staff");
        LinearLayout rows = TeacherNav.view(screen, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        // The double space comes from the empty middle name placed between the first and last
        // names.
        assertEquals("Ama  Mensah", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.tvname)));
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        // Remove sends a move request that has a source group and the ticked member ids.
        TeacherNav.view(screen, R.id.btnremove).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("school/move_member_from_group").size() == 1);
        // The source group id is compared as text, 70, and Member_Identifier is an array whose
        // first entry is staff 1.
        assertEquals("70", lastMove().get("From_School_Group_Identifier").getAsString());
        assertEquals(1, lastMove().getAsJsonArray("Member_Identifier").get(0).getAsInt());
    }

    /** Checked members, then the group's hint chosen: remove sends nothing. */
    @Test
    public void removeAfterChoosingNoGroupSendsNothing() {
        StaffTeacherByGroup screen = TeacherNav.open(main, R.id.btnstaffteacherbygroup, StaffTeacherByGroup.class);
        TeacherNav.select(TeacherNav.view(screen, R.id.spngrouptype), "Staff");
        TeacherNav.select(TeacherNav.view(screen, R.id.spngroup), "Gate Staff");
        LinearLayout rows = TeacherNav.view(screen, R.id.llayout);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        ((CheckBox) rows.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        // Picking the spinner's first entry, the selectgroup hint, must clear the member rows at
        // once, as the next line asserts with no wait.
        TeacherNav.select(TeacherNav.view(screen, R.id.spngroup), main.getResources().getStringArray(R.array.selectgroup)[0]);
        assertEquals(0, rows.getChildCount());
        TeacherNav.view(screen, R.id.btnremove).performClick();
        // settle gives any request that remove might have started time to arrive before the check
        // that none did.
        TestApp.settle();
        assertEquals(0, TestApp.server.records("school/move_member_from_group").size());
    }

    /**
     * Opens the move screen with type Staff and source Gate Staff, then waits for its one member
     * row; each caller picks the target group itself.
     */
    private MoveStaffTeacherGroup openMove() {
        MoveStaffTeacherGroup screen = TeacherNav.open(main, R.id.btnmovestaffteachergroup, MoveStaffTeacherGroup.class);
        TeacherNav.select(TeacherNav.view(screen, R.id.spngrouptype), "Staff");
        TeacherNav.select(TeacherNav.view(screen, R.id.spgroupfrom), "Gate Staff");
        LinearLayout rows = TeacherNav.view(screen, R.id.llitems);
        TestApp.waitUntil(() -> rows.getChildCount() == 1);
        return screen;
    }

    @Test
    public void moveSendsCheckedMembersToOtherGroup() {
        MoveStaffTeacherGroup screen = openMove();
        TeacherNav.select(TeacherNav.view(screen, R.id.spgroupto), "Kitchen Staff");
        LinearLayout rows = TeacherNav.view(screen, R.id.llitems);
        ((ToggleButton) rows.getChildAt(0).findViewById(R.id.btnitems)).setChecked(true);
        assertEquals(main.getString(R.string.total) + ": 1", TeacherNav.text(TeacherNav.view(screen, R.id.tvtotalselected)));
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        TestApp.waitUntil(() -> TestApp.server.records("school/move_member_from_group").size() == 1);
        // The request carries the source 70, the target 71 and the target's group type.
        assertEquals("70", lastMove().get("From_School_Group_Identifier").getAsString());
        assertEquals("71", lastMove().get("To_School_Group_Identifier").getAsString());
        assertEquals("Staff", lastMove().get("To_Group_Type").getAsString());
    }

    @Test
    public void moveRefusesSameGroupAndNoMembers() {
        MoveStaffTeacherGroup screen = openMove();
        // Target and source are both Gate Staff, which must be refused with group_fromto before
        // the member check runs.
        TeacherNav.select(TeacherNav.view(screen, R.id.spgroupto), "Gate Staff");
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.group_fromto), TestApp.toast());
        TeacherNav.select(TeacherNav.view(screen, R.id.spgroupto), "Kitchen Staff");
        // The target now differs, but no member is ticked, so select_onestaff is expected instead.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_onestaff), TestApp.toast());
        // Neither refused submit may reach the server.
        assertEquals(0, TestApp.server.records("school/move_member_from_group").size());
    }

    /** After a switch to a type with no groups (Teacher), the source list no longer offers the staff groups. */
    @Test
    public void moveDropsTheGroupsOfTheTypeLeft() {
        MoveStaffTeacherGroup screen = openMove();
        // No Teacher groups exist, so the source spinner must drop the two staff groups, leaving
        // one entry.
        TeacherNav.select(TeacherNav.view(screen, R.id.spngrouptype), "Teacher");
        assertEquals(1, ((android.widget.Spinner) TeacherNav.view(screen, R.id.spgroupfrom)).getAdapter().getCount());
    }

    @Test
    public void assignAddsPickedStaffToGroup() {
        AssignStaffTeacherGroup screen = TeacherNav.open(main, R.id.btnassignstaffteachergroup, AssignStaffTeacherGroup.class);
        TeacherNav.pick(TeacherNav.view(screen, R.id.spngrouptype), "Staff");
        TeacherNav.pick(TeacherNav.view(screen, R.id.spngroup), "Kitchen Staff");
        // Nobody is picked yet, so submit must toast select_onestaff.
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        assertEquals(main.getString(R.string.select_onestaff), TestApp.toast());
        TeacherNav.view(screen, R.id.btnstaffteacher).performClick();
        // The staff picker is found by its fragment tag, dialogstaff.
        SelectStaffDialogFragment picker = TeacherNav.dialog(main, "dialogstaff", SelectStaffDialogFragment.class);
        LinearLayout rows = TeacherNav.view(picker, R.id.llayout);
        // The picker joins first and last names with a single space, unlike the by-group list
        // checked at the end.
        assertEquals("Ama Mensah", TeacherNav.text(rows.getChildAt(0).findViewById(R.id.chkitem)));
        rows.getChildAt(0).findViewById(R.id.chkitem).performClick();
        // Done closes the picker with the ticked staff, and the next submit assigns them to
        // Kitchen Staff.
        TeacherNav.view(picker, R.id.btndone).performClick();
        TeacherNav.view(screen, R.id.btnsubmit).performClick();
        // A successful assign leaves this screen; the test waits for that before it opens the
        // list.
        TestApp.waitUntil(() -> TeacherNav.screen(main) != screen);
        StaffTeacherByGroup list = TeacherNav.open(main, R.id.btnstaffteacherbygroup, StaffTeacherByGroup.class);
        TeacherNav.select(TeacherNav.view(list, R.id.spngrouptype), "Staff");
        TeacherNav.select(TeacherNav.view(list, R.id.spngroup), "Kitchen Staff");
        LinearLayout members = TeacherNav.view(list, R.id.llayout);
        // Kitchen Staff started empty, so one row here can only be the newly assigned member.
        TestApp.waitUntil(() -> members.getChildCount() == 1);
        assertEquals("Ama  Mensah", TeacherNav.text(members.getChildAt(0).findViewById(R.id.tvname)));
    }
}
